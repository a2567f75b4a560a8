/*
 * Models one synced file or album row and moves its data between the file on disk, the local file
 * table reached through the content resolver, and the IChangeLogger that registers records for
 * sync. Objects come from a cursor row, a path on disk, or a MediaStore image or video row. A
 * unique key derived from path, type, MIME type, size and update time ties each object to a row.
 * saveToDb() and pushToQueue() write the local row, while insertPFSRecord(), updatePFSRecord() and
 * markAsDelete() register changes with the change logger, retrying with a later update time when
 * it reports a collision. Most methods that touch the table need KiiClient's context to be set
 * first, and a dirty flag makes several getters reload edited fields from the row. Objects built
 * from a cursor, refreshed or successfully saved are registered with InstanceManager.
 */
package com.brivelor.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.provider.DatabaseHelper.FileColumns;
import com.brivelor.sync.provider.DatabaseHelper.PeopleColumns;
import com.brivelor.sync.provider.DatabaseHelper.ProgressColumns;
import com.brivelor.sync.provider.DatabaseHelper.ShareToKiiColumns;
import com.brivelor.sync.provider.GenericSyncProvider;
import com.brivelor.sync.utils.FileUtils;
import com.brivelor.sync.utils.ImageUtils;
import com.teltaria.android.pfscsdk.IChangeLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds a cached copy of one file-table row or of one album, and mIsFile tells the
 * two apart. An mId of -1 marks an object with no known local row; many of the database helpers
 * then skip their queries and fall back to defaults such as null, -1 or STATUS_UNMANAGED.
 */
public class KiiFile {

    /**
     * File is uploaded to KiiCloud.
     */
    public static final int STATUS_SYNCED = 1;
    /**
     * User deleted file on terminal. Now it's deleting process to KiiCloud.
     */
    public static final int STATUS_DELETE_REQUEST = 2;
    /**
     * (Server already has the file, but there is no local body)
     */
    public static final int STATUS_NO_BODY = 3;
    /**
     * File contents are not downloaded to a terminal. It needs accesss to KiiCloud to show the file.
     */
    public static final int STATUS_REQUEST_BODY = 4;
    /**
     * Downloading file contents to a terminal from KiiCloud.
     */
    public static final int STATUS_DOWNLOADING_BODY = 5;
    /**
     * Uploading file contents to KiiCloud from a terminal.
     */
    public static final int STATUS_UPLOADING_BODY = 6;
    /**
     * Status is Inserted or Updated. Now is in queue and waiting to be synced.
     */
    public static final int STATUS_SYNC_IN_QUEUE = 7;
    /**
     * Status of an deleted file on KiiCloud.
     */
    public static final int STATUS_SERVER_DELETE_REQUEST = 9;
    /**
     * Status of a created or updated file, ready for sync operation.
     */
    public static final int STATUS_PREPARE_TO_SYNC = 10;
    /**
     * saveToDb() keeps this status as it is, like the quota, body-not-found and collision
     * statuses, instead of resetting it to STATUS_PREPARE_TO_SYNC.
     */
    public static final int STATUS_BODY_OUTDATED = 11;
    /**
     * File is under processing but collided with another change in the middle.
     */
    public static final int STATUS_COLLISION = 12;
    /**
     * Local file is deleted and it will sync on KiiCloud side.
     */
    public static final int STATUS_DELETE_REQUEST_INCLUDEBODY = 13;
    /**
     * Equal to the initial value of mStatus. markAsDelete() starts from it before it settles on a
     * final status.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_ERROR_BODY_NOT_FOUND = -2;
    public static final int STATUS_ERROR_LUID_DUPLICATE = -3;
    public static final int STATUS_ERROR_DUPLICATION = -4;
    public static final int STATUS_ERROR = -5;
    /**
     * Returned by getStatus() when mId is negative or no row matches. createFromFile() also sets
     * it on a file read straight from disk that has not been saved yet.
     */
    public static final int STATUS_UNMANAGED = -6;
    /**
     * One of the four statuses that saveToDb() preserves when it re-saves a record.
     */
    public static final int STATUS_ERROR_REJECTEDBY_QUOTA = -7;
    /**
     * Selecting order of File.
     * 
     * Default order is descending of creation time.
     */
    static final String DEFAULT_ORDER = "CreationTime DESC";
    /**
     * Bundle key read by createFromFile(); when present, its string replaces the MIME type guessed
     * from the file path, and the type is then derived from it.
     */
    public static final String PROPERTY_MIME_TYPE = "mime_type";
    // MIME types for images
    static final String MIMETYPE_PREFIX_IMAGE = "image"; // "image/jpeg",
                                                         // "image/*"

    // MIME types for videos
    static final String // "video/3gpp", "video/mp4", "video/mpeg", ...
    MIMETYPE_PREFIX_VIDEO = "video";

    /**
     * Separator for the Keywords column: createFromCursor() splits "a,b" into {"a", "b"}, and an
     * empty or null column leaves mKeyWords null.
     */
    private static final String SPLITTER = ",";
    /**
     * Values stored in the read column and sent as X-KiiFile-Read; listFiles(boolean) maps true to
     * READ and false to UNREAD.
     */
    public static final String READ = "1";
    public static final String UNREAD = "0";

    /**
     * Columns requested whenever a full row is loaded. createFromCursor() looks each column up by
     * name, so their order is free, but every column it reads must be listed here. ShareTo is
     * fetched, yet the share list is rebuilt from the people table instead.
     */
    static final String[] PROJECTION = new String[] {
        "_id",
        "Title",
        "ResourceURL",
        "Size",
        "CreationTime",
        "UpdateTime",
        "Type",
        "MimeType",
        "Keywords",
        "Longitude", "Latitude", "Thumbnail",
        "Description",
        "UniqueKey",
        "ShareFrom",
        "ShareTo",
        "ShareTimestamp",
        "X_KiiBox_FingerPrint",
        "bucket_id",
        "bucket_name",
        "guid",
        "status",
        "read",
        "LocalPath",
        "LocalUpdateTime",
        "X_App_Data",
        "SeemsLike",
        "TmpFilePath",
        "VirtualRoot",
        "VirtualPath",

    };

    /**
     * Log tag for every Log call in this class.
     */
    private static String TAG = "KiiFile";
    /**
     * Android externalStorageDirectory
     * 
     * e.g. /storage/emulated/0
     */
    public static final String ANDROID_EXT = "ANDROID_EXT";
    /**
     * Android RootDirectory
     * 
     * e.g. /
     */
    public static final String ANDROID_ROOT = "ANDROID_ROOT";

    public static final int DIRECTION_IN = 1;
    public static final int DIRECTION_OUT = 2;
    /**
     * isTrashed() compares mCategory against the same word ignoring case, so "Trash" also counts
     * as trashed.
     */
    public static final String CATEGORY_TRASH = "trash";
    /**
     * Status 2 as text, so it can be concatenated into LIST_FILE_SELECTION.
     */
    static String NUM_STATUS_DELETE_REQUEST = String.valueOf(STATUS_DELETE_REQUEST);

    /**
     * Base filter for listing. It keeps rows with no category (null, empty or 'none'), drops
     * folder rows, and drops rows whose status is STATUS_DELETE_REQUEST. Callers put their own
     * bucket or flag conditions in front of it with AND.
     */
    static final String LIST_FILE_SELECTION =
            "( "
                    + "(SeemsLike is null OR SeemsLike='none' OR SeemsLike='')"
                    + " AND "
                    + "Type NOT LIKE " + "'Folder'"
                    + " AND " + "status != "
                    + NUM_STATUS_DELETE_REQUEST
                    + ")"

    ;
    /**
     * The same filter without the status clause, used by listFiles(int), where the caller supplies
     * the status and may ask for STATUS_DELETE_REQUEST itself.
     */
    static final String LIST_FILE_SELECTION_WO_STATUS =
            "( "
                    + "(SeemsLike is null OR SeemsLike='none' OR SeemsLike='')"
                    + " AND "
                    + "Type NOT LIKE " + "'Folder'"

                    + ")"

    ;

    String mTitle = null;
    String mResourceUrl = null;
    /**
     * -1 means unknown. getSize() overwrites it with the current file length each time it runs,
     * and checkBody(true) and followBodyUpdates() also refresh it.
     */
    long mSize = -1;
    /**
     * Milliseconds. It is -1 until set; while it stays -1, getCreationTime() fills it from the
     * file's last-modified time.
     */
    long mCreationTime = -1;
    /**
     * Milliseconds, and part of the unique key. Changing it, as the collision retries do by adding
     * 1, therefore changes the key.
     */
    long mUpdateTime = -1;
    String mKiiType = null;
    String mMimeType = null;
    /**
     * Null when the Keywords column is empty.
     */
    String[] mKeyWords;
    String mLongitude = null;
    String mLatitude = null;
    String mThumbnail = null;
    String mDescription = null;
    String mUniqueKey = null;
    /**
     * "0" marks a file owned by the current user: shareFrom() returns the user itself for this
     * value, and otherwise looks up the sender by this id.
     */
    String mShareFrom = "0";
    /**
     * Recipients that createFromCursor() loads from the people table. getShareToString()
     * serialises them for both the local row and the change-logger header.
     */
    List<KiiUser> mShareTo = new ArrayList<KiiUser>();
    long mShareTime = -1;
    String mFingerprint = null;
    String mBucketId = null;
    String mBucketName = null;
    String mGuid = null;
    /**
     * Cached status, overwritten by getStatus(), isInsertedToPfs() and updateStatusOnDB().
     * isInsertedToPfs() stores the SyncManager sync status here, not a STATUS_* value.
     */
    int mStatus = -1;
    /**
     * Local row id; -1 means no row. saveToDb() and pushToQueue() set it from the inserted row's
     * URI, and setDeleted() resets it.
     */
    long mId = -1;
    /**
     * Held as the READ or UNREAD string.
     */
    String mRead = "0";
    String mLocalPath = null;
    boolean mIsFile = true;
    /**
     * Filled only by the MediaStore factories.
     */
    long mOrigId = -1; // original id in MediaStore
    /**
     * The file-based factories set it to the current time, and it is written to LocalUpdateTime on
     * every save.
     */
    long mLocalUpdateTime = -1;
    int mShareDirection = 0;
    /**
     * When true, the getters for title, MIME type, description, path, app data and category first
     * reload those columns from the row. refreshProperties() and resetUpdatedProperties() clear
     * it.
     */
    boolean mDirty = false;
    /**
     * These four fields hold the values passed to the public setters. Their getters return them
     * ahead of any refresh, so an edit made before saving survives a dirty reload.
     * resetUpdatedProperties() clears them after a successful save.
     */
    private String mTitleUpdated = null;
    private String mAppDataUpdated = null;
    private String mCategoryUpdated = null;
    private String mMimeTypeUpdated = null;

    /**
     * Stored locally as X_App_Data and sent to the change logger as X-APP-Data. When it is null,
     * getAppData() reads the row instead.
     */
    String mAppData;
    /**
     * The SeemsLike column. Any value other than null, empty or 'none' hides the file from the
     * list filters, and "trash" is required by copyToTmp().
     */
    String mCategory;
    String mVirtualRoot = null;
    String mVirtualPath = null;

    /**
     * Optional second body path, sent as _recordFilepath2 together with a resized image.
     * setBody2() keeps it only if the file exists, and createImageHeaderForInsert() clears it
     * after use.
     */
    private String mBody2Path = null;

    /**
     * A copy of the body in another place, set by copyToTmp() or loaded from TmpFilePath. When
     * set, it is sent as _recordFilepath instead of the local path.
     */
    String mTmpPath;

    /**
     * Fields start from their declared defaults; the static factories fill them in.
     */
    protected KiiFile() {
    }

