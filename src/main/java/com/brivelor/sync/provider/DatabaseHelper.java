/*
 * Defines and migrates the SQLite schema behind the sync content provider: a files table, people,
 * accounts, share and progress tables, two triggers, two joined views, and column-name interfaces
 * with content URIs built on the provider authority. The Android framework calls onCreate for a
 * new database and onUpgrade when the stored version is below DATABASE_VERSION, each inside a
 * transaction it opens, and every step here nests its own transaction inside that one. Upgrades
 * run in order: v9Upgrade adds one column, v10Upgrade rebuilds the files table and copies each row
 * through v9ExtractValues, and v11Upgrade adds three columns. cleanUpgrade drops every table,
 * trigger and view and calls onCreate when the stored version is too old or a step reports
 * failure.
 */
package com.brivelor.sync.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.brivelor.sync.SyncPref;

/**
 * This class contains the raw database layer operations for Sync project. It contains all methods of transforming and persisting the data from the SQLite
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "sync.db";
    /**
     * Raising this value makes the framework call onUpgrade with it as newVersion; onUpgrade only
     * acts when newVersion is 9, 10 or 11, so any higher value needs a new branch there or the
     * schema stays unchanged.
     */
    private static final int DATABASE_VERSION = 11;

    /**
     * Used only by cleanUpgrade, to initialise SyncPref before it sets its flag.
     */
    private Context mContext = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public static final String FILES_TABLE = "files";
    public static final String PEOPLE_TABLE = "people";
    public static final String ACCOUNTS_TABLE = "accounts";
    public static final String SHARETO_KII_TABLE = "shareto_kii";
    /**
     * VIEW_RECIPIENTS and VIEW_SHARE_FILES name views, not tables, so they are dropped with DROP
     * VIEW in cleanUpgrade.
     */
    public static final String VIEW_RECIPIENTS = "share_recipients";
    public static final String VIEW_SHARE_FILES = "share_files";
    public static final String PROGRESS_TABLE = "progress";
    /**
     * onCreate and v10Upgrade both use this statement, so a rebuilt files table matches a fresh
     * one and already has the version 11 columns. Every column name here must equal a FileColumns
     * constant, because v9ExtractValues writes rows under those constants.
     */
    private static final String SQL_CREATE_FILES_TABEL = "CREATE TABLE IF NOT EXISTS "
            + FILES_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, "
            + "ResourceURL TEXT, Size INTEGER, "
            + "CreationTime INTEGER, UpdateTime INTEGER, "
            + "Type TEXT, MimeType TEXT, "
            + "Keywords TEXT, Longitude TEXT, Latitude TEXT, "
            + "Thumbnail TEXT, Description TEXT, UniqueKey TEXT, "
            + "ShareFrom TEXT, ShareTo TEXT, "
            + "ShareTimestamp INTEGER, X_KiiBox_FingerPrint TEXT, "
            + "bucket_id TEXT, bucket_name TEXT, guid TEXT, "
            + "status TEXT, read TEXT, "
            + "LocalPath TEXT, LocalUpdateTime INTEGER, "
            + "X_App_Data TEXT, SeemsLike TEXT, "
            + "filetimestamp_last_synced INTEGER, "
            + "VirtualRoot TEXT, VirtualPath TEXT, "
            + "TmpFilePath TEXT );";

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d(TAG, "onCreate================================= db is " + db.getPath());
        // Nested inside the framework's transaction, so all tables, triggers and views commit
        // together. IF NOT EXISTS on each statement lets cleanUpgrade call this again after its
        // drops.
        db.beginTransaction();

        db.execSQL(SQL_CREATE_FILES_TABEL);

        // pic_amount and last_interaction_time are NOT NULL DEFAULT 0 because the up_userinfo
        // trigger does arithmetic on them: NULL+1 stays NULL, and SQLite's multi-argument max
        // returns NULL when any argument is NULL.
        String createpeopletable = "CREATE TABLE IF NOT EXISTS " + PEOPLE_TABLE + "("
                + PeopleColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PeopleColumns.KII_ID + " TEXT, "
                + PeopleColumns.ACCOUNT + " TEXT, "
                + PeopleColumns.ACCOUNT_TYPE + " TEXT, "
                + PeopleColumns.DISPLAY_NAME + " TEXT, "
                + PeopleColumns.AVATAR + " TEXT, "
                + PeopleColumns.PIC_AMOUNT + " INTEGER NOT NULL DEFAULT 0,"
                + PeopleColumns.IS_KII_USER + " INTEGER, "
                + PeopleColumns.LAST_INTERACTION_TIME + " INTEGER NOT NULL DEFAULT 0, "
                + PeopleColumns.READ + " INTEGER NOT NULL DEFAULT 0" + ");";
        db.execSQL(createpeopletable);

        String createaccountstable = "CREATE TABLE IF NOT EXISTS " + ACCOUNTS_TABLE + "("
                + AccountColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AccountColumns.KII_ID + " TEXT, "
                + AccountColumns.ACCOUNT + " TEXT, "
                + AccountColumns.ACCOUNT_TYPE + " TEXT,"
                + AccountColumns.IS_MAIN + " INTEGER" + ");";
        db.execSQL(createaccountstable);

        // ShareToKiiColumns.KII_ID names the column people_id, which the view and trigger below
        // match against people._id, not against the people table's kii_id column.
        String createshareto = "CREATE TABLE IF NOT EXISTS " + SHARETO_KII_TABLE + "("
                + ShareToKiiColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ShareToKiiColumns.LUID + " INTEGER,"
                + ShareToKiiColumns.GUID + " TEXT, "
                + ShareToKiiColumns.KII_ID + " INTEGER, "
                + ShareToKiiColumns.IS_SHARE_TO + " INTEGER, "
                + ShareToKiiColumns.SHARE_TIME + " INTEGER );";
        db.execSQL(createshareto);

        String createprogresstable = "CREATE TABLE IF NOT EXISTS " + PROGRESS_TABLE + "("
                + ProgressColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ProgressColumns.RECORD_URI + " TEXT,"
                + ProgressColumns.PERCENTAGE + " INTEGER,"
                + ProgressColumns.UPDOWN + " INTEGER)";
        db.execSQL(createprogresstable);

        // Removes a file's share rows once the file row is deleted, matching on guid.
        String creteDeleteTrigger = "CREATE TRIGGER IF NOT EXISTS delete_share_to"
                + " AFTER DELETE ON " + FILES_TABLE + " BEGIN "
                + " DELETE FROM " + SHARETO_KII_TABLE + " WHERE guid=OLD.guid;"
                + " END " + " ";
        db.execSQL(creteDeleteTrigger);

        // Inner join, so a share row whose people_id matches no person is left out. Each row
        // carries the share's guid, direction and time plus every column of the person.
        String createRecipientsView = "CREATE VIEW IF NOT EXISTS " + VIEW_RECIPIENTS + " AS "
                + "SELECT a." + ShareToKiiColumns.GUID + ", a." + ShareToKiiColumns.IS_SHARE_TO + ", a." + ShareToKiiColumns.SHARE_TIME
                + ", b.* from " + SHARETO_KII_TABLE + " as a, " + PEOPLE_TABLE + " as b where a." + ShareToKiiColumns.KII_ID + "=b." + PeopleColumns._ID;
        db.execSQL(createRecipientsView);

        // Inner join on guid: a file with no share rows does not appear, and a file shared with
        // three people appears three times, once with each people_id.
        String createShareFilesView = "CREATE VIEW  IF NOT EXISTS " + VIEW_SHARE_FILES + " AS "
                + "SELECT a.*, b." + ShareToKiiColumns.KII_ID + ", b." + ShareToKiiColumns.IS_SHARE_TO + ", b." + ShareToKiiColumns.SHARE_TIME
                + " from files AS a, " + SHARETO_KII_TABLE + " AS b where a.guid=b.guid";
        db.execSQL(createShareFilesView);

        // Example: a person with pic_amount 2 and last_interaction_time 1000 gets a share row with
        // share_time 1500 and becomes 3 and 1500; with share_time 800 it becomes 3 and 1000.
        String updateTrigger = "CREATE TRIGGER IF NOT EXISTS up_userinfo "
                + "AFTER INSERT ON " + SHARETO_KII_TABLE + " " + "BEGIN "
                + "update " + PEOPLE_TABLE
                + " set pic_amount=pic_amount+1, "
                + "last_interaction_time=max(last_interaction_time, NEW."
                + ShareToKiiColumns.SHARE_TIME + ") " + "where " + PeopleColumns._ID
                + "=NEW." + ShareToKiiColumns.KII_ID + "; END;";
        db.execSQL(updateTrigger);

        // Without this the nested endTransaction marks the outer transaction failed, and the
        // framework would roll back the whole create.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);

        // The constructor always passes DATABASE_VERSION, 11, as newVersion, so with this helper
        // only the final newVersion == 11 branch is reached.
        if (oldVersion == 8 && newVersion == 9) {
            v9Upgrade(db);
        } else if (oldVersion == 8 && newVersion == 10) {
            v9Upgrade(db);
            boolean success = v10Upgrade(db);
            if (!success) {
                cleanUpgrade(db);
                return;
            }
        } else if (oldVersion == 9 && newVersion == 10) {
            boolean success = v10Upgrade(db);
            if (!success) {
                cleanUpgrade(db);
                return;
            }
        } else if (newVersion == 11) {

            // for older version, just clean up
            if (oldVersion < 8) {
                cleanUpgrade(db);
                return;
            }

            // v9Upgrade must come before v10Upgrade for a version 8 database, because
            // v9ExtractValues reads filetimestamp_last_synced with getColumnIndexOrThrow and would
            // throw without it.
            if (oldVersion < 9) {
                v9Upgrade(db);
            }

            // Example: oldVersion 9 skips the two steps above, rebuilds the files table here and
            // skips v11Upgrade; oldVersion 10 reaches only v11Upgrade.
            if (oldVersion < 10) {
                boolean success = v10Upgrade(db);
                if (!success) {
                    cleanUpgrade(db);
                    return;
                }
            }
            // below 10 the rebuilt files table already has the new columns
            if (oldVersion == 10) {

                boolean success = v11Upgrade(db);
                if (!success) {
                    cleanUpgrade(db);
                    return;
                }
            }
        }
    }

    /**
     * Fallback that throws away all local data and recreates an empty schema at the current
     * version.
     */
    private void cleanUpgrade(SQLiteDatabase db) {

        // Records through SyncPref a dbCleared flag before anything is dropped.
        SyncPref.init(mContext);
        SyncPref.setDbCleared(true);

        db.beginTransaction();

        db.execSQL("DROP TABLE IF EXISTS " + FILES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PEOPLE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SHARETO_KII_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PROGRESS_TABLE);

        db.execSQL("DROP TRIGGER IF EXISTS up_userinfo");
        db.execSQL("DROP TRIGGER IF EXISTS delete_share_to");

        // Views must go too: CREATE VIEW IF NOT EXISTS in onCreate would otherwise keep an
        // existing view with its old definition.
        db.execSQL("DROP VIEW IF EXISTS " + VIEW_RECIPIENTS);
        db.execSQL("DROP VIEW IF EXISTS " + VIEW_SHARE_FILES);

        // onCreate opens one more nested transaction; it commits only when this outer one and the
        // framework's both succeed.
        onCreate(db);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A single ALTER with no transaction or error handling of its own, so a failure throws out of
     * onUpgrade instead of returning false.
     */
    private void v9Upgrade(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE files ADD filetimestamp_last_synced INTEGER;");

    }

    // Rebuilds the files table with the current schema and copies the old rows over.
    private boolean v10Upgrade(final SQLiteDatabase db) {

        // count and the timestamps only feed the log line at the end.
        long startTime = System.currentTimeMillis();
        int count = 0;
        boolean commit = false;
        Cursor c = null;
        // Temporary name the existing table holds while the new one is created under FILES_TABLE.
        String FILES_TABLE_OLD = "files_OLD";

        try {
            db.beginTransaction();

            // Renaming first keeps the old rows readable while CREATE TABLE IF NOT EXISTS makes a
            // new table under the freed name.
            db.execSQL("ALTER TABLE " + FILES_TABLE + " RENAME TO " + FILES_TABLE_OLD);
            db.execSQL(SQL_CREATE_FILES_TABEL);

            // All columns and all rows of the old table, read one row at a time below.
            c = db.query(FILES_TABLE_OLD, null, null, null, null, null, null);
            if (c != null && c.moveToFirst()) {

                do {
                    count++;

                    ContentValues cv = v9ExtractValues(c);
                    long lret = db.insert(FILES_TABLE, null, cv);
                    // insert returns -1 on failure; the loop stops at the first failing row and
                    // the method returns false, leading the caller to cleanUpgrade.
                    if (lret == -1) {
                        commit = false;
                        break;
                    }

                    commit = true;

                } while (c.moveToNext());
            } else {
                // An empty old table, or a null cursor, still counts as a successful rebuild.
                commit = true;
            }

        } finally {
            // This drop runs even when the copy failed. The step runs nested in onUpgrade's
            // transaction, where ending it unsuccessfully would roll back the whole upgrade and its
            // version too, so it ends successful either way: on false the caller's cleanUpgrade
            // rebuilds the tables, and an exception still rolls the upgrade back.
            db.execSQL("DROP TABLE IF EXISTS " + FILES_TABLE_OLD);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (c != null) {
                c.close();
            }
        }

        long endTime = System.currentTimeMillis();

        // Logs the row count and elapsed milliseconds for the copy.
        Log.i(TAG, "v10Upgrade takes for " + count + "records: " + (endTime - startTime) + "millsec.");

        return commit;

    }

    /**
     * Adds the three version 11 columns to a version 10 files table. If any ALTER fails, false
     * makes the caller fall back to cleanUpgrade, which drops the table.
     */
    private boolean v11Upgrade(final SQLiteDatabase db) {
        boolean ret = true;

        db.beginTransaction();
        try {
            // SQLite adds only one column per ALTER TABLE statement
            db.execSQL("ALTER TABLE files ADD VirtualRoot TEXT;");
            db.execSQL("ALTER TABLE files ADD VirtualPath TEXT;");
            db.execSQL("ALTER TABLE files ADD TmpFilePath TEXT;");
        } catch (Exception e) {
            // The exception is logged and swallowed here; only the false return tells onUpgrade to
            // fall back.
            Log.e(TAG, "fail on v11 upgrade", e);

            ret = false;

        } finally {
            // successful even on failure, as in v10Upgrade, so that cleanUpgrade is not rolled back
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Maps one row of a pre-version-10 files table to the current column names. Any column looked
     * up with getColumnIndexOrThrow that the old table lacks throws IllegalArgumentException,
     * which ends v10Upgrade and onUpgrade with that exception.
     */
    private ContentValues v9ExtractValues(Cursor c) {

        ContentValues cv = new ContentValues();

        long id = c.getLong(c.getColumnIndexOrThrow(FileColumns._ID));
        String title = c.getString(c.getColumnIndexOrThrow(FileColumns.TITLE));
        String resUrl = c.getString(c.getColumnIndexOrThrow(FileColumns.RESOURCE_URL));

        // Android cursors return 0 from getLong for a NULL cell, so NULL numeric values arrive in
        // the new table as 0, not NULL.
        long size = c.getLong(c.getColumnIndex(FileColumns.SIZE));
        long creationTime = c.getLong(c.getColumnIndexOrThrow(FileColumns.CREATION_TIME));
        long updatedTime = c.getLong(c.getColumnIndexOrThrow(FileColumns.UPDATE_TIME));

        // The old table stores the type under the literal name KiiType; it is written back under
        // KII_TYPE, whose column name is Type.
        String kiiType = c.getString(c.getColumnIndexOrThrow("KiiType"));
        String mimeType = c.getString(c.getColumnIndexOrThrow(FileColumns.MIME_TYPE));
        String keyWords = c.getString(c.getColumnIndexOrThrow(FileColumns.KEYWORDS));
        String longitude = c.getString(c.getColumnIndexOrThrow(FileColumns.LONGITUDE));
        String latitude = c.getString(c.getColumnIndexOrThrow(FileColumns.LATITUDE));
        String thumbnail = c.getString(c.getColumnIndexOrThrow(FileColumns.THUMBNAIL));
        String description = c.getString(c.getColumnIndexOrThrow(FileColumns.DESCRIPTION));
        String uniqueKey = c.getString(c.getColumnIndexOrThrow(FileColumns.UNIQUE_KEY));
        String shareFrom = c.getString(c.getColumnIndexOrThrow(FileColumns.SHARE_FROM));
        String shareTo = c.getString(c.getColumnIndexOrThrow(FileColumns.SHARE_TO));
        long shareTimeStamp = c.getLong(c.getColumnIndexOrThrow(FileColumns.SHARE_TIMESTAMP));
        String fingerPrint = c.getString(c.getColumnIndex(FileColumns.X_KIIBOX_FINGERPRINT));
        String bucketId = c.getString(c.getColumnIndexOrThrow(FileColumns.BUCKET_ID));
        String bucketName = c.getString(c.getColumnIndexOrThrow(FileColumns.BUCKET_NAME));
        String guid = c.getString(c.getColumnIndexOrThrow(FileColumns.GUID));
        String syncStatus = c.getString(c.getColumnIndexOrThrow(FileColumns.SYNC_STATUS));
        String read = c.getString(c.getColumnIndexOrThrow(FileColumns.READ));
        String localFileName = c.getString(c.getColumnIndexOrThrow(FileColumns.LOCAL_FILENAME));
        // Read as text although LocalUpdateTime is declared INTEGER; SQLite's integer affinity
        // stores numeric text as an integer again.
        String localUpdateTime = c.getString(c.getColumnIndexOrThrow(FileColumns.LOCAL_UPDATETIME));
        String xAppData = c.getString(c.getColumnIndexOrThrow(FileColumns.X_APP_DATA));
        String seemsLike = c.getString(c.getColumnIndexOrThrow(FileColumns.SEEMSLIKE));
        long fileTimeStampLastSynced = c.getLong(c.getColumnIndexOrThrow(FileColumns.FILETIMESTAMP_LAST_SYNCED));

        // The old _id is copied, so each row keeps its id instead of getting a new AUTOINCREMENT
        // value.
        cv.put(FileColumns._ID, id);
        cv.put(FileColumns.TITLE, title);
        cv.put(FileColumns.RESOURCE_URL, resUrl);
        cv.put(FileColumns.SIZE, size);
        cv.put(FileColumns.CREATION_TIME, creationTime);
        cv.put(FileColumns.UPDATE_TIME, updatedTime);
        cv.put(FileColumns.KII_TYPE, kiiType);
        cv.put(FileColumns.MIME_TYPE, mimeType);
        cv.put(FileColumns.KEYWORDS, keyWords);
        cv.put(FileColumns.LONGITUDE, longitude);
        cv.put(FileColumns.LATITUDE, latitude);
        cv.put(FileColumns.THUMBNAIL, thumbnail);
        cv.put(FileColumns.DESCRIPTION, description);
        cv.put(FileColumns.UNIQUE_KEY, uniqueKey);
        cv.put(FileColumns.SHARE_FROM, shareFrom);
        cv.put(FileColumns.SHARE_TO, shareTo);
        cv.put(FileColumns.SHARE_TIMESTAMP, shareTimeStamp);
        cv.put(FileColumns.X_KIIBOX_FINGERPRINT, fingerPrint);
        cv.put(FileColumns.BUCKET_ID, bucketId);
        cv.put(FileColumns.BUCKET_NAME, bucketName);
        cv.put(FileColumns.GUID, guid);
        cv.put(FileColumns.SYNC_STATUS, syncStatus);
        cv.put(FileColumns.READ, read);
        cv.put(FileColumns.LOCAL_FILENAME, localFileName);
        cv.put(FileColumns.LOCAL_UPDATETIME, localUpdateTime);
        cv.put(FileColumns.X_APP_DATA, xAppData);
        cv.put(FileColumns.SEEMSLIKE, seemsLike);
        cv.put(FileColumns.FILETIMESTAMP_LAST_SYNCED, fileTimeStampLastSynced);

        return cv;
    }

    /**
     * Column names of the files table, which the share_files view also exposes, plus content URIs
     * built on the provider authority; _ID comes from BaseColumns.
     */
    public interface FileColumns extends BaseColumns {
        /**
         * The bare authority URI with no path; the others add a path segment such as /files or
         * /transaction.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "");

        public static final Uri FILE_CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "/files");

        public static final Uri SHARE_FILES_CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "/share_files");

        public static final Uri LOCAL_FILE_CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "/local_file");

        public static final Uri TRANSACTION_CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "/transaction");

        public static final String TITLE = "Title";

        public static final String RESOURCE_URL = "ResourceURL";

        public static final String SIZE = "Size";

        public static final String CREATION_TIME = "CreationTime";

        public static final String UPDATE_TIME = "UpdateTime";

        /**
         * The constant's name differs from its value, Type, which is the column name in
         * SQL_CREATE_FILES_TABEL.
         */
        public static final String KII_TYPE = "Type";

        public static final String MIME_TYPE = "MimeType";

        public static final String KEYWORDS = "Keywords";

        public static final String LONGITUDE = "Longitude";

        public static final String LATITUDE = "Latitude";

        public static final String THUMBNAIL = "Thumbnail";

        public static final String DESCRIPTION = "Description";

        public static final String UNIQUE_KEY = "UniqueKey";

        public static final String SHARE_FROM = "ShareFrom";

        public static final String SHARE_TO = "ShareTo";

        public static final String SHARE_TIMESTAMP = "ShareTimestamp";

        public static final String X_KIIBOX_FINGERPRINT = "X_KiiBox_FingerPrint";

        public static final String BUCKET_ID = "bucket_id";

        public static final String BUCKET_NAME = "bucket_name";

        public static final String GUID = "guid";

        public static final String SYNC_STATUS = "status";

        public static final String READ = "read";

        /**
         * Holds the column named LocalPath.
         */
        public static final String LOCAL_FILENAME = "LocalPath";

        public static final String LOCAL_UPDATETIME = "LocalUpdateTime";

        public static final String X_APP_DATA = "X_App_Data";

        public static final String SEEMSLIKE = "SeemsLike";

        /**
         * Added by v9Upgrade; the three columns below are added by v11Upgrade, and all four are in
         * SQL_CREATE_FILES_TABEL.
         */
        public static final String FILETIMESTAMP_LAST_SYNCED = "filetimestamp_last_synced";

        public static final String TMP_FILE_PATH = "TmpFilePath";

        public static final String VirtualRoot = "VirtualRoot";

        public static final String VirtualPath = "VirtualPath";
    }

    /**
     * Column names of the people table, also visible through the share_recipients view, with URIs
     * for people and recipients.
     */
    public interface PeopleColumns extends BaseColumns {
        public static final Uri PEOPLE_CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "/people");

        public static final Uri RECIPIENT_CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "/recipients");

        public static final String KII_ID = "kii_id";

        public static final String IS_KII_USER = "is_kii_user";

        public static final String DISPLAY_NAME = "display_name";

        public static final String AVATAR = "avatar";

        public static final String PIC_AMOUNT = "pic_amount";

        public static final String READ = "read";

        public static final String LAST_INTERACTION_TIME = "last_interaction_time";

        public static final String ACCOUNT = "account";

        public static final String ACCOUNT_TYPE = "account_type";
    }

    /**
     * Column names of the accounts table.
     */
    public interface AccountColumns extends BaseColumns {
        public static final Uri ACCOUNT_CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "/accounts");

        public static final String ACCOUNT = "account";

        public static final String ACCOUNT_TYPE = "account_type";

        public static final String IS_MAIN = "is_main";

        public static final String KII_ID = "kii_id";
    }

    /**
     * Column names of the shareto_kii table, which links a file guid to a person row.
     */
    public interface ShareToKiiColumns extends BaseColumns {
        public static final Uri SHARETO_CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "/shareto");

        public static final String LUID = "luid";

        public static final String GUID = "guid";

        /**
         * Value is people_id, not kii_id: it holds the _id of a people row, as the view and
         * trigger joins show.
         */
        public static final String KII_ID = "people_id";

        public static final String IS_SHARE_TO = "is_share_to";

        public static final String SHARE_TIME = "share_time";
    }

    /**
     * Column names of the progress table: a record URI stored as text, an integer percentage and
     * an integer UPDOWN value.
     */
    public interface ProgressColumns extends BaseColumns {
        public static final Uri PROGRESS_CONTENT_URI = Uri.parse("content://" + GenericSyncProvider.AUTHORITY + "/progress");

        public static final String RECORD_URI = "RECORD_URI";

        public static final String PERCENTAGE = "PERCENTAGE";

        public static final String UPDOWN = "UPDOWN";
    }

}
