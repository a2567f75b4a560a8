/*
 * Runs an SQLite-backed content provider over the files, people, shareto_kii, accounts, progress,
 * share_recipients and share_files tables, under an authority that initUris must set before any
 * call, because the URI matcher is built there. File deletes and updates keep InstanceManager in
 * step through setDeleted and setDirty, and post numbered messages to KiiClient's database
 * callback handler. A synced record reaches the files table in stages: an insert, a header update
 * carrying "_data_type", and a body update carrying "_recordFilepath". openFile may block on
 * mWaitList until saveBody hands over the stored body path through mBodyFilenames. Transactions
 * are driven by inserting begin and end URIs, and broadcasts are debounced through the static
 * mHandler.
 */
package com.brivelor.sync.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.IdentityManager;
import com.brivelor.sync.InstanceManager;
import com.brivelor.sync.KiiClient;
import com.brivelor.sync.KiiUser;
import com.brivelor.sync.ShareManager;
import com.brivelor.sync.SyncManager;
import com.brivelor.sync.SyncPref;
import com.brivelor.sync.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * provider of filesystem and people info db.
 * 
 */
public class GenericSyncProvider extends ContentProvider {

    /**
     * These three stay null until initUris runs, and matchUris reads AUTHORITY at the moment it is
     * called.
     */
    public static String AUTHORITY = null;
    public static Uri CONTENT_URI = null;
    public static Uri PURGE_DIRTY_CONTENT_URI = null;
    public static final String BASE_AUTHORITY = "com.brivelor.sync.generic";

    public static final String TAG = "GenericSyncContentProvider";

    // Switch intent key of unique conflict insert
    public static final String INSERT_DUPLICATE_ERROR_KEY = "errorcode";
    // Error code
    public static final int DUPLICATE_RECORD_ERROR_CODE = -1001;

    /**
     * Match codes that delete, insert, query and update switch on; matchUris maps each registered
     * path pattern to one of them.
     */
    private static final int FILES = 0;

    private static final int FILE = 1;

    private static final int SHARE_PEOPLE = 2;

    private static final int LOCAL_DELETE_FILE = 3;
    
    private static final int PURGE_DIRTY = 5;
    private static final int LOCAL_DELETE_FILES = 6;

    private static final int TRANSACTION = 7;
    
    private static final int PROGRESS = 8;

    private static final int SETTING = 100;

    private static final int PEOPLE = 200;

    private static final int SHARETO_KII_PEOPLE = 300;

    private static final int RECIPIENTS = 400;
    
    private static final int ACCOUNTS = 500;
    private static final int SHARE_FILES = 600;
    /**
     * Built only by matchUris, so every provider method that calls match would dereference null if
     * initUris had not run first.
     */
    private static UriMatcher URI_MATCHER;


    /**
     * Set in onCreate and read by the static broadcast helpers notifyNewPicture and notifyRefresh,
     * so those helpers can only send once the provider has been created.
     */
    private static Context mContext = null;

    /**
     * Ids of files whose openFile call is polling for a body download; every access synchronizes
     * on this list, and removing an id (saveBody or clearLock) is what lets the waiting openFile
     * return.
     */
    public static ArrayList<Integer> mWaitList = new ArrayList<Integer>();

    /**
     * Hand-off from saveBody to a waiting openFile, guarded by the mWaitList monitor: saveBody
     * puts an entry only for ids that were on the wait list, with a null value when the copy
     * failed, and openFile removes the entry it reads.
     */
    private static final Map<Integer, String> mBodyFilenames = new HashMap<Integer, String>();

    protected DatabaseHelper mHelper = null;
    
    /**
     * Message codes for mHandler: the NEW_* codes re-arm a delayed message after DELAY_TIME
     * milliseconds, and the other two send the actual broadcasts.
     */
    public static final int MESSAGE_NEW_FILE = 0;
    public static final int MESSAGE_SHOW_NOTIFICATION = 1;
    public static final int MESSAGE_NEW_REFRESH = 2;
    public static final int MESSAGE_NOTIFY_REFRESH = 3;
    public static final int DELAY_TIME = 3000;