    /**
     * Builds a file object from the current row of a cursor that includes the PROJECTION columns,
     * loads its share recipients by guid, and registers it with InstanceManager.
     * getColumnIndexOrThrow raises IllegalArgumentException if a column it needs is missing.
     */
    static KiiFile createFromCursor(Cursor c) {
        KiiFile f = new KiiFile();
        f.mId = c.getLong(c.getColumnIndexOrThrow("_id"));
        f.mTitle = c.getString(c.getColumnIndexOrThrow("Title"));
        f.mResourceUrl = c.getString(c.getColumnIndexOrThrow("ResourceURL"));
        f.mSize = c.getLong(c.getColumnIndexOrThrow("Size"));
        f.mCreationTime = c.getLong(c.getColumnIndexOrThrow("CreationTime"));
        f.mUpdateTime = c.getLong(c.getColumnIndexOrThrow("UpdateTime"));
        f.mKiiType = c.getString(c.getColumnIndexOrThrow("Type"));
        f.mMimeType = c.getString(c.getColumnIndexOrThrow("MimeType"));

        String kw = c.getString(c.getColumnIndexOrThrow("Keywords"));
        if (!TextUtils.isEmpty(kw)) {
            f.mKeyWords = kw.split(SPLITTER);
        }

        f.mLongitude = c.getString(c.getColumnIndexOrThrow("Longitude"));
        f.mLatitude = c.getString(c.getColumnIndexOrThrow("Latitude"));
        f.mThumbnail = c.getString(c.getColumnIndexOrThrow("Thumbnail"));
        f.mDescription = c.getString(c.getColumnIndexOrThrow("Description"));
        f.mUniqueKey = c.getString(c.getColumnIndexOrThrow("UniqueKey"));
        f.mShareFrom = c.getString(c.getColumnIndexOrThrow("ShareFrom"));
        f.mShareTime = c.getLong(c.getColumnIndexOrThrow("ShareTimestamp"));
        f.mFingerprint = c.getString(c.getColumnIndexOrThrow("X_KiiBox_FingerPrint"));
        f.mBucketId = c.getString(c.getColumnIndexOrThrow("bucket_id"));
        f.mBucketName = c.getString(c.getColumnIndexOrThrow("bucket_name"));
        f.mGuid = c.getString(c.getColumnIndexOrThrow("guid"));
        f.mStatus = c.getInt(c.getColumnIndexOrThrow("status"));
        f.mRead = c.getString(c.getColumnIndexOrThrow("read"));
        f.mLocalPath = c.getString(c.getColumnIndexOrThrow("LocalPath"));
        f.mIsFile = true;

        // Recipients come from a separate query. A null result (no context or an empty guid) keeps
        // the empty list.
        List<KiiUser> users = getShareTo(f.mGuid);
        if (null != users) {
            f.mShareTo = users;
        }

        f.mLocalUpdateTime = c.getLong(c.getColumnIndexOrThrow("LocalUpdateTime"));
        f.mAppData = c.getString(c.getColumnIndexOrThrow("X_App_Data"));
        f.mCategory = c.getString(c.getColumnIndexOrThrow("SeemsLike"));
        f.mTmpPath = c.getString(c.getColumnIndexOrThrow("TmpFilePath"));
        f.mVirtualRoot = c.getString(c.getColumnIndexOrThrow("VirtualRoot"));
        f.mVirtualPath = c.getString(c.getColumnIndexOrThrow("VirtualPath"));
        // Registration comes last, after every field has been filled.
        f.addToInstanceManager();
        return f;
    }

