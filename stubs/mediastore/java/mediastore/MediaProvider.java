package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import java.io.File;

/**
 * Stand-in for Android's media provider (authority "media"), which is part of the device and is
 * absent under Robolectric: the external images and videos tables, with the columns the client
 * reads, kept in an in-memory SQLite database. Rows come from insert, as the media scanner would
 * add a file: the name, title, folder (bucket) and times are taken from the file when not given.
 * Queries and deletes work on a table (external/images/media, external/video/media) or one row of it.
 */
public class MediaProvider extends ContentProvider {

    private static final String[] TABLES = {"images", "video"};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            URIS.addURI(MediaStore.AUTHORITY, "external/" + TABLES[i] + "/media", 2 * i);
            URIS.addURI(MediaStore.AUTHORITY, "external/" + TABLES[i] + "/media/#", 2 * i + 1);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Rows live in an in-memory database and are gone whenever the provider is created again,
        // unlike Android's media provider, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (" + Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Images.Media.DATA + " TEXT, " + Images.Media.DISPLAY_NAME + " TEXT, "
                    + Images.Media.TITLE + " TEXT, " + Images.Media.MIME_TYPE + " TEXT, "
                    + Images.Media.DESCRIPTION + " TEXT, " + Images.Media.BUCKET_ID + " TEXT, "
                    + Images.Media.BUCKET_DISPLAY_NAME + " TEXT, " + Images.Media.DATE_ADDED + " INTEGER, "
                    + Images.Media.DATE_MODIFIED + " INTEGER, " + Images.Media.DATE_TAKEN + " INTEGER, "
                    + Images.Media.IS_PRIVATE + " INTEGER, " + Images.Media.LATITUDE + " REAL, "
                    + Images.Media.LONGITUDE + " REAL, " + Images.Media.MINI_THUMB_MAGIC + " INTEGER)");
        }
        return true;
    }

    /** The table the URI names, or null; with a row's id appended to where and args when it names one. */
    private static String table(Uri uri, String[] where, String[][] args) {
        int match = URIS.match(uri);
        if (match < 0) {
            return null;
        }
        if (match % 2 == 1) {
            where[0] = (where[0] == null ? "" : "(" + where[0] + ") AND ") + Images.Media._ID + "=?";
            String[] given = args[0] == null ? new String[0] : args[0];
            String[] all = new String[given.length + 1];
            System.arraycopy(given, 0, all, 0, given.length);
            all[given.length] = uri.getLastPathSegment();
            args[0] = all;
        }
        return TABLES[match / 2];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] where = {selection};
        String[][] args = {selectionArgs};
        String table = table(uri, where, args);
        if (table == null) {
            return null;
        }
        Cursor cursor = db.query(table, projection, where[0], args[0], null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri, new String[1], new String[1][]);
        if (table == null || URIS.match(uri) % 2 == 1 || !values.containsKey(Images.Media.DATA)) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        File file = new File(values.getAsString(Images.Media.DATA));
        String name = file.getName();
        File folder = file.getParentFile();
        putIfAbsent(row, Images.Media.DISPLAY_NAME, name);
        putIfAbsent(row, Images.Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        putIfAbsent(row, Images.Media.BUCKET_DISPLAY_NAME, folder == null ? "" : folder.getName());
        putIfAbsent(row, Images.Media.BUCKET_ID,
                String.valueOf(folder == null ? 0 : folder.getAbsolutePath().toLowerCase().hashCode()));
        if (!row.containsKey(Images.Media.DATE_ADDED)) {
            row.put(Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        if (!row.containsKey(Images.Media.DATE_MODIFIED)) {
            row.put(Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        }
        long id = db.insert(table, null, row);
        if (id < 0) {
            return null;
        }
        Uri added = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(added, null);
        return added;
    }

    private static void putIfAbsent(ContentValues row, String column, String value) {
        if (!row.containsKey(column)) {
            row.put(column, value);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = {selection};
        String[][] args = {selectionArgs};
        String table = table(uri, where, args);
        if (table == null) {
            return 0;
        }
        int count = db.delete(table, where[0], args[0]);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating rows always throws in this stub, whereas Android's media provider accepts
        // updates to media rows.
        throw new UnsupportedOperationException("the client does not update media rows");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI here, while Android's media provider returns a type
        // for its media tables and rows.
        return null;
    }
}