    private static void matchUris() {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "files", FILES);
        URI_MATCHER.addURI(AUTHORITY, "files/#", FILE);
        URI_MATCHER.addURI(AUTHORITY, "local_file", LOCAL_DELETE_FILES);
        URI_MATCHER.addURI(AUTHORITY, "local_file/#", LOCAL_DELETE_FILE);
        URI_MATCHER.addURI(AUTHORITY, "purge_dirty", PURGE_DIRTY);
        URI_MATCHER.addURI(AUTHORITY, "setting", SETTING);
        URI_MATCHER.addURI(AUTHORITY, "shareto", SHARETO_KII_PEOPLE);
        URI_MATCHER.addURI(AUTHORITY, "people", PEOPLE);
        URI_MATCHER.addURI(AUTHORITY, "recipients", RECIPIENTS);
        URI_MATCHER.addURI(AUTHORITY, "accounts", ACCOUNTS);
        URI_MATCHER.addURI(AUTHORITY, "share_files", SHARE_FILES);
        URI_MATCHER.addURI(AUTHORITY, "transaction", TRANSACTION);
        URI_MATCHER.addURI(AUTHORITY, "progress", PROGRESS);
    }

    public static void initUris(String authority) {
        AUTHORITY = authority;
        CONTENT_URI = Uri.parse("content://" + AUTHORITY);
		PURGE_DIRTY_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "purge_dirty");

        matchUris();
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate provider======================");
        mHelper = new DatabaseHelper(getContext());
        // Opening a writable database here makes the helper create or upgrade the schema at
        // provider start rather than on the first request.
        mHelper.getWritableDatabase();
        mContext = getContext();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a null MIME type.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int i = URI_MATCHER.match(uri);
        Log.d(TAG, "delete match result: " + i);
        // ret starts at 1, so PURGE_DIRTY and unmatched URIs report 1 without counting rows.
        int ret = 1;
        SQLiteDatabase db = null;

        switch (i) {
        // Each file branch posts message 1003 with the request URI, whatever number of rows went
        // away; only PROGRESS also notifies content observers, and the other tables notify nobody.
        case FILES:
        case LOCAL_DELETE_FILES:
            ret = clientDeleteFiles(selection, selectionArgs);
            sendNotification(1003, uri, -1);
            break;            
        case FILE:
            ret = serverDeleteFile(uri, selection, selectionArgs);
            sendNotification(1003, uri, -1);
            break;
        case LOCAL_DELETE_FILE:
            ret = clientDeleteFile(ContentUris.parseId(uri), selection, selectionArgs);
            sendNotification(1003, uri, -1);
            break;
        case PROGRESS:
            db = mHelper.getWritableDatabase();
            ret = db.delete("progress", selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        case PURGE_DIRTY:
        	purgeDirty();
        	break;
        case PEOPLE:
            db = mHelper.getWritableDatabase();
            ret = db.delete("people", selection, selectionArgs);
            break;
        case SHARETO_KII_PEOPLE:
            db = mHelper.getWritableDatabase();
            ret = db.delete("shareto_kii", selection, selectionArgs);
            break;
        case ACCOUNTS:
            db = mHelper.getWritableDatabase();
            ret = db.delete("accounts", selection, selectionArgs);
            break;
        default:
        }
        return ret;
    }
    
    /**
     * Removes every files row with status 9, the value serverDeleteFile writes. It then drops
     * people rows that nothing refers to any more, and broadcasts a refresh at once rather than
     * through the debounced handler.
     */
    private void purgeDirty() {
        String selection = "status=?";
        String[] selectionArgs = new String[] {
            Integer.toString(9) };
        // The ids must be read before the delete, since afterwards the rows are gone and
        // InstanceManager could not be told which instances to mark.
        List<Long> selectedIds = getSelectedIds(selection, selectionArgs);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int rows = db.delete("files", selection,
                selectionArgs);
        Log.d(TAG, "purge delete file rows: " + rows);
        if (rows > 0) {
            InstanceManager im = InstanceManager.getInstance();
            for (Long id : selectedIds) {
                im.setDeleted(id);
            }
        }
        // Keeps a people row only while its _id appears in shareto_kii.people_id or its kii_id
        // appears as some file's ShareFrom.
        db.execSQL(
            "delete from people where (people._id not in (select people_id from shareto_kii)) and (kii_id not in (select ShareFrom from files))");
        notifyRefresh();
    }
    
    /**
     * Deletes the matching file rows and marks their instances as deleted.
     */
    private int clientDeleteFiles(String selection, String[] selectionArgs) {
    	// A null selection deletes every files row, and the whole InstanceManager is then marked
    	// with setAllDeleted, so ids are only gathered when there is a selection to narrow them.
    	List<Long> selectedIds = null;
    	if( selection != null ) {
    		selectedIds = getSelectedIds(selection, selectionArgs);
    	}
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int rows = db.delete("files", selection, selectionArgs);
        if(rows > 0){
            InstanceManager im = InstanceManager.getInstance();
            if( selection == null ) {
                im.setAllDeleted();
            } else{
                for( Long id : selectedIds ) {
					im.setDeleted(id);
                }
            }
        }
        return rows;        
    }
    
    /**
     * Returns the _id values matching the selection in files, skipping any id of zero or less; it
     * returns an empty list when nothing matches.
     */
    private List<Long> getSelectedIds( String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = null;
    	List<Long> idList = new ArrayList<Long>();
    	try {
            c = db.query( "files", 
                new String[]{ "_id" }, selection, selectionArgs, null, null, null );
    		if( c != null && c.moveToFirst() ) {
    			do {
    				long id =c.getLong( c.getColumnIndexOrThrow( "_id" ) );
    				if( id > 0 ) {
    					idList.add( Long.valueOf(id) );
    				}
    			}while(c.moveToNext());
    		}
    	}finally {
    		if( c != null ) {
    			c.close();
    		}
    	}
    	return idList;
    }

    /**
     * The row is chosen by the URI id alone, and the instance is marked deleted only when a row
     * was actually removed.
     */
    private int clientDeleteFile(long id, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int row = db.delete("files", "_id=" + id, null);
        if(row > 0) {
            InstanceManager im = InstanceManager.getInstance();
            im.setDeleted( id );
        }
        return row;
    }
    
    /**
     * Marks a file for later purging instead of deleting it, taking the id from selectionArgs[0]
     * rather than from the URI. It tells the sync observer, removes the thumbnail file, marks the
     * instance dirty and sets status 9, which purgeDirty later removes. It returns 0 for missing
     * args or a non-numeric id.
     */
    private int serverDeleteFile(Uri uri, String selection, String[] selectionArgs) {
        if (selectionArgs != null && selectionArgs.length >= 1) {
            Cursor c = null;
            try {
                // Parsing comes first, so an id such as "abc" throws before any observer call or
                // write and the method returns 0.
                int id = Integer.parseInt(selectionArgs[0]);
                KiiClient.getInstance(getContext()).getSyncObserver()
                    .notifySyncDelete(new Uri[] {
                        Uri.withAppendedPath(
                            DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                            selectionArgs[0]) });
                ContentValues cv = new ContentValues();
                cv.put("status",
                    Integer.valueOf(9));
                SQLiteDatabase db = mHelper.getReadableDatabase();

                c = db.query("files",
                    new String[] { "Thumbnail",
                        "UniqueKey" },
                        "_id=?", new String[] { selectionArgs[0] },
                        null, null, null);
                // The thumbnail removal and setDirty only happen for an existing row; the status
                // update below still runs and then returns 0 rows.
                if (c != null && c.moveToFirst()) {
                    String thumbnail = c.getString(c
                        .getColumnIndexOrThrow("Thumbnail"));
                    if ( !TextUtils.isEmpty(thumbnail)) {
                        FileUtils.deleteThumbnail(getContext(), thumbnail);
                    }
                    if(id > 0){
                        InstanceManager im = InstanceManager.getInstance();
                        im.setDirty(id);
                    }
                }

                final int rows = db.update("files", cv,
                    "_id = " + id, null);
                 Log.d(TAG, "serverDeleteImage with rowID(" + selectionArgs[0]
                                    + ") and status(" + rows + ")");
                return rows;
            } catch (NumberFormatException e) {
                Log.d(TAG, "serverDeleteImage Exception:" + e.getMessage());
                return 0;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return 0;
    }


    /**
     * Insert a value to database. If the "LocalPath" exists in the values, then insert the value as local file 
     * instead of content provided from sync server.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d(TAG, "uri is " + uri + ", values are: " + values);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String tables = null;
        long rowId = -1;
        
        final int i = URI_MATCHER.match(uri);
        Log.d(TAG, "match result: " + i);
        switch (URI_MATCHER.match(uri)) {
        case FILES:
            // A row carrying LocalPath is deduplicated on UniqueKey: if key "k" already belongs to
            // id 7, the result is AUTHORITY/files/7 with no error parameter and nothing is
            // inserted.
            if(values.containsKey("LocalPath") ){
                final long dupId = getIdByUniqueKey(values.getAsString("UniqueKey"));
                if (dupId != -1){
                    Log.v(TAG,"Detect duplication on insert id:"+dupId);
                    return ContentUris.withAppendedId(uri, dupId);
                } else {
                    tables = "files";
                    // db.insert returns -1 on failure, which yields a URI ending in /-1, and
                    // sendNotification then posts message 1001 with the bare URI.
                    rowId = db.insert(tables, null, values);
                    sendNotification(1001,uri,rowId);
                    return ContentUris.withAppendedId(uri, rowId);
                }
            }else{
                return insertDownloadImage(uri, values);
            }
            
        // A caller inserts the begin URI, does its work, then inserts the end URI.
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or other commit
        // value rolls back; Android ties a transaction to the thread that began it, so both
        // inserts must come from one thread.
        case TRANSACTION:
            final String method = uri.getQueryParameter("method");
            Log.v(TAG, "Query param value , Method :" + method);
            db = mHelper.getWritableDatabase();
            if("begin".equalsIgnoreCase(method)) {
                db.beginTransaction();
            }else if("end".equalsIgnoreCase(method)) {
                final String sCommit = uri.getQueryParameter("commit");
                final boolean commit = Boolean.parseBoolean(sCommit);
                try {
                    if(commit) {
                        db.setTransactionSuccessful();
                    }
                }finally {
                    db.endTransaction();
                }
            }
            return uri;
        // These inserts return the new row URI, or one ending in /-1 when the insert fails, and
        // notify nobody.
        case PEOPLE:
            tables = "people";
            rowId = db.insert(tables, null, values);
            return ContentUris.withAppendedId(uri, rowId);
        case SHARETO_KII_PEOPLE:
            tables = "shareto_kii";
            rowId = db.insert(tables, null, values);
            return ContentUris.withAppendedId(uri, rowId);
        case ACCOUNTS:
            tables = "accounts";
            rowId = db.insert(tables, null, values);
            return ContentUris.withAppendedId(uri, rowId);
        case PROGRESS:
            tables = "progress";
            rowId = db.insert(tables, null, values);
            //To Update all the corresponding cursor.
            final Uri insertedUri = ContentUris.withAppendedId(uri, rowId);
            // Observers are notified on the inserted row's URI; those registered for descendants
            // of the progress URI also receive it.
            getContext().getContentResolver().notifyChange( insertedUri, null );
            return insertedUri;
        }
        // Unmatched URIs insert nothing and return null.
        return null;
    }
    
    /**
     * Does nothing while KiiClient.mDBCallBackHandler is null. A rowId of -1 sends the URI
     * unchanged, while uri files with rowId 12 sends files/12.
     */
    private void sendNotification( int what,Uri uri, long rowId ){
        if(KiiClient.mDBCallBackHandler != null){
            Message msg = new Message();
            msg.what = what;
            if (rowId != -1){
                msg.obj = ContentUris.withAppendedId(uri, rowId);
            }else{
                msg.obj = uri;
            }
            KiiClient.mDBCallBackHandler.sendMessage(msg);
        }
        
    }

    /**
     * Handles FILES inserts without LocalPath. It copies the values minus the "_data_type" and
     * "_estimate_size" keys so those are not passed to the insert, and on a UniqueKey clash it
     * returns files/ID?errorcode=-1001 instead of inserting.
     */
    private Uri insertDownloadImage(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues(values);
        cv.remove("_data_type");
        cv.remove("_estimate_size");
        /* check unique_key to prevent duplication */
        if (values.containsKey("UniqueKey")) {
            final String uniqueKey = values
                .getAsString("UniqueKey");
            final long id = getIdByUniqueKey(uniqueKey);
            // Unlike the LocalPath branch, which tests for -1, this check requires a positive id
            // before treating the key as a duplicate.
            if (id > 0) {
                Log.d(TAG, "got same unique key, id is " + id);
                Uri tmp = uri.buildUpon().appendPath(String.valueOf(id))
                    .appendQueryParameter(INSERT_DUPLICATE_ERROR_KEY,
                        String.valueOf(DUPLICATE_RECORD_ERROR_CODE)).build();
                return tmp;
            }
        }

        // No nullColumnHack is passed, so an empty values set gets an UpdateTime column to give
        // the INSERT at least one column.
        if (cv.size() <= 0) {
            cv.put("UpdateTime",
                Long.valueOf(System.currentTimeMillis()));
        }
        final long id = db.insert("files", null, cv);
        Log.d(TAG, "insertImage: id is " + id);
        Uri tmp = ContentUris.withAppendedId(uri, id);
        return tmp;
    }

    /**
     * Returns the _id of the first files row with the given UniqueKey, or -1 when there is none.
     */
    private long getIdByUniqueKey(String uniqueKey) {
        long id = -1;
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("files", new String[] { "_id" }, 
                "UniqueKey=?",
                new String[] { uniqueKey },  null, null, null);
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
        final SQLiteDatabase db = mHelper.getReadableDatabase();
        String tables = null;
        String groupBy = null;
        Uri notifyUri = null;
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
        case FILES:
            tables = "files";
            // Cursors over the whole files table watch FILE_CONTENT_URI, which the plain branch of
            // updateDownloadedFile notifies after each update.
            notifyUri = DatabaseHelper.FileColumns.FILE_CONTENT_URI;
            break;
        case FILE:
            tables = "files";
            // appendWhere is ANDed with the caller's selection, so files/5 with selection "read=0"
            // returns row 5 only if it is unread.
            qb.appendWhere("_id=" + ContentUris.parseId(uri));
            break;
        case SHARE_PEOPLE:
            tables = "people";
            notifyUri = DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI;
            break;
        case PEOPLE:
            tables = "people";
            break;
        case PROGRESS:
            tables = "progress";
            break;
        case SHARETO_KII_PEOPLE:
            tables = "shareto_kii";
            break;
        case RECIPIENTS:
            tables = "share_recipients";
            break;
        case ACCOUNTS:
            tables = "accounts";
            break;
        case SHARE_FILES :
            tables = "share_files";
            break;
        }

        // Unmatched URIs return null rather than a cursor.
        if (TextUtils.isEmpty(tables)) {
            return null;
        }

        qb.setTables(tables);

        final Cursor cursor = qb.query(db, projection, selection, selectionArgs, groupBy, null,
            sortOrder);

        if (notifyUri != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "update, uri is: " + uri + ", values: " + values + ", selection: " + selection);
        String table = null;
        final int i = URI_MATCHER.match(uri);
        Log.d(TAG, "update: i is " + i);
        switch (i) {
        // A single-file update always posts message 1002, while the FILES branch below posts it
        // only when some rows changed; the FILE result can be a negative error code instead of a
        // row count.
        case FILE:
            final int ret = updateDownloadedFile(uri, values, selection, selectionArgs);
            sendNotification(1002, uri, -1);
            return ret;
        case FILES:
            table = "files";
            break;
        case PEOPLE:
        case SHARE_PEOPLE:
            table = "people";
            break;
        case SHARETO_KII_PEOPLE:
            table = "shareto_kii";
            break;
        // Progress updates notify observers on the request URI even when no row changed.
        case PROGRESS:
            table = "progress";
            SQLiteDatabase db = mHelper.getWritableDatabase();
            final int retVal =
                    db.update(table, values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange( uri, null );
            return retVal;
        }

        // Unmatched URIs update nothing and return 0.
        if (table == null) {
            return 0;
        }
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        int rows = db.update(table, values, selection, selectionArgs);
        if( i == FILES && rows > 0 ) {
            sendNotification(1002, uri, -1);
        }
        return rows;

    }

    /**
     * Chooses one of three modes by key: "_recordFilepath" stores a downloaded body, "_data_type"
     * writes a record header, and anything else is a plain update. A UniqueKey held by another row
     * returns -1001 first: with URI files/5, a key owned by id 8 gives -1001, while one owned by 5
     * carries on.
     */
    private int updateDownloadedFile(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final long luid = ContentUris.parseId(uri);
        if (values.containsKey("UniqueKey")) {
            String uniqueKey = values.getAsString("UniqueKey");
            final long id = getIdByUniqueKey(uniqueKey);

            if (id != -1 && id != luid) {
                return DUPLICATE_RECORD_ERROR_CODE;
            }
        }
        int rows = -1;
        // The temp file is deleted even if the copy failed, and LocalPath is then written as null
        // because saveBody returned null.
        if (values.containsKey("_recordFilepath")) {
            Log.d(TAG, "download file body");
            final String filename = saveBody(luid, values.getAsString("_recordFilepath"));
            removeTmpFile(values.getAsString("_recordFilepath"));
            final ContentValues newValues = new ContentValues();
            newValues.put("LocalPath", filename);
            rows =  db.update("files", newValues,
                "_id=" + luid, null);
            if(rows > 0){
                InstanceManager im = InstanceManager.getInstance();
                im.setDirty( luid );
            }
            return rows;
        } else if (values.containsKey("_data_type")) {
            Log.d(TAG, "update record header, values: " + values);
            final ContentValues newValues = new ContentValues();
            putNewStringValues(newValues, "Title",
                values, "Title");
            putNewStringValues(newValues, "ResourceURL",
                values, "ResourceURL");
            putNewStringValues(newValues, "Type",
                values, "Type");
            putNewStringValues(newValues, "MimeType",
                values, "MimeType");
            putNewStringValues(newValues, "Keywords",
                values, "Keywords");
            putNewStringValues(newValues, "Longitude",
                values, "Longitude");
            putNewStringValues(newValues, "Latitude",
                values, "Latitude");
            putNewStringValues(newValues, "Description",
                values, "Description");
            putNewStringValues(newValues, "UniqueKey",
                values, "UniqueKey");
            putNewStringValues(newValues, "X_KiiBox_FingerPrint",
                    values, "X-KiiFile-FingerPrint");
            putNewLongValues(newValues,"Size",
                values, "Size");
            putNewLongValues(newValues,"CreationTime",
                values, "CreationTime");
            putNewLongValues(newValues,"UpdateTime",
                values, "UpdateTime");
            putNewLongValues(newValues,"ShareTimestamp",
                values, "ShareTimestamp");
            putNewStringValues(newValues,"VirtualRoot",
                values, "VirtualRoot");
            putNewStringValues(newValues,"VirtualPath",
                values, "VirtualPath");
            
            // With no thumbnail bytes saveThumbnail returns null, and the existing Thumbnail
            // column is left unchanged.
            String thumbnailFileName = saveThumbnail(luid, values.getAsByteArray("Thumbnail"));
			if ( !TextUtils.isEmpty(thumbnailFileName)) {
				newValues.put("Thumbnail", thumbnailFileName);
            }
            String bucket = values.getAsString("X-KiiFile-Album");
            // For {"bucket_id":"a"} bucket_id is put, then the missing bucket_name throws, which
            // is only logged, so a partial album value can still be written.
            if (!TextUtils.isEmpty(bucket)) {
                try {
                    final JSONObject jsonObj = new JSONObject(bucket);
                    newValues.put("bucket_id",
                        jsonObj.getString("bucket_id"));
                    newValues.put("bucket_name",
                        jsonObj.getString("bucket_name"));
                } catch (JSONException e) {
                    Log.w(TAG, bucket, e);
                }
            }
            
            // The guid comes from SyncManager for this URI id and is written to the row and used
            // as the key for share history.
            final String guid = SyncManager.getGuid(luid); 
            newValues.put("guid",guid);
            
            String shareFrom = values.getAsString("ShareFrom");
            
            String read = "0";
            
            // A ShareFrom other than empty or "0" marks a file shared in: it is unread and gets a
            // share history entry timed by ShareTimestamp, or now when that is absent; any other
            // file is stored with ShareFrom "0" and read "1".
            if (!TextUtils.isEmpty(shareFrom) && !shareFrom.contentEquals("0")) {
                newValues.put("ShareFrom", shareFrom);
                read = "0";
                final Long shareTimeValue = values.getAsLong("ShareTimestamp");
                final long shareTime = shareTimeValue != null ? shareTimeValue.longValue()
                    : System.currentTimeMillis();
                processShareFrom(db,shareFrom,guid,shareTime);
            } else {
                newValues.put("ShareFrom","0");
                read ="1";
            }
            
            // An explicit "X-KiiFile-Read" overrides both defaults above.
            if (values.containsKey("X-KiiFile-Read")){
                read = values.getAsString("X-KiiFile-Read");                
            }
            
            if ("0".equals(read)){
                // Each unread file re-arms the delayed notification, so ten unread files arriving
                // within three seconds lead to a single broadcast three seconds after the last
                // one.
                mHandler.sendEmptyMessage(MESSAGE_NEW_FILE);
            }
            
            newValues.put("read",read);                
            // ShareTo is stored as received and also parsed so that each recipient gets a people
            // row and share history.
            putNewStringValues(newValues, "ShareTo",
                    values, "ShareTo");
            String shareTo = values.getAsString("ShareTo");
            processShareToInfo(db,shareTo,guid);
 	
            // A header write always sets status 3 and stamps LocalUpdateTime with the current
            // time.
            newValues.put("status",
                Integer.valueOf(3));
            newValues.put("LocalUpdateTime",
                Long.valueOf(System.currentTimeMillis()));
            
            if (values.containsKey("X-APP-Data")){
                String appData = values.getAsString("X-APP-Data");
                newValues.put("X_App_Data",appData);                
            }
            
            if (values.containsKey("SeemsLike")){
                String category = values.getAsString("SeemsLike");
                newValues.put("SeemsLike",category);                
            }
            
            
            // isUpdte ends up true only when no files row carried this guid before the write; that
            // case is reported as a sync insert, and a guid already present is reported as an
            // update with that row's instance marked dirty.
            boolean isUpdte = false;
            long id = -1;
            final Cursor c = db.query("files", 
                new String[] {  "_id" },
                "guid=?",
                new String[] { guid },
                null, null, null);
            try{
                if( c != null && c.getCount()>0){
                    if( c != null && c.moveToFirst() ) {
                        id = c.getLong( c.getColumnIndexOrThrow( "_id" ) );
                    }
                } else {
                    isUpdte = true;
                }
            } finally { 
                if (c != null) {
                    c.close();
                }
            }
            // The row written is the one the caller's selection picks, not necessarily the URI id;
            // observers and InstanceManager are told only when at least one row changed.
            rows = db.update("files", newValues, selection, selectionArgs);
            if( rows > 0 ) {
                KiiClient kiiClient = KiiClient.getInstance(getContext());
                if( kiiClient != null ) {
                    if( !isUpdte ) {
                        kiiClient.getSyncObserver().notifySyncUpdate(new Uri[] { uri });
                        if(id > 0) {
                            InstanceManager im = InstanceManager.getInstance();
                            im.setDirty( id );
                        }
                    } else {
                        kiiClient.getSyncObserver().notifySyncInsert(new Uri[] { uri });
                    }
                }
            }
        } else {
            // Plain updates notify both file URIs even when no row changed, which refreshes
            // cursors opened by query on FILES.
            rows =  db.update("files", values, selection, selectionArgs);
            Log.d(TAG, "before notifyChange");
            getContext().getContentResolver().notifyChange(DatabaseHelper.FileColumns.CONTENT_URI,
                null);
            getContext().getContentResolver().notifyChange(
                DatabaseHelper.FileColumns.FILE_CONTENT_URI, null);
            Log.d(TAG, "after notifyChange");
        }
        return rows;
    }

    /**
     * Both helpers broadcast through the static mContext, so they must only run after onCreate has
     * set it.
     */
    private static void notifyNewPicture() {
        final Intent intent = new Intent();
        intent.setAction("com.brivelor.android.sync.NEW_SHARE_PICTURE");
        mContext.sendBroadcast(intent);
    }
    
    private static void notifyRefresh() {
        final Intent intent = new Intent();
        intent.setAction("com.kiibox.action.SYNC_DATA_REFRESH_ALL");
        mContext.sendBroadcast(intent);
    }

    /**
     * Resolves the sender with account type "KII_ID" and records incoming history (last argument
     * false), whereas share-to recipients are recorded with true; the user passed on may be null
     * if the lookup found nobody.
     */
    private void processShareFrom(SQLiteDatabase db, String shareFrom, String guid, long shareTime) {
        if (TextUtils.isEmpty(shareFrom)) {
            return;
        }
        KiiUser user = updatePeople(db, shareFrom, "KII_ID");
        ShareManager.saveShareHistory(guid,user,shareTime,false);
    }

    /**
     * Copies a value only when its key is present; a present key with a null value writes null to
     * the column.
     */
    private void putNewStringValues(ContentValues newValues, String tableField,
        ContentValues values, String recField) {
        if (values.containsKey(recField)) {
            newValues.put(tableField, values.getAsString(recField));
        }
    }
    
    /**
     * Same rule as putNewStringValues, converting the value with getAsLong.
     */
    private void putNewLongValues(ContentValues newValues, String tableField,
       ContentValues values, String recField) {
        if (values.containsKey(recField)) {
            newValues.put(tableField, values.getAsLong(recField));
        }
    }

    /* 
     * Looks the user up in the people table; if not there, fetches it from the
     * identity service and saves it to the db.
     */
    private KiiUser updatePeople(SQLiteDatabase db, String address, String type ) {
    	// On a local hit it asks KiiUser.updateUser with column 1 of KiiUser.PROJECTION and falls
    	// back to a user built from the cursor. On a miss it queries IdentityManager with the
    	// stored account credentials and saves the first user returned; it returns null when
    	// neither source yields one.
    	Cursor cursor = null;
    	try {
            final String where = "kii_id=? and account_type=?";
            cursor = db.query("people",
                KiiUser.PROJECTION, where, new String[] { address, type }, null, null, null);
            if(cursor != null && cursor.moveToNext()){
                String kiiId = cursor.getString(1);
                KiiUser user = KiiUser.updateUser(kiiId, false);
                if( user == null ) {
                    user = KiiUser.createFromCursor(cursor);
                } 
                return user;
            }else{
            	List<String> accounts = new ArrayList<String>();
                accounts.add(address);
            	List<KiiUser> users = IdentityManager.getKiiUsers(accounts, type, SyncPref.getKiiId(), SyncPref.getPassword() );
            	if( users != null && users.size() > 0 ) {
            		KiiUser user = users.get(0);
            		user.saveToDb();
                    return user;
            	}
            }
    	}finally{
    		if(cursor != null){
    			cursor.close();
    		}
    	}
    	return null;
    }
    
    /**
     * Expects a JSON array of objects with "type", "address" and an optional "shareTime",
     * defaulting to now. Unparsable text records nothing; in
     * [{"type":"t","address":"a"},{"address":"b"}] the second element lacks a type, so it is
     * logged and skipped while the first is still recorded.
     */
    private void processShareToInfo(SQLiteDatabase db, String shareTo, String guid) {
        Log.d(TAG, "processShareInfo: " + shareTo);
        if (TextUtils.isEmpty(shareTo)) {
            return;
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(shareTo);
        } catch (JSONException e) {
        	Log.e(TAG,"",e);
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                final JSONObject jsonObj = jsonArray.getJSONObject(i);
                final String type = jsonObj.getString("type");
                final String address = jsonObj.getString("address");
                long shareTime = 0;
                if (jsonObj.has("shareTime")) {
                    shareTime = jsonObj.getLong("shareTime");
                } else {
                    shareTime = System.currentTimeMillis();
                }

                KiiUser user = updatePeople(db,address,type);
                ShareManager.saveShareHistory(guid,user,shareTime,true);
            } catch (JSONException e) {
            	Log.e(TAG,"",e);
            }

             
        }
    }

    /**
     * A failed delete is only logged and does not affect the update's result.
     */
    private void removeTmpFile(String fileName) {
        File f = new File(fileName);
        boolean suc = f.delete();
        if (!suc) {
            Log.i(TAG, "Failed to delete file: " + f);
        }
    }

    /**
     * Copies the downloaded body to "<id>.jpg" in the external pictures directory, creating
     * ".nomedia" when it creates that directory. In every outcome it releases an openFile waiting
     * on this id, and it returns the new absolute path, or null when the copy failed.
     */
    private String saveBody(long id, String fileName) {
        final File dir = FileUtils.getExternalFilesDir("pictures", getContext());
        if (!dir.exists()) {
            boolean suc = dir.mkdirs();
            if (!suc) {
                Log.i(TAG, "Failed to create directory: " + dir);
            }
            File nomeida = new File(dir, ".nomedia");
            try {
                nomeida.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final String newName = id + ".jpg";
        final File new_file = new File(dir, newName);
        FileOutputStream out = null;
        FileInputStream in = null;
        boolean saved = false;
        try {
            in = new FileInputStream(fileName);
            out = new FileOutputStream(new_file);
            byte[] buf = new byte[8192];
            do {
                final int bytes = in.read(buf);
                // read returns -1 at end of stream, and a zero-byte read also ends the copy.
                if (bytes > 0) {
                    out.write(buf, 0, bytes);
                } else {
                    break;
                }
            } while (true);
            in.close();
            out.close();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeSilently(in);
            FileUtils.closeSilently(out);
            // The id is cast to int to match the Integer keys openFile registers; the map entry is
            // written before the id disappears from the list under the same lock, so the waiter
            // always finds it.
            synchronized (mWaitList) {
                // release a waiting openFile() for this id
                if (mWaitList.remove(Integer.valueOf((int) id))) {
                    mBodyFilenames.put(Integer.valueOf((int) id),
                            saved ? new_file.getAbsolutePath() : null);
                }
                mWaitList.trimToSize();
            }
        }
        if (!saved) {
            return null;
        }
        Log.d(TAG, "saveBody, return: " + new_file.getAbsolutePath());
        return new_file.getAbsolutePath();
    }

    /**
     * Every descriptor here is read-only whatever mode is asked. A stored LocalPath is opened at
     * once; otherwise the call registers the id and polls once a second until saveBody or
     * clearLock removes it, then opens the handed-over body, or the row's thumbnail if none was
     * stored. An unknown id falls through to the base provider, which throws
     * FileNotFoundException.
     */
    @Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        Log.d("PFSDataSource", "openFile uri:"+uri);
		String id =uri.getLastPathSegment();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("files",
					new String[] { "_id",
					        "LocalPath", "Thumbnail" },
					"_id=?", new String[] { id },
					null, null, null);
			if (c != null && c.moveToFirst()) {
                String fileName =
                        c.getString(1);
                String thumbnail = c.getString(2);
                c.close();
                if (!TextUtils.isEmpty(fileName)){
                    Log.d("PFSDataSource", "openFile local filename:"+fileName);

                    return ParcelFileDescriptor.open(
                            new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
                }

                // The path segment matched an _id in the query, so it parses here; registering the
                // id is what makes saveBody leave its path in mBodyFilenames.
                int iid = Integer.parseInt(id);
                synchronized (mWaitList) {
                    mWaitList.add(iid);
                }
                // wait until saveBody() has stored the downloaded body, or the caller interrupts
                while(isWaiting(iid)){ 
                    try {
                        Log.d(TAG,"openFile: "+iid);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // On interrupt the id is withdrawn so a later saveBody stores nothing for
                        // it, and the interrupt flag is restored before failing.
                        synchronized (mWaitList) {
                            mWaitList.remove(Integer.valueOf(iid));
                        }
                        Thread.currentThread().interrupt();
                        throw new FileNotFoundException("openFile interrupted: " + uri);
                    }
                }
                String bodyFilename;
                synchronized (mWaitList) {
                    // After clearLock or a failed copy there is no path here, and the thumbnail
                    // path is opened instead.
                    bodyFilename = mBodyFilenames.remove(Integer.valueOf(iid));
                }
                Log.d("PFSDataSource", "openFile remote filename:"+bodyFilename);
                if (!TextUtils.isEmpty(bodyFilename)){
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(
                            new File(bodyFilename), ParcelFileDescriptor.MODE_READ_ONLY);
                    return fd;
                    
                } else {
                    Log.d(TAG,"workaround of openFile: "+thumbnail);
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(
                            new File(thumbnail), ParcelFileDescriptor.MODE_READ_ONLY);
                    return fd;
                }
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return super.openFile(uri, mode);
	}

    /**
     * Writes the bytes to a new file in the internal ".thumbnail" directory, named by the current
     * millisecond time, and returns its absolute path. It returns null for null data, an id below
     * 1, or a write error.
     */
    private String saveThumbnail(long luid, byte[] data) {
        if ((data == null) || (luid < 1)) {
            return null;
        }
        final File dir = FileUtils.getInternalFilesDir(".thumbnail", getContext());
        if (!dir.exists()) {
            boolean suc = dir.mkdirs();
            if (!suc) {
                Log.i(TAG, "Failed to create dir: "+dir);
            }
            final File nomeida = new File(dir, ".nomedia");
            try {
                nomeida.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final String newName = System.currentTimeMillis() +".jpg";
        File new_file = new File(dir, newName);
        Log.d(TAG, "after decode, data is " + data.length);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new_file);
            out.write(data, 0, data.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e2) {
                    ;
                }
            }
        }
        Log.d(TAG, "after saveThumbnail, file is " + new_file.getAbsolutePath() + ", size is "
            + new_file.length());
        return new_file.getAbsolutePath();
    }
    /**
     * Emptying the list ends the polling loop of every waiting openFile within about a second;
     * with no stored path, each of them opens its thumbnail.
     */
    public static void clearLock(){
        synchronized (mWaitList) {
            mWaitList.clear();
        }
    }

    /**
     * contains autoboxes iid to an Integer, so it compares equal to the ids openFile added.
     */
    private static boolean isWaiting(int iid) {
        synchronized (mWaitList) {
            return mWaitList.contains(iid);
        }
    }
    
    /**
     * True when MimeType starts with "image": "image/png" gives true, while "video/mp4" or a
     * missing type gives false.
     */
    public static boolean isImageContent( ContentValues cv) {
        String mimeType = cv.getAsString("MimeType"); 
        if (mimeType != null && mimeType.startsWith("image")) {
            return true;
        }
        Log.d(TAG, "updateDownloadedImages, not image type, ignore this record");
        return false;
    }
    
    /**
     * Debounces both broadcasts: each NEW_FILE or NEW_REFRESH message cancels the pending send and
     * schedules a new one DELAY_TIME milliseconds later.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
                case MESSAGE_NEW_FILE:
                    mHandler.removeMessages(MESSAGE_SHOW_NOTIFICATION);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NOTIFICATION,DELAY_TIME);
                    break;
                case MESSAGE_SHOW_NOTIFICATION:
                    notifyNewPicture();
                    break;
                case MESSAGE_NEW_REFRESH:
                    mHandler.removeMessages(MESSAGE_NOTIFY_REFRESH);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_REFRESH,DELAY_TIME);
                    break;
                case MESSAGE_NOTIFY_REFRESH:
                    notifyRefresh();
                    break;
                default:
            }
        }
    };

    /**
     * Pass this URI to insert to begin a transaction, then pass the URI from getEndTransactionUri
     * from the same thread to finish it.
     */
    public static Uri getBeginTransactionUri() {
        return DatabaseHelper.FileColumns.TRANSACTION_CONTENT_URI.buildUpon().appendQueryParameter("method","begin").build();
    }
    /**
     * With commit false the end URI rolls back everything done since begin; with true it commits.
     */
    public static Uri getEndTransactionUri(boolean commit) {
        return DatabaseHelper.FileColumns.TRANSACTION_CONTENT_URI.buildUpon().appendQueryParameter("method","end")
        .appendQueryParameter("commit",String.valueOf(commit))
        .build();
    }
}