    /**
     * Reads share recipients from the people table for rows whose is_share_to equals 2 and whose
     * guid matches. It returns an empty list when none match, and null when there is no context,
     * no guid or no cursor. Columns are read by position, so their order must match the projection
     * below.
     */
    private static List<KiiUser> getShareTo(String guid) {
        Context context = KiiClient.getContext();
        if (null == context) {
            return null;
        }

        if (TextUtils.isEmpty(guid)) {
            return null;
        }

        Cursor cursor = null;
        try {
            String where = "is_share_to" + "=? AND "
                    + "guid" + "=?";

            cursor = context.getContentResolver().query(
                    PeopleColumns.RECIPIENT_CONTENT_URI,
                    new String[] {
                        "_id", "kii_id", "account",
                        "account_type",
                        "display_name", "share_time"
                    },
                    where,
                    new String[] { String.valueOf(2), guid },
                    null);

            if (null == cursor) {
                return null;
            }

            ArrayList<KiiUser> users = new ArrayList<KiiUser>();

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String kiiID = cursor.getString(1);
                String account = cursor.getString(2);
                String account_type = cursor.getString(3);
                String displayName = cursor.getString(4);
                long shareTime = cursor.getLong(5);
                KiiUser user = new KiiUser();
                user.mId = id;
                user.mKiiId = kiiID;
                user.mAccount = account;
                user.mAccount_type = account_type;
                user.mDisplayName = displayName;
                user.mShareToTime = shareTime;

                users.add(user);
            }

            return users;
        } finally {
            // Closing in finally releases the cursor even when a read throws.
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Builds an album object from a two-column cursor holding bucket id and bucket name. The
     * bucket id doubles as mId, so a non-numeric id such as "abc" makes Long.parseLong fail and
     * the method returns null.
     */
    static KiiFile createFolderFromCursor(Cursor c) {
        KiiFile f = new KiiFile();

        try {
            f.mBucketId = c.getString(0);
            f.mBucketName = c.getString(1);
            f.mIsFile = false;

            f.mId = Long.parseLong(f.mBucketId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return f;
    }

    /**
     * Builds a file object for a path on disk. It returns null if the path does not exist, and an
     * album object for a directory. For a regular file it derives MIME type, type and unique key;
     * if a row with that key already exists, that stored row is returned instead. The fingerprint
     * and bucket work below therefore run only for files not yet in the table.
     */
    static KiiFile createFromFile(String filename,
            Bundle properties) {
        KiiFile f = null;

        File file = new File(filename);
        if (!file.exists()) {
            return null;
        }

        if (file.isDirectory()) {
            f = new KiiFile();
            // A directory album uses the hash of its own path, while files use the hash of their
            // parent's absolute path. A folder passed as an absolute path therefore gets the same
            // bucket id as the files inside it.
            f.mBucketId = createBucketId(filename);
            f.mBucketName = filename;
            // Bucket ids are decimal int strings, so parsing them as long succeeds here.
            f.mId = Long.parseLong(f.mBucketId);
            f.mIsFile = false;
            return f;
        }

        f = new KiiFile();

        String absPath = file.getAbsolutePath();
        f.mLocalPath = absPath;
        f.mSize = file.length();
        f.mUpdateTime = file.lastModified();
        f.mResourceUrl = absPath;
        f.mTitle = file.getName();
        // Not stored yet; getStatus() looks the row up later by mId.
        f.mStatus = KiiFile.STATUS_UNMANAGED;

        KiiFileUtil.setDefaultVirtualRootAndPath(f, absPath);

        if (null != properties && properties.containsKey(PROPERTY_MIME_TYPE)) {
            f.mMimeType = properties.getString(PROPERTY_MIME_TYPE);
        } else {
            f.mMimeType = KiiFileUtil.getMimeTypeFromFilePath(filename);
        }

        // The type follows the chosen MIME type, so a bundle override changes it too.
        f.mKiiType = KiiFileUtil.getKiiTypeFromMimeType(f.mMimeType);

        // Built before the lookup and from these five values only. The same file with unchanged
        // size and modification time therefore produces the same key input and finds the same row.
        String uniqueKey = FileUtils.createUniqueKey(
                f.mLocalPath,
                f.mKiiType,
                f.mMimeType,
                Long.toString(f.mSize),
                Long.toString(f.mUpdateTime));

        Context context = KiiClient.getContext();
        if (null != context) {
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(
                        FileColumns.FILE_CONTENT_URI,
                        PROJECTION,
                        "UniqueKey" + "=?",
                        new String[] { uniqueKey },
                        null);

                if (null != cursor) {
                    if (cursor.moveToNext()) {
                        // The existing row wins, and the freshly built object is discarded
                        // together with its STATUS_UNMANAGED.
                        return createFromCursor(cursor);
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        // The key is stored here only on the new-file path; the cursor path carries the key stored
        // in the row.
        f.mUniqueKey = uniqueKey;

        String fingerprint = FileUtils.createFingerPrint(filename);

        // A file at a filesystem root has no parent and goes into bucket "0" named "Others".
        File parent = file.getParentFile();
        if (null != parent) {
            f.mBucketId = createBucketId(parent.getAbsolutePath());
            f.mBucketName = parent.getName();

        } else {
            f.mBucketId = "0";
            f.mBucketName = "Others";
        }

        // The creation time is taken from the last-modified time, since File offers no creation
        // time.
        f.mCreationTime = file.lastModified();
        f.mFingerprint = fingerprint;

        // LocalUpdateTime records when this object was built, not a file time.
        f.mLocalUpdateTime = System.currentTimeMillis();
        f.mShareFrom = "0";
        return f;
    }

    /**
     * True when any row, this one or another, already holds mUniqueKey; the collision retries loop
     * until this returns false. Returns false when there is no context.
     */
    boolean isUniqueKeyExists() {
        Context context = KiiClient.getContext();
        if (null != context) {
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(
                        FileColumns.FILE_CONTENT_URI,
                        new String[] { "_id" },
                        "UniqueKey" + "=?",
                        new String[] { mUniqueKey },
                        null);

                if (null != cursor) {
                    if (cursor.moveToNext()) {
                        return true;
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    static KiiFile createFromMediaStore(Cursor c, int type) {
        // 0: image, 1: video
        if (type == 0) {
            // Any type value other than 0 or 1 yields null.
            return createFromMediaStoreImage(c);
        } else if (type == 1) {
            return createFromMediaStoreVideo(c);
        }

        return null;
    }

    /**
     * Builds an image file object from a MediaStore images row. It returns null when the DATA path
     * is empty or no longer exists, so stale MediaStore entries are skipped.
     */
    private static KiiFile createFromMediaStoreImage(Cursor c) {
        // Verify that the File exists.
        String filename = c.getString(c.getColumnIndexOrThrow(
                Images.Media.DATA));

        if (TextUtils.isEmpty(filename)) {
            return null;
        }

        File file = new File(filename);
        if (!file.exists()) {
            return null;
        }

        // Do not decode related to Image Contents.

        KiiFile f = new KiiFile();

        f.mLocalPath = c.getString(c.getColumnIndexOrThrow(Images.Media.DATA));
        KiiFileUtil.setDefaultVirtualRootAndPath(f, f.mLocalPath);

        f.mTitle = c
                .getString(c.getColumnIndexOrThrow(Images.Media.TITLE));
        f.mResourceUrl = c.getString(c.getColumnIndexOrThrow(Images.Media.DATA));
        // Size and update time come from the file, not from the MediaStore row, so they match the
        // inputs the unique key is later built from.
        f.mSize = file.length();

        f.mUpdateTime = file.lastModified();
        // DATE_ADDED is read as seconds and scaled to milliseconds; 1500000000 becomes
        // 1500000000000.
        f.mCreationTime = c.getLong(c.getColumnIndexOrThrow(
                Images.Media.DATE_ADDED)) * 1000;
        f.mLocalUpdateTime = System.currentTimeMillis();

        // A value that was already in milliseconds becomes 1000 times too large and lands after
        // the current time, so it is scaled back down. For 1500000000000 the product
        // 1500000000000000 exceeds now and is divided back to 1500000000000.
        if (f.mCreationTime > f.mLocalUpdateTime) {
            f.mCreationTime = f.mCreationTime / 1000;
        }

        // File.lastModified() returns 0 when it cannot read the time; the creation time is used
        // instead in that case.
        if (f.mUpdateTime == 0) {
            f.mUpdateTime = f.mCreationTime;
        }

        f.mKiiType = "Image";
        f.mMimeType = c.getString(
                c.getColumnIndexOrThrow(Images.Media.MIME_TYPE));
        f.mLongitude = c.getString(
                c.getColumnIndexOrThrow(Images.Media.LONGITUDE));
        f.mLatitude = c.getString(
                c.getColumnIndexOrThrow(Images.Media.LATITUDE));
        // Creates a thumbnail file now if the preference asks for it. The MIME type and local path
        // above must already be set, because getThumbnail() chooses image or video handling from
        // the MIME type.
        f.mThumbnail = f.getThumbnail();
        f.mDescription = c.getString(c.getColumnIndexOrThrow(
                Images.Media.DESCRIPTION));
        f.mBucketId = c.getString(c.getColumnIndexOrThrow(
                Images.Media.BUCKET_ID));
        f.mBucketName = c.getString(c.getColumnIndexOrThrow(
                Images.Media.BUCKET_DISPLAY_NAME));
        f.mIsFile = true;
        f.mOrigId = c.getLong(c.getColumnIndexOrThrow(
                Images.Media._ID));

        // Computed last, once path, type, MIME type, size and update time are all set.
        // getUniqueKey() throws if the MIME type or type is empty, for example when the MediaStore
        // MIME type is null.
        f.mUniqueKey = f.getUniqueKey();

        // Share From/To are currently not supported.
        f.mShareFrom = "0";

        return f;
    }

    /**
     * The video counterpart of the image factory. Here the DATE_ADDED value is multiplied by 1000
     * without the range check, and a zero update time is kept as it is.
     */
    private static KiiFile createFromMediaStoreVideo(Cursor c) {
        // Verify that the File exists.

        String filename = c.getString(c.getColumnIndexOrThrow(Video.Media.DATA));
        if (TextUtils.isEmpty(filename)) {
            return null;
        }

        File file = new File(filename);
        if (!file.exists()) {
            return null;
        }

        KiiFile f = new KiiFile();

        f.mLocalPath = c.getString(c
                .getColumnIndexOrThrow(Video.Media.DATA));
        KiiFileUtil.setDefaultVirtualRootAndPath(f, f.mLocalPath);
        f.mTitle = c.getString(c
                .getColumnIndexOrThrow(Video.Media.TITLE));
        f.mResourceUrl = c.getString(c
                .getColumnIndexOrThrow(Video.Media.DATA));
        f.mSize = file.length();
        f.mCreationTime = c.getLong(c
                .getColumnIndexOrThrow(Video.Media.DATE_ADDED)) * 1000;
        f.mUpdateTime = file.lastModified();
        f.mKiiType = "Video";
        f.mMimeType = c.getString(c
                .getColumnIndexOrThrow(Video.Media.MIME_TYPE));
        f.mLongitude = c.getString(c
                .getColumnIndexOrThrow(Video.Media.LONGITUDE));
        f.mLatitude = c.getString(c
                .getColumnIndexOrThrow(Video.Media.LATITUDE));
        f.mThumbnail = f.getThumbnail();
        f.mDescription = c.getString(c
                .getColumnIndexOrThrow(Video.Media.DESCRIPTION));
        f.mBucketId = c.getString(c
                .getColumnIndexOrThrow(Video.Media.BUCKET_ID));
        f.mBucketName = c.getString(c
                .getColumnIndexOrThrow(Video.Media.BUCKET_DISPLAY_NAME));
        f.mIsFile = true;
        f.mOrigId = c.getLong(c
                .getColumnIndexOrThrow(Images.Media._ID));
        f.mLocalUpdateTime = System.currentTimeMillis();
        f.mShareFrom = "0";

        f.mUniqueKey = f.getUniqueKey();

        return f;
    }

    /**
     * Computes the fingerprint from the local path on first use and caches it; setFingerprint() or
     * checkBody(true) replace it.
     */
    String getFingerprint() {
        if (null == mFingerprint) {
            mFingerprint = FileUtils.createFingerPrint(mLocalPath);
        }
        return mFingerprint;
    }

    void setFingerprint(String fingerPrint) {
        mFingerprint = fingerPrint;
    }

    /**
     * Recomputes and caches the unique key from path, type, MIME type, size and update time.
     * Without a local path, it reads the stored key for mId instead and leaves the cached key
     * unchanged when that column is null. Throws RuntimeException when the MIME type or type is
     * empty, or when both path and id are missing.
     */
    public String getUniqueKey() {
        // If mimeType and kiiType is not set, it will not create uniqueKey
        if (TextUtils.isEmpty(mMimeType) || TextUtils.isEmpty(mKiiType)) {
            throw new RuntimeException(
                    "KiiFile doesn't have mimetype and kiitype");
        }
        if (TextUtils.isEmpty(mLocalPath)) {
            if (mId == -1) {
                throw new RuntimeException(
                        "KiiFile neither have id and localfile");

            } else {
                Cursor c = null;
                try {
                    c = KiiClient.getContext().getContentResolver().query(
                            FileColumns.FILE_CONTENT_URI,
                            new String[] { "UniqueKey" },
                            "_id" + "=?",
                            new String[] { String.valueOf(mId) },
                            null);
                    if (null != c && c.moveToFirst()) {
                        int index = c.getColumnIndexOrThrow("UniqueKey");
                        if (!c.isNull(index)) {
                            mUniqueKey = c.getString(index);
                        }
                    }
                } finally {
                    if (null != c) {
                        c.close();
                    }
                }
            }
        } else {
            // Any change in size or update time, such as 1000 becoming 1001, feeds different input
            // to FileUtils.createUniqueKey. The collision retries rely on this to get a new key.
            mUniqueKey = FileUtils.createUniqueKey(
                    mLocalPath,
                    mKiiType,
                    mMimeType,
                    Long.toString(mSize),
                    Long.toString(mUpdateTime));
        }
        Log.v(TAG, "getUniqueKey: " + mUniqueKey);
        return mUniqueKey;
    }

    // Determine if this body is likely file and a modification.
    public boolean checkBody(boolean update) {
        // Compares the file on disk with the cached size and update time; a difference in either
        // marks the body as modified. With update true, the cached size, time, unique key and
        // fingerprint are refreshed. Size and time are set before the key is rebuilt, because the
        // key is derived from them. Returns false when there is no path or it is not a regular
        // file.
        boolean bodyModified = false;

        String path = getLocalPath();
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.isFile() && f.exists()) {
                if (f.length() != mSize || f.lastModified() != getUpdateTime()) {
                    bodyModified = true;

                    // Update its modification only when requested.
                    if (update) {
                        setUpdateTime(f.lastModified());
                        setSize(f.length());
                        setUniqueKey(FileUtils.createUniqueKey(
                                path,
                                mKiiType,
                                mMimeType,
                                Long.toString(mSize),
                                Long.toString(mUpdateTime)));
                        setFingerprint(FileUtils.createFingerPrint(path));
                    }
                }
            }
        }
        return bodyModified;
    }

    /**
     * Check path recorded in the DB and compare whether the file is updated.
     */
    public boolean bodyUpdated() {
        // Compares the file with the values followBodyUpdates() stored at the last sync: a
        // different modification time means changed, and an equal time falls back to comparing
        // sizes. Returns false when there is no path, no regular file or no recorded sync time, so
        // a record never synced counts as unchanged. Example: stored time 1000 and size 10 against
        // file time 1000 and size 12 gives true.
        boolean changed = false;

        String localPath = getLocalPath();
        if (TextUtils.isEmpty(localPath)) {
            return changed;
        }

        File localFile = new File(localPath);
        if (!localFile.exists() || !localFile.isFile()) {
            return changed;
        }

        long fileUpdated = localFile.lastModified();
        Log.v(TAG, "fileUpdated: " + fileUpdated);
        long lastUpdated = getFileUpdatedTimeOnDB();
        if (-1 == lastUpdated) {
            // If we record no time in DB, not need to check.
            // Thinks body does not change from the first.
            return changed;
        }
        if (fileUpdated != lastUpdated) {
            changed = true;

        } else {
            long size = localFile.length();
            Log.v(TAG, "size: " + size);
            if (size != getSizeOnDB()) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Get the file updated time recorded on the DB.
     * 
     * @return -1 when there is no record on the DB. Otherwise return the
     *         timestamp time of the file.
     */
    private long getFileUpdatedTimeOnDB() {
        // Reads filetimestamp_last_synced for mId. Only followBodyUpdates() writes this column,
        // after a successful change-logger insert or body update. Throws when KiiClient has no
        // context.
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized");
        }

        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    FileColumns.FILE_CONTENT_URI,
                    new String[] { "filetimestamp_last_synced" },
                    "_id" + "=?",
                    new String[] { String.valueOf(mId) },
                    null);
            if (null != c) {
                if (c.moveToFirst()) {
                    // Update only when has the time info on the DB
                    if (!c.isNull(c.getColumnIndex("filetimestamp_last_synced"))) {
                        long fileLastSynced = c.getLong(c
                                .getColumnIndex("filetimestamp_last_synced"));
                        Log.v(TAG, "file last sincyed: " + fileLastSynced);
                        return fileLastSynced;
                    }
                }
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Get the record's file size on the DB.
     * 
     * This method is not same as getSize() method. getSize() method returns the
     * file's size in fact, but this method returns the recorded size on the DB.
     * 
     * @return -1 when there is no record on the DB. Otherwise return the
     *         recorded size of the record.
     */
    public long getSizeOnDB() {
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized");
        }

        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    FileColumns.FILE_CONTENT_URI,
                    new String[] { "Size" },
                    "_id" + "=?",
                    new String[] { String.valueOf(mId) },
                    null);
            if (null != c) {
                if (c.moveToFirst()) {
                    long size = c.getLong(c.getColumnIndex("Size"));
                    Log.v(TAG, "size: " + size);
                    return size;
                }
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return -1;

    }

    /**
     * Builds a key from the current fields without caching it or querying the table. The collision
     * retries call it before isUniqueKeyExists().
     */
    public String createUniqueKey() {
        return FileUtils.createUniqueKey(
                mLocalPath,
                mKiiType,
                mMimeType,
                Long.toString(mSize),
                Long.toString(mUpdateTime));
    }

    /**
     * Album id as the decimal hash of the lower-cased path, so paths that differ only in case
     * share an id. Example: "A" lower-cases to "a", whose hashCode is 97, giving "97". The result
     * can be negative.
     */
    static String createBucketId(String path) {
        return Integer.toString(
                path.toLowerCase().hashCode());

    }

    /**
     * Resolves the status in this order. A negative mId gives STATUS_UNMANAGED. A transfer
     * strictly between 0 and 100 percent gives uploading or downloading. Otherwise the stored
     * status is used, except that STATUS_SYNCED becomes STATUS_NO_BODY when the local file is
     * gone. The result is cached in mStatus; a missing row gives STATUS_UNMANAGED. Throws without
     * a context.
     */
    public int getStatus() {
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }

        if (mId < 0) {
            return STATUS_UNMANAGED;
        }

        int upDownStatus = getUpDownStatus();
        if (upDownStatus != -1) {
            mStatus = upDownStatus;
            return mStatus;
        }

        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    FileColumns.FILE_CONTENT_URI,
                    new String[] { "status" },
                    "_id" + "=?",
                    new String[] { String.valueOf(mId) },
                    null);

            if (null != c && c.moveToFirst()) {
                mStatus = c.getInt(c.getColumnIndexOrThrow("status"));
                if (mStatus == STATUS_SYNCED && !isLocalFileExists()) {
                    mStatus = STATUS_NO_BODY;
                }
                return mStatus;
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }

        return STATUS_UNMANAGED;
    }

    /**
     * Returns the stored percentage for this record's URI, or -1 when no progress row exists.
     * Unlike getStatus(), 0 and 100 are returned as they are.
     */
    public int getUploadProgress() {
        Context context = KiiClient.getContext();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ProgressColumns.PROGRESS_CONTENT_URI,
                    new String[] { "PERCENTAGE", "UPDOWN" },
                    "RECORD_URI" + "=?",
                    new String[] { getUri().toString() },
                    null);

            if (null != c && c.moveToFirst()) {
                int percentage = c.getInt(c.getColumnIndex("PERCENTAGE"));
                return percentage;
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }

        return -1;
    }

    /**
     * Checks existence only, so a directory at the path also counts. getLocalPath() may reload the
     * path first if the object is dirty.
     */
    boolean isLocalFileExists() {
        String path = getLocalPath();
        Log.v(TAG, "mLocalPath: " + path);
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            return f.exists();
        }
        return false;
    }

    /**
     * @return uploading/downloading status while a transfer is in progress,
     *         otherwise -1.
     */
    private int getUpDownStatus() {
        // Looks up the progress row keyed by this record's URI. Only a percentage strictly between
        // 0 and 100 counts as in progress. 45 with UPDOWN 0 gives STATUS_UPLOADING_BODY, and 45
        // with any other UPDOWN gives STATUS_DOWNLOADING_BODY. 0 or 100 gives -1, so getStatus()
        // falls through to the stored status.
        Cursor c = null;
        try {
            c = KiiClient.getContext().getContentResolver().query(ProgressColumns.PROGRESS_CONTENT_URI,
                    new String[] { "PERCENTAGE", "UPDOWN" },
                    "RECORD_URI" + "=?",
                    new String[] { getUri().toString() },
                    null);

            if (null != c && c.moveToFirst()) {
                int parcentage = c.getInt(c.getColumnIndex("PERCENTAGE"));
                if (0 < parcentage && parcentage < 100) {
                    int upDown = c.getInt(c.getColumnIndex("UPDOWN"));
                    return (upDown == 0) ? STATUS_UPLOADING_BODY : STATUS_DOWNLOADING_BODY;
                }
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * When dirty, the row is reloaded first so the path comes from the table rather than the
     * cached field. With an mId of -1 nothing is reloaded.
     */
    public String getLocalPath() {
        if (mDirty) {
            refreshProperties();
        }
        return mLocalPath;
    }

    /**
     * Reads the column directly for mId, bypassing the cache and the dirty flag. Null when mId is
     * -1 or no row matches.
     */
    String getLocalPathOnDb() {
        return getById("LocalPath");
    }

    void setLocalPath(String path) {
        mLocalPath = path;
    }

    /**
     * Points this record at another existing file and recomputes every file-derived field. The
     * object must already have a local path, so album objects and records without a path are
     * rejected. MIME type and type are re-derived from the new path before getUniqueKey() runs,
     * because it needs both.
     */
    public void changeFile(File file) {
        if (null == mLocalPath) {
            throw new RuntimeException("Can not use this method which does not have file reference.");
        }

        if (null == file || null == file.getAbsolutePath() || !file.exists()) {
            throw new RuntimeException("Invalid file.");
        }

        mLocalPath = file.getAbsolutePath();
        mResourceUrl = file.getAbsolutePath();
        mSize = file.length();
        mUpdateTime = file.lastModified();

        mMimeType = KiiFileUtil.getMimeTypeFromFilePath(mLocalPath);
        mKiiType = KiiFileUtil.getKiiTypeFromMimeType(mMimeType);
        mUniqueKey = getUniqueKey();
        mFingerprint = FileUtils.createFingerPrint(mLocalPath);
        KiiFileUtil.setDefaultVirtualRootAndPath(this, file.getAbsolutePath());
    }

    /**
     * For a record whose status is STATUS_NO_BODY, returns the download URL built from the guid.
     * Otherwise it returns a file: URL to the local copy, or null if neither is available.
     * getStatus() runs first, so the choice is made against the stored and in-progress state.
     */
    public URL getAvailableURL() {
        URL url = null;
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }

        if (getStatus() == KiiFile.STATUS_NO_BODY) {
            if (!TextUtils.isEmpty(getGuid())) {
                try {
                    url = new URL(SyncPref.getDownloadHttpGetUrl(
                            getGuid()));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (isLocalFileExists()) {
                File f = new File(getLocalPath());
                try {
                    url = f.toURI().toURL();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        return url;
    }

    public boolean isDirectory() {
        return !mIsFile;
    }

    public boolean isFile() {
        return mIsFile;
    }

    /**
     * Lists the files of this album through the shared filter, and returns null for a file object.
     * It is reached through listFiles().
     */
    private KiiFile[] list() {
        if (mIsFile) {
            return null;
        }

        String selection =
                "bucket_id" + "=? AND " + LIST_FILE_SELECTION;
        String[] selectionArgs = new String[] { mBucketId };

        return KiiFileUtil.listFileByFilter(selection, selectionArgs);
    }

    /**
     * Same as listFiles(), but limited to the user's own files, those with ShareFrom equal to "0".
     */
    public KiiFile[] listMy() {
        if (mIsFile) {
            return null;
        }

        String selection = "bucket_id" + "=? AND "
                + "ShareFrom" + "=? AND " + LIST_FILE_SELECTION;
        String[] selectionArgs = new String[] { mBucketId, "0" };

        return KiiFileUtil.listFileByFilter(selection, selectionArgs);
    }

    public KiiFile[] listFiles() {
        return list();
    }

    /**
     * Uses the filter without its status clause, so the caller's status, even
     * STATUS_DELETE_REQUEST, decides which rows match.
     */
    public KiiFile[] listFiles(int status) {
        if (mIsFile) {
            return null;
        }

        String selection = "bucket_id" + "=?  AND "
                + "status" + "=? AND "
                + LIST_FILE_SELECTION_WO_STATUS;

        String[] selectionArgs = new String[] { mBucketId, Integer.toString(status) };

        return KiiFileUtil.listFileByFilter(selection, selectionArgs);
    }

    /**
     * Adds a read-flag condition to the base filter, with true matching READ and false matching
     * UNREAD.
     */
    public KiiFile[] listFiles(boolean read) {
        if (mIsFile) {
            return null;
        }

        String selection = "bucket_id" + "=? AND "
                + "read" + "=? AND " + LIST_FILE_SELECTION;

        String[] selectionArgs = new String[] { mBucketId, read ? READ : UNREAD };

        return KiiFileUtil.listFileByFilter(selection, selectionArgs);
    }

    /**
     * Lists rows whose ResourceURL starts with the given path, by LIKE prefix match, with no
     * folder, category or status filter. The match is textual, so "/a/b" also matches
     * "/a/bc/x.jpg", and % or _ in the path act as SQL wildcards.
     */
    public static KiiFile[] listFilesInFolder(String folderPath) {

        String selection = "ResourceURL" + " like ?";

        KiiFile file = new KiiFile();
        file.mIsFile = false;

        return KiiFileUtil.listFileByFilter(selection, new String[] { folderPath + "%" });
    }

    /**
     * Prefix checks on the cached MIME type: "image/jpeg" counts as an image, and "video/mp4"
     * counts as a video for the method below.
     */
    private boolean isImage() {
        return !TextUtils.isEmpty(mMimeType)
                && mMimeType.startsWith(MIMETYPE_PREFIX_IMAGE);
    }

    private boolean isVideo() {
        return !TextUtils.isEmpty(mMimeType)
                && mMimeType.startsWith(MIMETYPE_PREFIX_VIDEO);
    }

    /**
     * A value set by setMimeType() wins until the next successful save; otherwise the row is
     * reloaded first when dirty.
     */
    public String getMimeType() {
        if (null != mMimeTypeUpdated) {
            return mMimeTypeUpdated;
        }
        if (mDirty) {
            refreshProperties();
        }
        return mMimeType;
    }

    String getMimeTypeOnDb() {
        return getById("MimeType");
    }

    /**
     * Also re-derives the type from the MIME type, which replaces any custom type set earlier with
     * setType(). Call setType() after this to keep a custom type.
     */
    public void setMimeType(String mimetype) {
        mMimeType = mimetype;
        mKiiType = KiiFileUtil.getKiiTypeFromMimeType(mMimeType);
        mMimeTypeUpdated = mimetype;
    }

    /**
     * KiiType is automatically set when you set mime type, but in some case you
     * would like to set customized type string and give unique type for your
     * customized application.
     * 
     * @param type string for your unique file format.
     */
    public void setType(String type) {
        // Not tracked as a pending edit, but refreshProperties() does not reload the type either,
        // so a dirty reload leaves it unchanged.
        mKiiType = type;
    }

    public String getType() {
        return mKiiType;
    }

    /**
     * Creates the thumbnail once. When the preference is on and no path is cached, an image gets a
     * MINI_KIND bitmap and a video a MICRO_KIND bitmap, saved through saveThumbnail(). A missing
     * file, another MIME type or a failed bitmap leaves mThumbnail null, so a later call tries
     * again. With the preference off, the cached path is returned unchanged.
     */
    public String getThumbnail() {
        if (SyncPref.getGenerateThumbnail() && null == mThumbnail) {
            Context context = KiiClient.getContext();
            if (null == context) {
                throw new RuntimeException("KiiClient has not initialized.");
            }

            if (TextUtils.isEmpty(mLocalPath)) {
                return null;
            }

            if (!(new File(mLocalPath).exists())) {
                return null;
            }

            if (isImage()) {
                Bitmap b = ImageUtils.createImageThumbnail2(context, mLocalPath,
                        Images.Thumbnails.MINI_KIND);
                if (null == b) {
                    return mThumbnail = null;
                }
                mThumbnail = saveThumbnail(b);
            } else if (isVideo()) {
                Bitmap b = null;
                b = ThumbnailUtils.createVideoThumbnail(
                        mLocalPath,
                        Video.Thumbnails.MICRO_KIND);

                if (null != b) {
                    mThumbnail = saveThumbnail(b);
                } else {
                    return mThumbnail = null;
                }
            } else {
                return mThumbnail = null;
            }
        }
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a private .thumbnail directory, named by the
     * current time in milliseconds plus .jpg, and returns its absolute path. Returns null when
     * writing fails. The .nomedia file created with the directory is the Android marker that keeps
     * the media scanner out of that folder.
     */
    private static String saveThumbnail(Bitmap thumbnail) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String newname = null;
        File dir = FileUtils.getInternalFilesDir(".thumbnail", KiiClient.getContext());
        if (!dir.exists()) {
            boolean suc = dir.mkdirs();
            if (!suc) {
                Log.i(TAG, "failed to create dir: " + dir);
            }
            File nomeida = new File(dir, ".nomedia");
            try {
                nomeida.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        newname = System.currentTimeMillis() + ".jpg";
        File newFile = new File(dir, newname);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(newFile);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fout);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (null != fout) fout.close();
            } catch (Exception e) {
            };
        }
        return newFile.getAbsolutePath();
    }

    /**
     * Returns the user the file came from: the current user when the stored ShareFrom is "0",
     * otherwise the people row with that kii_id. Returns null when the file row, the person or the
     * context is missing. The file row is found by LocalPath.
     */
    public KiiUser shareFrom() {
        Context context = KiiClient.getContext();
        if (null == context) {
            return null;
        }

        Cursor c = null;

        try {
            c = context.getContentResolver().query(
                    FileColumns.FILE_CONTENT_URI,
                    new String[] { "ShareFrom" },
                    "LocalPath" + "=?",
                    new String[] { mLocalPath },
                    null);

            if (null != c) {
                if (c.moveToFirst()) {
                    String id = c.getString(0);

                    if (id.equalsIgnoreCase("0")) {
                        KiiUser user = KiiUser.getMySelf();
                        return user;
                    }

                    // The first cursor is closed before the variable is reused, so the finally
                    // block has only the second one left to close.
                    c.close();
                    c = context.getContentResolver().query(
                            PeopleColumns.PEOPLE_CONTENT_URI,
                            KiiUser.PROJECTION,
                            "kii_id" + "=?",
                            new String[] { id },
                            null);

                    if (null != c) {
                        if (c.moveToFirst()) {
                            KiiUser user = KiiUser.createFromCursor(c);
                            return user;
                        }
                    }
                }
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return null;
    }

    private List<KiiUser> getShareHistory() {
        return mShareTo;
    }

    /**
     * Asks SyncManager for the guid of this id first; when it has none, reads the guid of the row
     * holding this unique key. Each call overwrites mGuid. getUniqueKey() may throw if the MIME
     * type or type is empty.
     */
    public String getGuid() {
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        Cursor c = null;
        mGuid = SyncManager.getGuid(getId());
        if (mGuid == null) {
            String uniqueKey = getUniqueKey();
            if (!TextUtils.isEmpty(uniqueKey)) {
                try {
                    c = context.getContentResolver().query(
                            FileColumns.FILE_CONTENT_URI,
                            new String[] { "guid" },
                            "UniqueKey" + "=?",
                            new String[] { uniqueKey },
                            null);
                    if (null != c && c.moveToFirst()) {
                        mGuid = c.getString(c.getColumnIndexOrThrow("guid"));
                    }
                } finally {
                    if (null != c) {
                        c.close();
                    }
                }
            }
        }
        Log.v(TAG, "getGuid() : " + mGuid);
        return mGuid;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public void setBucketName(String bucketName) {
        mBucketName = bucketName;
    }

    public String getBucketId() {
        return mBucketId;
    }

    public void setBucketId(String bucketId) {
        mBucketId = bucketId;
    }

    public Long getId() {
        Log.v(TAG, "getId() : " + mId);
        return mId;
    }

    /**
     * Id of the row that holds the current unique key, or -1. saveToDb() compares it with mId to
     * detect a duplicate row.
     */
    long getIdByUniqueKey() {
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }

        long inquiredId = -1;
        Cursor c = null;
        String uniqueKey = getUniqueKey();
        if (!TextUtils.isEmpty(uniqueKey)) {
            try {
                c = context.getContentResolver().query(
                        FileColumns.FILE_CONTENT_URI,
                        PROJECTION,
                        "UniqueKey" + "=?",
                        new String[] { uniqueKey },
                        null);
                if (null != c && c.moveToFirst()) {
                    inquiredId = c.getLong(
                            c.getColumnIndexOrThrow("_id"));
                }
            } finally {
                if (null != c) {
                    c.close();
                }
            }
        }
        return inquiredId;
    }

    /**
     * Reads one column of this record's row as a string, whatever the column's stored type.
     */
    String getById(String column) {
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        String value = null;
        if (mId != -1) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(
                        FileColumns.FILE_CONTENT_URI,
                        new String[] { column },
                        "_id" + "=?",
                        new String[] { String.valueOf(mId) },
                        null);
                if (null != c && c.moveToFirst()) {
                    value = c.getString(c.getColumnIndexOrThrow(column));
                }
            } finally {
                if (null != c) {
                    c.close();
                }
            }
        }
        return value;
    }

    /**
     * Reloads title, MIME type, description, category, path and app data from the row, clears the
     * dirty flag and re-registers with InstanceManager. With an mId of -1 nothing happens, so the
     * flag stays set. Other fields, such as size or status, keep their cached values.
     */
    private void refreshProperties() {
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        if (mId != -1) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(
                        FileColumns.FILE_CONTENT_URI,
                        PROJECTION,
                        "_id" + "=?",
                        new String[] { String.valueOf(mId) },
                        null);
                if (null != c && c.moveToFirst()) {
                    mTitle = CursorHelper.getString(c, "Title");
                    mMimeType = CursorHelper.getString(c, "MimeType");
                    mDescription = CursorHelper.getString(c, "Description");
                    mCategory = CursorHelper.getString(c, "SeemsLike");
                    mLocalPath = CursorHelper.getString(c, "LocalPath");
                    mAppData = CursorHelper.getString(c, "X_App_Data");
                }
            } finally {
                if (null != c) {
                    c.close();
                }
            }

            if (mDirty) {
                mDirty = false;
            }
            addToInstanceManager();
        }
    }

    /**
     * Content URI of this record: FILE_CONTENT_URI with the id appended. Progress rows and
     * change-logger calls are keyed by it.
     */
    Uri getUri() {
        return Uri.withAppendedPath(
                FileColumns.FILE_CONTENT_URI,
                Long.toString(getId()));
    }

    /**
     * Marks the record read in the local row. Once the record is registered with the change
     * logger, it also sends the flag there without a body update. Without a context, the field
     * changes but nothing is stored.
     */
    public void setRead() {
        if (mRead == READ) {
            return;
        }

        mRead = READ;

        Context context = KiiClient.getContext();
        if (null == context) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("read", mRead);

        context.getContentResolver().update(
                FileColumns.FILE_CONTENT_URI,
                values,
                "_id" + "=?", new String[] { Long.toString(mId) });

        if (isInsertedToPfs()) {
            ContentValues cv = new ContentValues();
            cv.put("X-KiiFile-Read", mRead);
            updatePFSRecord(cv, false);
        }
    }

    /**
     * For a saved record, reads the stored flag and keeps the cached value when the column is
     * null. For an unsaved record, returns the cached value.
     */
    public String getRead() {
        if (mRead == READ) {
            return mRead;
        }

        if (mId > 0) {
            Context context = KiiClient.getContext();
            if (null == context) {
                throw new RuntimeException("KiiClient has not initialized");
            }
            Cursor c = null;
            try {
                c = context.getContentResolver().query(
                        FileColumns.FILE_CONTENT_URI,
                        PROJECTION,
                        "_id" + "=?",
                        new String[] { Long.toString(mId) },
                        null);

                if (null != c && c.moveToFirst()) {
                    int index = c.getColumnIndexOrThrow("read");
                    if (!c.isNull(index)) {
                        mRead = c.getString(index);
                    }
                }
            } finally {
                if (null != c) {
                    c.close();
                }
            }
        }

        return mRead;
    }

    /**
     * Reads the current length from disk on every call and caches it. Returns -1 when there is no
     * path or the file is gone, even if a size was loaded from the table.
     */
    public long getSize() {
        if (TextUtils.isEmpty(mLocalPath)) {
            return -1;
        }

        File f = new File(mLocalPath);

        return mSize = f.exists() ? f.length() : -1;
    }

    /**
     * Returns the pending title from setTitle() first; otherwise the row is reloaded when dirty.
     */
    public String getTitle() {
        if (null != mTitleUpdated) {
            return mTitleUpdated;
        }
        if (mDirty) {
            refreshProperties();
        }
        return mTitle;
    }

    String getTitleOnDb() {
        return getById("Title");
    }

    public void setTitle(String title) {
        mTitle = title;
        mTitleUpdated = title;
    }

    /**
     * Falls back to the file's last-modified time only while the value is -1 and the file exists.
     */
    public long getCreationTime() {
        if (mCreationTime == -1 && !TextUtils.isEmpty(mLocalPath)) {
            File f = new File(mLocalPath);
            if (f.exists()) {
                mCreationTime = f.lastModified();
            }
        }
        return mCreationTime;
    }

    public long getUpdateTime() {
        if (mUpdateTime == -1 && !TextUtils.isEmpty(mLocalPath)) {
            File f = new File(mLocalPath);
            if (f.exists()) {
                mUpdateTime = f.lastModified();
            }
        }
        return mUpdateTime;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    /**
     * The description has no pending-edit field, so a dirty reload returns the stored value.
     */
    public String getDescription() {
        if (mDirty) {
            refreshProperties();
        }
        return mDescription;
    }

    String getDescriptionOnDb() {
        return getById("Description");
    }

    /**
     * Bytes for the Thumbnail header. With the preference on, a fresh bitmap is made from the body
     * and compressed to JPEG at quality 80, instead of reading the saved thumbnail. With the
     * preference off, the saved thumbnail file is read. Returns null when nothing can be produced,
     * for example for a MIME type that is neither image nor video.
     */
    private byte[] getThumbnailBytes() {
        if (SyncPref.getGenerateThumbnail()) {
            Context context = KiiClient.getContext();
            Bitmap b = null;
            if (isImage()) {
                b = ImageUtils.createImageThumbnail2(context, mLocalPath,
                        Images.Thumbnails.MINI_KIND);
            } else if (isVideo()) {
                b = ThumbnailUtils.createVideoThumbnail(mLocalPath,
                        Video.Thumbnails.MICRO_KIND);
            }

            if (null != b) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    b.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    return os.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    FileUtils.closeSilently(os);
                }
            }
        } else {
            if (!TextUtils.isEmpty(mThumbnail)) {
                return FileUtils.getFileBytes(mThumbnail);
            }
        }
        return null;
    }

    /**
     * Updates this record's row and returns the number of rows changed; callers treat a value
     * below 1 as failure.
     */
    int update(ContentValues cv) {
        ContentResolver cr = KiiClient.getContext().getContentResolver();
        int count = cr.update(FileColumns.FILE_CONTENT_URI, cv,
                "_id" + "=?",
                new String[] { Long.toString(getId()) });
        return count;
    }

    /**
     * The same update aimed at another row. saveToDb() uses it to move values onto the row that
     * already owns the unique key.
     */
    int update(ContentValues cv, long id) {
        ContentResolver cr = KiiClient.getContext().getContentResolver();
        int count = cr.update(FileColumns.FILE_CONTENT_URI, cv,
                "_id" + "=?",
                new String[] { Long.toString(id) });
        return count;
    }

    @Override
    public String toString() {
        return String.format(
                "localFilename[%s], thumbnail[%s], guid[%s], bucketName[%s]",
                mLocalPath,
                mThumbnail, mGuid, mBucketName);
    }

    Long getLocalUpdateTime() {
        return mLocalUpdateTime;
    }

    /**
     * Modification time of the local regular file, or -1 when there is no path or no regular file.
     */
    public Long getFileTimeStamp() {
        String filename = getLocalPath();
        if (TextUtils.isEmpty(filename)) {
            return -1L;
        }

        File f = new File(filename);
        if (f.isFile() && f.exists()) {
            return f.lastModified();
        } else {
            return -1L;
        }
    }

    public int getDirection() {
        return mShareDirection;
    }

    /**
     * Get KiiFile of the Album, or null if no file record has the given
     * bucket id.
     * 
     * @param bucketId
     * @return KiiFile, which mIsFile member variable set as false
     */
    public static KiiFile getAlbum(String bucketId) {
        // The projection entry "distinct bucket_id" goes straight into SQL, so column 0 is the
        // bucket id, as createFolderFromCursor() expects. With CreationTime DESC ordering, the
        // first row is the newest one.
        Context context = KiiClient.getContext();
        if (null == context) {
            return null;
        }

        if (null == bucketId) {
            return null;
        }

        Cursor c = context.getContentResolver().query(
                FileColumns.FILE_CONTENT_URI,
                new String[] { "distinct bucket_id", "bucket_name" },
                "bucket_id=?", new String[] { bucketId },
                DEFAULT_ORDER);

        try {
            if (null != c && c.moveToFirst()) {
                return KiiFile.createFolderFromCursor(c);
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return null;
    }

    /**
     * A non-empty guid means the server has a record. The check may query SyncManager and the
     * table.
     */
    public boolean hasServerRecord() {
        return !TextUtils.isEmpty(getGuid());
    }

    /**
     * Writes the in-memory path back to the row. The selection embeds mId directly, and a row
     * count other than one is only logged.
     */
    void replaceRemotePathWithLocal() {
        if (TextUtils.isEmpty(mLocalPath)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("LocalPath", mLocalPath);

        int rows = KiiClient.getContext().getContentResolver().update(
                FileColumns.FILE_CONTENT_URI,
                values,
                "_id" + "=" + mId,
                null);

        if (1 != rows) {
            Log.w(TAG, "Error in update localPath: " + mLocalPath);
        }

    }

    /**
     * True only for a positive id; -1 and 0 both count as unsaved.
     */
    public boolean hasLocalRecord() {
        return 0 < getId();
    }

    /**
     * Builds the header values passed to the change logger for a first insert. Returns -51 and
     * leaves cv untouched when the local file is missing. The body path defaults to the local file
     * and is replaced by the tmp path when one exists. Throws when no app name is configured.
     * Header names such as X-KiiFile-FingerPrint and X-APP-Data differ from the local column names
     * used by the createLocalValues methods.
     */
    int createRecordHeaderForInsert(ContentValues cv) {
        String localPath = getLocalPath();
        File file = null;
        if (!TextUtils.isEmpty(localPath)) {
            file = new File(localPath);
        }
        boolean hasLocal = (null != file) ? file.exists() : false;

        if (!hasLocal) {
            return -51;
        }

        // getUniqueKey() recomputes mUniqueKey from the current size and update time, so a header
        // rebuilt after a collision bump carries the new key.
        cv.put("UniqueKey", getUniqueKey());
        cv.put("Size", getSize());
        cv.put("X-KiiFile-FingerPrint", getFingerprint());
        cv.put("_recordFilepath", getLocalPath());
        String tmpFilePath = getTmpPath();
        if (!TextUtils.isEmpty(tmpFilePath)) {
            cv.put("_recordFilepath", tmpFilePath);
        }

        cv.put("ResourceURL", getResourceUrl());
        cv.put("Title", getTitle());
        cv.put("Latitude", getLatitude());
        cv.put("Longitude", getLongitude());
        cv.put("Description", getDescription());
        cv.put("UpdateTime", getUpdateTime());
        cv.put("CreationTime", getCreationTime());

        String appName = SyncPref.
                getAppName();
        if (TextUtils.isEmpty(appName)) {
            throw new RuntimeException("AppName has not given.");
        }
        cv.put("AppName", appName);

        // A missing MIME type is guessed from the path, and the type follows it; otherwise the
        // cached pair is sent as it is.
        String mimeType = getMimeType();
        String kiiType = getKiiType();
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = KiiFileUtil.getMimeTypeFromFilePath(getLocalPath());
            kiiType = KiiFileUtil.getKiiTypeFromMimeType(mimeType);
        }
        cv.put("MimeType", mimeType);
        cv.put("Type", kiiType);

        // Image and video headers add thumbnail bytes. isImage() and isVideo() test the cached
        // mMimeType.
        if (isImage()) {
            cv = createImageHeaderForInsert(cv, true);
        } else if (isVideo()) {
            cv = createVideoHeaderForInsert(cv, true);
        }

        String shareTo = getShareToString();
        if (!TextUtils.isEmpty(shareTo)) {
            cv.put("ShareTo", shareTo);
        }
        cv.put("ShareFrom", mShareFrom);

        cv.put("X-KiiFile-Read", mRead);
        String bucket = getImageBucketString();
        if (null != bucket) {
            cv.put("X-KiiFile-Album", bucket);

        }
        cv.put("X-APP-Data", mAppData);
        if (null != mCategory) {
            cv.put("SeemsLike", mCategory);
        }
        cv.put("VirtualPath", mVirtualPath);
        cv.put("VirtualRoot", mVirtualRoot);
        return 0;
    }

    /**
     * Builds change-logger header values for an existing record. A record not yet on the server
     * needs its local file unless it is trashed, and file-derived values are sent only while the
     * file exists. A tmp path throws once the record is on the server, and a tmp path whose file
     * is gone returns -51. Unlike the insert header, this one sends no app name, creation time or
     * thumbnail.
     */
    int createRecordHeaderForUpdate(ContentValues cv) {
        boolean isUploaded = hasServerRecord();

        String localPath = getLocalPath();
        File file = null;
        if (!TextUtils.isEmpty(localPath)) {
            file = new File(localPath);
        }
        boolean hasLocal = (null != file) ? file.exists() : false;

        if (!isUploaded) {
            if (!hasLocal && !isTrashed()) {
                return -51;
            }
        }

        if (hasLocal) {
            // Though body does not updated, these are different from
            // oritignal...
            cv.put("UniqueKey", getUniqueKey());
            // getSize() re-reads the length from disk, so the header carries the current size.
            cv.put("Size", getSize());
            cv.put("X-KiiFile-FingerPrint", getFingerprint());
            cv.put("_recordFilepath", getLocalPath());
            cv.put("UpdateTime", getUpdateTime());
        }

        String tmpFilePath = getTmpPath();
        if (!TextUtils.isEmpty(tmpFilePath)) {
            if (isUploaded) {
                throw new RuntimeException(
                        "Update is not supported if kiifile is moved to"
                                + " a tmp location");
            }
            File tmpFile = new File(tmpFilePath);
            if (!tmpFile.exists()) {
                return -51;
            } else {
                cv.put("_recordFilepath", tmpFilePath);
            }
        }

        cv.put("ResourceURL", getResourceUrl());
        cv.put("Title", getTitle());
        cv.put("Latitude", getLatitude());
        cv.put("Longitude", getLongitude());
        cv.put("Description", getDescription());

        String mimeType = getMimeType();
        String kiiType = getKiiType();
        if (TextUtils.isEmpty(mimeType) && hasLocal) {
            mimeType = KiiFileUtil.getMimeTypeFromFilePath(getLocalPath());
            kiiType = KiiFileUtil.getKiiTypeFromMimeType(mimeType);
        }

        cv.put("MimeType", mimeType);
        cv.put("Type", kiiType);

        String shareTo = getShareToString();
        if (!TextUtils.isEmpty(shareTo)) {
            cv.put("ShareTo", shareTo);
        }
        cv.put("ShareFrom", mShareFrom);

        cv.put("X-KiiFile-Read", mRead);
        String bucket = getImageBucketString();
        if (null != bucket) {
            cv.put("X-KiiFile-Album", bucket);

        }
        cv.put("X-APP-Data", mAppData);
        if (null != mCategory) {
            cv.put("SeemsLike", mCategory);
        }
        cv.put("VirtualPath", mVirtualPath);
        cv.put("VirtualRoot", mVirtualRoot);
        return 0;
    }

    /**
     * Adds only the thumbnail bytes; the single caller passes true.
     */
    private ContentValues createVideoHeaderForInsert(ContentValues cv,
            boolean hasLocal) {

        if (hasLocal) {
            cv.put("Thumbnail", getThumbnailBytes());
        }

        return cv;
    }

    /**
     * Serialises recipients as a JSON array with one object per user holding type, address (the
     * user's kii id) and shareTime, e.g. [{"type":"t","address":"x","shareTime":5}]. Returns null
     * for an empty list. A user whose values fail JSON encoding is skipped.
     */
    String getShareToString() {
        if (null == mShareTo || mShareTo.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (KiiUser user : mShareTo) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("type", user.mAccount_type);
                jsonObj.put("address", user.mKiiId);
                jsonObj.put("shareTime", user.mShareToTime);
                jsonArray.put(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray.toString();
    }

    /**
     * Joins non-empty display names with ", ", so names A, empty and B give "A, B". The result is
     * an empty string when every name is empty.
     */
    public String getDisplayShareToString() {
        if (null == mShareTo || mShareTo.isEmpty()) {
            return null;
        }

        StringBuilder userTo = new StringBuilder();

        for (KiiUser user : mShareTo) {
            String displayName = user.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                if (userTo.length() != 0) {
                    userTo.append(", ");
                }
                userTo.append(displayName);
            }
        }

        return userTo.toString();
    }

    /**
     * Adds thumbnail bytes and, for one fixed app name, replaces the body with a resized copy
     * named after the unique key. When resizing produces a file, a second body from setBody2() is
     * attached as _recordFilepath2. In that branch body2 is cleared either way, so it applies to a
     * single header.
     */
    private ContentValues createImageHeaderForInsert(ContentValues cv,
            boolean hasLocal) {
        if (hasLocal) {
            cv.put("Thumbnail", getThumbnailBytes());

            if ("KiiBox".equals(SyncPref.getAppName())) {
                String tmpFile =
                        ImageUtils.resizeImage(KiiClient.getContext(), getLocalPath(),
                                getUniqueKey());

                if (null == tmpFile) {
                    cv.put("_recordFilepath", getLocalPath());
                } else {
                    cv.put("_recordFilepath", tmpFile);

                    tmpFile = getBody2();
                    if (null != tmpFile) {
                        cv.put("_recordFilepath2", tmpFile);
                    }
                }

                setBody2(null);

            }
        }
        return cv;
    }

    /**
     * Album info for the X-KiiFile-Album header, e.g. {"bucket_id":97,"bucket_name":"Camera"}. A
     * missing or non-numeric bucket id makes parsing throw, and the method returns null, so the
     * header is left out.
     */
    private String getImageBucketString() {
        try {
            long bucketId = Long.parseLong(getBucketId());
            String bucketName = getBucketName();

            JSONObject json = new JSONObject();
            json.put("bucket_id", bucketId);
            json.put("bucket_name", bucketName);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Builds the local row values for a record not yet registered with the change logger. Returns
     * -51 without touching cv when the file is missing. Fast mode leaves out the fingerprint
     * column. Size is written only when positive, and app data and category only when set.
     */
    private int createLocalValuesForInsert(ContentValues cv, boolean isFastMode,
            int syncStatus) {

        String localPath = getLocalPath();
        File file = null;
        if (!TextUtils.isEmpty(localPath)) {
            file = new File(localPath);
        }
        boolean hasLocal = (null != file) ? file.exists() : false;

        if (!hasLocal) {
            return -51;
        }

        cv.put("LocalPath", getLocalPath());

        // getThumbnail() may create and save a thumbnail file here.
        cv.put("Thumbnail", getThumbnail());
        String mimeType = getMimeType();
        String kiiType = getType();
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = KiiFileUtil.getMimeTypeFromFilePath(getLocalPath());
            kiiType = KiiFileUtil.getKiiTypeFromMimeType(mimeType);
        }

        if (!TextUtils.isEmpty(mTmpPath)) {
            cv.put("TmpFilePath", mTmpPath);
        }

        cv.put("MimeType", mimeType);
        cv.put("Type", kiiType);
        if (!isFastMode) {
            cv.put("X_KiiBox_FingerPrint",
                    getFingerprint());
        }
        cv.put("UniqueKey", getUniqueKey());
        long size = getSize();
        if (size > 0) {
            cv.put("Size", size);
        }
        cv.put("CreationTime", mCreationTime);
        cv.put("UpdateTime", mUpdateTime);
        cv.put("ShareFrom", mShareFrom);
        cv.put("status", syncStatus);
        cv.put("bucket_id", mBucketId);
        cv.put("bucket_name", mBucketName);
        cv.put("ResourceURL", getResourceUrl());

        String shareTo = getShareToString();
        if (!TextUtils.isEmpty(shareTo)) {
            cv.put("ShareTo", shareTo);
        }
        cv.put("LocalUpdateTime", mLocalUpdateTime);
        cv.put("read", mRead);
        if (null != mAppData) {
            cv.put("X_App_Data", mAppData);
        }
        if (null != mCategory) {
            cv.put("SeemsLike", mCategory);
        }
        cv.put("Title", getTitle());
        cv.put("VirtualPath", mVirtualPath);
        cv.put("VirtualRoot", mVirtualRoot);
        return 0;

    }

    /**
     * Builds local row values for a record already registered with the change logger. Returns -51
     * when a record that is not on the server has lost its file and is not trashed. Path,
     * thumbnail, fingerprint, key, size and update time are written only while the file exists, so
     * a trashed or remote-only record keeps its stored values for them.
     */
    private int createLocalValuesForUpdate(ContentValues cv, boolean isFastMode,
            int syncStatus) {

        String localPath = getLocalPath();
        File file = null;
        if (!TextUtils.isEmpty(localPath)) {
            file = new File(localPath);
        }
        boolean hasLocal = (null != file) ? file.exists() : false;
        boolean isUploaded = hasServerRecord();

        if (!isUploaded) {
            if (!hasLocal && !isTrashed()) {
                return -51;
            }
        }

        String mimeType = getMimeType();
        String kiiType = getKiiType();
        if (hasLocal) {
            cv.put("LocalPath", getLocalPath());
            cv.put("Thumbnail", getThumbnail());
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = KiiFileUtil.getMimeTypeFromFilePath(getLocalPath());
                kiiType = KiiFileUtil.getKiiTypeFromMimeType(mimeType);
            }
            if (!isFastMode) {
                cv.put("X_KiiBox_FingerPrint",
                        getFingerprint());
            }
            cv.put("UniqueKey", getUniqueKey());
            long size = getSize();
            if (size > 0) {
                cv.put("Size", size);
            }
            cv.put("UpdateTime", mUpdateTime);

        }

        // A tmp copy is allowed only before upload: once the record is on the server this throws,
        // and a tmp path whose file is gone returns -51.
        if (!TextUtils.isEmpty(mTmpPath)) {
            if (isUploaded) {
                throw new RuntimeException(
                        "Update is not supported if kiifile is moved to"
                                + " a tmp location");
            }
            File tmpFile = new File(mTmpPath);
            if (!tmpFile.exists()) {
                return -51;
            } else {
                cv.put("TmpFilePath", mTmpPath);
            }
        }

        cv.put("MimeType", mimeType);
        cv.put("Type", kiiType);
        cv.put("CreationTime", mCreationTime);

        cv.put("ShareFrom", mShareFrom);
        cv.put("status", syncStatus);
        cv.put("bucket_id", mBucketId);
        cv.put("bucket_name", mBucketName);
        cv.put("ResourceURL", getResourceUrl());

        String shareTo = getShareToString();
        if (!TextUtils.isEmpty(shareTo)) {
            cv.put("ShareTo", shareTo);
        }
        cv.put("LocalUpdateTime", mLocalUpdateTime);
        cv.put("read", mRead);
        if (null != mAppData) {
            cv.put("X_App_Data", mAppData);
        }
        if (null != mCategory) {
            cv.put("SeemsLike", mCategory);
        }
        cv.put("Title", getTitle());
        cv.put("VirtualPath", mVirtualPath);
        cv.put("VirtualRoot", mVirtualRoot);
        return 0;
    }

    /**
     * Chooses update or insert values depending on whether the change logger already knows the
     * record. isInsertedToPfs() also overwrites mStatus.
     */
    private int createLocalValues(ContentValues cv,
            boolean isFastMode, int syncStatus) {
        if (isInsertedToPfs()) {
            return createLocalValuesForUpdate(cv, isFastMode, syncStatus);
        } else {
            return createLocalValuesForInsert(cv, isFastMode, syncStatus);
        }
    }

    /**
     * Removes the local record in steps: share-to rows for the guid, the thumbnail file,
     * optionally the body, then the row itself. The guid and bodyUpdated() are read before the row
     * is deleted, because both query the table. The body is kept when bodyUpdated() reports
     * changes since the last sync. Returns 0 when a row was deleted and 1 otherwise.
     */
    int deleteLocalRecord(boolean deleteOriginalFile) {
        int ret = 0;
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        mGuid = getGuid();
        mId = getId();
        if (!TextUtils.isEmpty(mGuid)) {
            context.getContentResolver().delete(
                    ShareToKiiColumns.SHARETO_CONTENT_URI,
                    "guid" + "=?", new String[] { mGuid });
        }
        if (!TextUtils.isEmpty(mThumbnail)) {
            File thumbnailFile = new File(mThumbnail);
            if (thumbnailFile.exists()) {
                boolean suc = thumbnailFile.delete();
                if (!suc) {
                    Log.i(TAG, "Failed to delete thumbnali: " + thumbnailFile);
                }
            }
        }
        if (deleteOriginalFile) {
            if (!TextUtils.isEmpty(mLocalPath)) {
                File localFile = new File(mLocalPath);
                if (!bodyUpdated()) {
                    if (localFile.exists()) {
                        boolean suc = localFile.delete();
                        if (!suc) {
                            Log.i(TAG, "Failed to delete file: " + localFile);
                        }
                    }
                } else {
                    Log.i(TAG, "Did not delete file since there are updates.");
                }
            }
        }
        int count =
                context.getContentResolver().delete(
                        FileColumns.LOCAL_FILE_CONTENT_URI, "_id"
                                + "=?", new String[] { Long.toString(mId) });
        if (count > 0) {

            ret = 0;
        } else {
            ret = 1;
        }
        return ret;
    }

    /**
     * Deletes the body file only when it has not changed since the last sync. Returns true only if
     * a file was actually deleted.
     */
    boolean deleteBody() {
        if (TextUtils.isEmpty(mLocalPath)) {
            return false;
        }
        File localFile = new File(mLocalPath);
        if (!bodyUpdated()) {
            return localFile.exists() ? localFile.delete() : false;
        } else {
            Log.i(TAG, "Did not delete file since there are updates.");
        }
        return false;
    }

    /**
     * Deletes the cached thumbnail file; the field keeps the old path.
     */
    boolean deleteThumbnail() {
        if (TextUtils.isEmpty(mThumbnail)) {
            return false;
        }
        File thumbFile = new File(mThumbnail);

        return thumbFile.exists() ? thumbFile.delete() : false;
    }

    /**
     * Uses the share time when it is positive, and the update time otherwise.
     */
    public long getDisplayTime() {
        return mShareTime > 0 ? mShareTime : getUpdateTime();
    }

    /**
     * Saves the local values with a status chosen from the current one. Quota rejection, outdated
     * body, body not found and collision are kept, and any other status becomes
     * STATUS_PREPARE_TO_SYNC. Directories are rejected with an exception.
     */
    public int saveToDb() {

        if (isDirectory()) {
            throw new UnsupportedOperationException(
                    "Database operation is not supported for"
                            + " KiiFile that is directory");
        }
        int status = getStatus();
        if (status == STATUS_ERROR_REJECTEDBY_QUOTA
                || status == STATUS_BODY_OUTDATED
                || status == STATUS_ERROR_BODY_NOT_FOUND
                || status == STATUS_COLLISION) {

        } else {
            status = STATUS_PREPARE_TO_SYNC;
        }
        return saveToDb(false, status);
    }

    /**
     * Writes the local row. When another row already holds this record's unique key, this row is
     * deleted, its change-logger record is removed if registered, the values are written onto the
     * other row and mId switches to it. All of this runs inside a provider and SyncManager
     * transaction. Otherwise the row is inserted (negative id) or updated. Returns 0, a code from
     * createLocalValues() such as -51, or -8 on any write failure.
     */
    int saveToDb(boolean isFastMode, int syncStatus) {
        ContentValues cv = new ContentValues();
        int ret = createLocalValues(cv, isFastMode, syncStatus);
        Log.v(TAG, "SaveToDB, local Values:" + cv);
        if (0 != ret) {
            return ret;
        }

        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        long inqId = getIdByUniqueKey();
        Log.v(TAG, "inqId: " + inqId);
        Log.v(TAG, "mId: " + mId);
        if (inqId != -1 && inqId != mId) {
            // Another record already has this unique key: delete this record
            // and update that one inside a transaction.
            context.getContentResolver().insert(
                    GenericSyncProvider.getBeginTransactionUri(), null);
            // Both transaction layers start here and end in the finally block with the same
            // success flag, so every early return ends them as failed.
            SyncManager.beginTransaction();
            boolean success = true;
            try {
                int count =
                        context.getContentResolver().delete(
                                FileColumns.FILE_CONTENT_URI,
                                "_id" + "=?",
                                new String[] { String.valueOf(mId) });
                if (count < 1) {
                    success = false;
                    return -8;
                }
                if (isInsertedToPfs()) {
                    int res = deletePFSRecord();
                    // 5: the record no longer exists on the PFS side
                    if (res == 0
                            || res == 5) {

                    } else {
                        // Results 0 and 5 both let the merge continue; any other result aborts it.
                        success = false;
                        return -8;
                    }
                }

                if (update(cv, inqId) < 1) {
                    success = false;
                    return -8;
                }
                success = true;
                // The object now stands for the surviving row, and the pending edits have been
                // written, so they are cleared.
                mId = inqId;
                resetUpdatedProperties();
            } finally {
                context.getContentResolver().insert(
                        GenericSyncProvider.getEndTransactionUri(success),
                        null);
                SyncManager.endTransaction(success);
            }

        } else {
            Uri uri = null;
            if (getId() < 0) {
                uri = context.getContentResolver().insert(FileColumns.FILE_CONTENT_URI, cv);
                if (null == uri) {
                    return -8;
                }
                // The new row id is the last URI segment; a URI ending in /42 gives 42.
                mId = Long.parseLong(uri.getLastPathSegment());
                resetUpdatedProperties();
            } else {
                int count = update(cv);
                if (count < 1) {
                    return -8;
                }
                resetUpdatedProperties();
            }

        }

        return 0;
    }

    /**
     * Called only after a successful write. It drops the pending setter values and the dirty flag,
     * so getters return the saved fields, then re-registers with InstanceManager.
     */
    private void resetUpdatedProperties() {
        mTitleUpdated = null;
        mAppDataUpdated = null;
        mCategoryUpdated = null;
        mMimeTypeUpdated = null;
        mDirty = false;
        addToInstanceManager();
    }

    void addToInstanceManager() {
        InstanceManager im = InstanceManager.getInstance();
        im.add(this);
    }

    /**
     * A simpler save that queues the record as STATUS_PREPARE_TO_SYNC with fast mode off. Unlike
     * saveToDb(), it does no duplicate-key merge and does not reset pending edits.
     */
    public int pushToQueue() {
        Context context = KiiClient.getContext();

        ContentValues cv = new ContentValues();
        int ret = createLocalValues(cv, false, STATUS_PREPARE_TO_SYNC);
        if (0 != ret) {
            return ret;
        }
        if (getId() < 0) {
            Uri uri = context.getContentResolver().insert(FileColumns.FILE_CONTENT_URI, cv);
            if (null == uri) {
                return -8;
            }
            mId = Long.parseLong(uri.getLastPathSegment());
        } else {
            if (update(cv) < 1) {
                return -8;
            }
        }

        return 0;
    }

    /**
     * Asks SyncManager for the sync status of this record's URI and stores it in mStatus. Values 0
     * and 1 count as not inserted, and any other value as inserted. An object with an mId of -1
     * returns false without asking.
     */
    boolean isInsertedToPfs() {

        if (mId == -1) {
            return false;
        }

        mStatus = SyncManager.getRecordSyncStatus(Uri.withAppendedPath(
                FileColumns.FILE_CONTENT_URI,
                Long.toString(mId)));

        if (mStatus == 1
                || mStatus == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Registers an update with the change logger, passing updateBody as isRemainderUpdated. Code 3
     * is handled as a collision: the update time is bumped until the recomputed key is unused, the
     * header is rebuilt and the call is repeated. A RemoteException gives -9. After success with a
     * body update, the sync time and size are recorded, so bodyUpdated() then reports no change.
     */
    int updatePFSRecord(ContentValues cv, boolean updateBody) {
        int ret;
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isRemainderUpdated", updateBody);
            IChangeLogger changeLogger = SyncManager.getChangeLogger();
            do {
                ret = changeLogger.registerUpdateRecord(Uri.withAppendedPath(
                        FileColumns.FILE_CONTENT_URI,
                        Long.toString(mId)), cv, bundle);
                // Handles collision detected
                if (ret == 3) {

                    boolean isExist = false;
                    do {
                        // Run another roop to create uniquekey
                        setUpdateTime(getUpdateTime() + 1);
                        // Example: update time 1000 collides, so 1001 is tried, then 1002, until
                        // isUniqueKeyExists() finds no row with the new key.
                        setUniqueKey(createUniqueKey());
                        isExist = isUniqueKeyExists();
                    } while (isExist);

                    cv = new ContentValues();
                    ret = createRecordHeaderForUpdate(cv);
                    // A header error such as -51 ends the retries, and that code is returned.
                    if (ret != 0) {
                        break;
                    }
                }
            } while (ret == 3);

            Log.d(TAG, "updatePFSRecord: ret is " + ret
                    + "updateBody: " + updateBody);
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = -9;
        }

        if (ret == 0) {
            // Just update timestamp to avoid being continously false.
            if (updateBody) {
                followBodyUpdates();
            }
        } else {
            Log.e(TAG, "PFS registerUpdateRecord fail. code = " + ret);
        }
        return ret;
    }

    /**
     * Builds an update or insert header depending on isInsertedToPfs(), then sends it as an
     * update. Whether the body changed is measured before the header is built.
     */
    int updatePFSRecord() {

        boolean isRemainderUpdated = bodyUpdated();
        ContentValues cv = new ContentValues();
        int ret = 0;
        if (isInsertedToPfs()) {
            ret = createRecordHeaderForUpdate(cv);
        } else {
            ret = createRecordHeaderForInsert(cv);
        }
        if (ret != 0) {
            return ret;
        }

        return updatePFSRecord(cv, isRemainderUpdated);
    }

    /**
     * Registers a first insert with the change logger and always flags the body as changed. On
     * code 3, the update time is bumped until the key is unused, the header is rebuilt and the
     * insert is retried, repeating while the result is 3. On 0, the sync time and size are
     * recorded; 4 is logged as a collision and other codes as failures. A RemoteException gives
     * -9.
     */
    int insertPFSRecord() {
        Uri uri = ContentUris.withAppendedId(
                FileColumns.FILE_CONTENT_URI, getId());
        ContentValues header = new ContentValues();
        int ret = createRecordHeaderForInsert(header);
        if (ret != 0) {
            return ret;
        }

        Log.v(TAG, "Before insert CV:" + header);
        IChangeLogger changeLogger = SyncManager.getChangeLogger();
        Bundle map = new Bundle();
        map.putBoolean("isRemainderUpdated", true);
        try {
            ret = changeLogger.registerInsertRecord(uri, header, map);
            // Handle collision detected
            if (ret == 3) {
                boolean isExist = true;
                do {
                    // Run another roop to create uniquekey
                    setUpdateTime(getUpdateTime() + 1);
                    // The key must be updated before isUniqueKeyExists() reads mUniqueKey.
                    setUniqueKey(createUniqueKey());
                    isExist = isUniqueKeyExists();

                    if (!isExist) {
                        // Apply UniqueKey to CV.
                        header = new ContentValues();
                        // If the rebuilt header fails with a non-zero code, the loop stops and
                        // that code is returned.
                        ret = createRecordHeaderForInsert(header);
                        if (ret != 0) {
                            break;
                        }
                        ret = changeLogger.registerInsertRecord(uri, header, map);
                    }
                } while (isExist || ret == 3);
            }
            switch (ret) {
                case 0:
                    followBodyUpdates();
                    break;
                case 4:
                    Log.w(TAG, "PFS insertion has failed by detect collision");
                    break;
                default:
                    Log.e(TAG, "PFS insertion has failed code: " + ret);
                    break;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            ret = -9;
        }
        return ret;
    }

    /**
     * Update DB when body related data updated. This does not handle data like
     * tySe of Uniquekey.
     */
    private void followBodyUpdates() {
        // Records the file's current modification time and length as the last-synced values that
        // bodyUpdated() compares against. Skipped when there is no regular file at the path;
        // throws without a context.
        String path = getLocalPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        if (!f.isFile()) {
            return;
        }
        long time = f.lastModified();
        mSize = f.length();
        ContentValues cv = new ContentValues();
        cv.put("filetimestamp_last_synced", time);
        cv.put("Size", mSize);

        Context ctx = KiiClient.getContext();
        if (null == ctx) {
            throw new RuntimeException("KiiClient has not initialized");
        }

        ctx.getContentResolver().update(FileColumns.FILE_CONTENT_URI,
                cv,
                "_id" + "=?",
                new String[] { Long.toString(mId) });
    }

    /**
     * Registers a delete for this URI without force. Any exception, RemoteException included,
     * leaves the result at -1.
     */
    int deletePFSRecord() {
        int ret = -1;
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("force", false);
            IChangeLogger changeLogger = SyncManager.getChangeLogger();
            ret = changeLogger.registerDeleteRecord(getUri(), bundle);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Tests whether the local file exists; the path, reloaded first when dirty, is stored back
     * into mLocalPath.
     */
    boolean localRecordExists() {
        mLocalPath = getLocalPath();
        if (!TextUtils.isEmpty(mLocalPath)) {
            File file = new File(mLocalPath);
            return file.exists();
        } else {
            return false;
        }
    }

    /**
     * Returns the pending value from setAppData(), else the cached value, else the stored
     * X_App_Data column.
     */
    public String getAppData() {
        if (null != mAppDataUpdated) {
            return mAppDataUpdated;
        }
        if (mDirty) {
            refreshProperties();
        }
        return ((null == mAppData) ? getAppDataOnDB() : mAppData);
    }

    String getAppDataOnDB() {
        return getById("X_App_Data");
    }

    private String getKiiType() {
        return mKiiType;
    }

    public String getResourceUrl() {
        return mResourceUrl;
    }

    void setResourceUrl(String resUrl) {
        mResourceUrl = resUrl;
    }

    void setUniqueKey(String key) {
        mUniqueKey = key;
    }

    void setUpdateTime(long time) {
        mUpdateTime = time;
    }

    void setSize(long size) {
        mSize = size;
    }

    public void setAppData(String appData) {
        mAppData = appData;
        mAppDataUpdated = appData;
    }

    /**
     * Download URL for the server copy, or null before the record has a guid. getGuid() refreshes
     * mGuid first.
     */
    public String getRemotePath() {
        if (getGuid() == null) {
            return null;
        }

        return SyncPref.getDownloadHttpGetUrl(mGuid);
    }

    /**
     * A path whose file does not exist clears body2 instead of being stored; null also clears it.
     */
    public void setBody2(String filename) {
        if (filename != null) {
            File file = new File(filename);
            if (!file.exists()) {
                mBody2Path = null;
                return;
            }
        }
        mBody2Path = filename;
    }

    /**
     * Returns the body2 path only while its file still exists. A vanished file is logged and null
     * is returned, though the field keeps the path.
     */
    String getBody2() {
        String filename = mBody2Path;
        if (filename != null) {
            File file = new File(filename);
            if (file.exists()) {
                return filename;
            } else {
                Log.e(TAG, "Body2(" + filename + ") not found");
            }
        }
        return null;
    }

    /**
     * Returns the pending value from setCategory(), else the cached value, else the stored
     * SeemsLike column.
     */
    public String getCategory() {
        if (null != mCategoryUpdated) {
            return mCategoryUpdated;
        }
        if (mDirty) {
            refreshProperties();
        }
        return ((null == mCategory) ? getCategoryOnDB() : mCategory);
    }

    String getCategoryOnDB() {
        return getById("SeemsLike");
    }

    public void setCategory(String mCategory) {
        this.mCategory = mCategory;
        mCategoryUpdated = mCategory;
    }

    /**
     * Registers a delete and maps the result. 0 stores STATUS_DELETE_REQUEST and returns 0. 4
     * stores STATUS_COLLISION and returns -104. 5 returns 1 when the record is unsaved, no longer
     * owns its key, or is already marked for deletion; otherwise it falls through to storing
     * STATUS_DELETE_REQUEST. Any other code returns -101.
     */
    int markAsDelete() {
        int ret = deletePFSRecord();
        int convertedStatus = STATUS_UNKNOWN;
        switch (ret) {
            case 0:
                // Normal
                break;
            case 4:
                // Set status to be Collision.
                convertedStatus = STATUS_COLLISION;
                updateStatusOnDB(convertedStatus);
                return -104;
            case 5:
                // This file is already deleted by writelogger.
                if (0 < getId()) {
                    // isExistInDB() matches by unique key, so a row that still exists but holds a
                    // different key counts as gone.
                    if (!isExistInDB()) {
                        // Already deleted its record on the DB.
                        return 1;
                    }
                    int status = getStatus();
                    Log.v(TAG, "status: " + status);
                    if (status == STATUS_DELETE_REQUEST_INCLUDEBODY
                            || status == STATUS_DELETE_REQUEST) {
                        // Already wrote the delete request to the DB.
                        return 1;
                    }
                } else {
                    Log.v(TAG, "getId(): " + getId());
                    // Record might be already deleted and got sync'ed.
                    // Do delete the local record.
                    return 1;
                }
                break;
            default:
                Log.e(TAG, "fail to register delete. code = " + ret);
                return -101;
        }
        convertedStatus = STATUS_DELETE_REQUEST;
        updateStatusOnDB(convertedStatus);
        return 0;
    }

    /**
     * True only when the first row holding mUniqueKey has this object's id; another row with the
     * key, or no row at all, gives false.
     */
    boolean isExistInDB() {
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }

        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    FileColumns.FILE_CONTENT_URI,
                    new String[] { "_id" },
                    "UniqueKey" + "=?",
                    new String[] { mUniqueKey },
                    null);

            if (null != c) {
                if (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex("_id"));
                    long selfId = getId();
                    Log.v(TAG, "id: " + id + " selfId: " + selfId);
                    if (id == selfId) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Writes the status to this record's row, then caches it. The id appears both in the URI and
     * in the selection.
     */
    void updateStatusOnDB(int status) {

        ContentValues cv = new ContentValues();
        cv.put("status", status);
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        context.getContentResolver().update(
                getUri(),
                cv,
                "_id" + "=?",
                new String[] { Long.toString(mId) });
        mStatus = status;
    }

    /**
     * Stores the tmp path in the row only; mTmpPath is left unchanged.
     */
    void updateTmpPathOnDB(String path) {
        ContentValues cv = new ContentValues();
        cv.put("TmpFilePath", path);
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        context.getContentResolver().update(
                getUri(),
                cv,
                "_id" + "=?",
                new String[] { Long.toString(mId) });
    }

    /**
     * For an unsaved record, returns the field as it is. For a saved record, the stored
     * TmpFilePath is read and, when empty, clears the field. A non-empty stored value is not
     * copied in, so the field's own value is returned.
     */
    public String getTmpPath() {
        if (0 >= getId()) {
            return mTmpPath;
        }

        String tmpPath = null;
        Context context = KiiClient.getContext();
        if (null == context) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    FileColumns.FILE_CONTENT_URI,
                    new String[] { "TmpFilePath" },
                    "_id" + "=?",
                    new String[] { Long.toString(getId()) },
                    null);
            if (null != c && c.moveToFirst()) {
                tmpPath = c.getString(c.getColumnIndexOrThrow("TmpFilePath"));
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }

        Log.v(TAG, "DB Tmp Path:" + tmpPath);
        if (TextUtils.isEmpty(tmpPath)) {
            mTmpPath = null;
        }
        return mTmpPath;
    }

    void setTmpPath(String tmpPath) {
        mTmpPath = tmpPath;
    }

    /**
     * Copies the body to tmpPath for a trashed record that has not reached the server, records the
     * resulting path, saves the row and registers it with the change logger. Returns -54 for an
     * empty source or target path, the copy's own code when copying fails, and -8 when saving or
     * registration fails. A record that is not trashed, or is already uploaded, throws.
     */
    public int copyToTmp(String tmpPath) {
        if(TextUtils.isEmpty(mLocalPath) ||
                TextUtils.isEmpty(tmpPath)) {
            return -54;
        }
        boolean isUploaded = hasServerRecord();
        if(!isTrashed()) {
            throw new UnsupportedOperationException(
                    "KiiFile which category is not 'trash' is"
                    + " unsupported for copyToTmp");
        }
        if(isUploaded) {
            throw new UnsupportedOperationException(
                    "KiiFile that is already uploaded is not"
                    + " supported for copyToTmp");
        }
        int ret = 0;
        StringBuilder sb = new StringBuilder();
        ret = KiiFileUtil.copyFile(mLocalPath, tmpPath, sb);
        if (ret == 0) {
            // The path that copyFile() writes into the builder becomes mTmpPath, and saveToDb()
            // then stores it as TmpFilePath.
            mTmpPath = sb.toString();
            ret = saveToDb();
            if (ret != 0) {
                return -8;
            }
            ret = (isInsertedToPfs()) ? updatePFSRecord() :
                    insertPFSRecord();
            if (ret != 0) {
                return -8;
            }
        }
        return ret;
    }

    public String getVirtualRoot() {
        return mVirtualRoot;
    }

    boolean isTrashed() {
        return "trash".equalsIgnoreCase(mCategory);
    }

    public String getVirtualPath() {
        return mVirtualPath;
    }

    void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    boolean getDirty() {
        return mDirty;
    }

    /**
     * Marks the object as no longer backed by a row. An mId of -1 makes many database helpers skip
     * their queries, and the dirty flag stays set because refreshProperties() does nothing without
     * an id.
     */
    void setDeleted() {
        mId = -1;
        mDirty = true;
    }
}
