package com.brivelor.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.mobilesdk.bridge.KiiUMInfo;
import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.provider.GenericSyncProvider;
import com.brivelor.sync.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Master interface of Kii-Sync. <br>
 * It is designed to be a singleton. There is one per application.<br>
 * Most of operation interfaces which accept null as input take it literally.
 */
public class KiiClient {
    private static final String TAG = "KiiClient";
    /**
     * Commit modes for the private upload, delete and download helpers. NO only records locally.
     * COMMIT runs a sync afterwards. PRIORITY puts a single not-yet-inserted file on its own, and
     * otherwise behaves like COMMIT.
     */
    protected static final int SYNC_COMMIT_NO = 0;
    protected static final int SYNC_COMMIT = 1;
    protected static final int SYNC_COMMIT_PRIORITY = 2;
    /**
     * This action is broadcasted when KiiClient has been initialized and the
     * DB has been cleared.
     */
    public static final String ACTION_INIT_COMPLETE = "com.brivelor.android.sync.INIT_COMPLETE";
    /**
     * char value of app id in this KiiClient, which is free-format string (only
     * for debugging purpose).
     */
    public static final String EXTRAS_APP_ID = "appId";
    /**
     * boolean value indicated whether DB is cleared or not (only for debugging
     * purpose).
     */
    public static final String EXTRAS_DB_CLEARED = "dbCleared";
    /**
     * account type of phone number accounts
     */
    public static final String ACCOUNT_TYPE_PHONE = "PHONE";
    /**
     * account type of email accounts
     */
    public static final String ACCOUNT_TYPE_EMAIL = "EMAIL";
    /** KiiClient instance */
    private static KiiClient INSTANCE;
    /**
     * Please be advised this callback handler is used to receive notification
     * from Sync mechanism about new data is coming or some error situations
     * that user should be notified.
     */
    public static Handler mCallbackHandler = null;

    /** SyncManager singleton */
    protected SyncManager sync;

    protected IdentityManager idManager;

    /** application context */
    protected static Context mContext;
    private SyncEventObserver syncObserver;

    ShareManager share;

    /**
     * gets application context
     * 
     * @return context if it exits
     * @throws RuntimeException throws when context does not exits
     */
    public static Context getContext() {
        // Throws until the constructor or setup has stored a context.
        if (mContext == null) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        return mContext;
    }

    /**
     * Gets KiiClient singleton, creating and setting it up on first call.
     * 
     * @param context Current context of caller
     * @return KiiClient singleton
     */
    public static synchronized KiiClient getInstance(Context context) {
        // Only the very first call decides setup. If that call passes a null context, the
        // singleton is created without context, authority, identity manager or observer. Later
        // calls return that same object and do not set it up.
        if (INSTANCE == null) {
            INSTANCE = new KiiClient();
            if (context != null) {
                INSTANCE.setup(context);
            }
        }
        return INSTANCE;
    }

    /**
     * Gets KiiClient singleton, null if it has not been created yet.
     */
    public static KiiClient getInstance() {
        return INSTANCE;
    }

    /**
     * Instantiates a new KiiClient with application context
     * 
     * @param context the context
     * @throws InterruptedException the interrupted exception
     * @throws InstantiationException the instantiation exception
     */
    protected KiiClient(Context context) throws InterruptedException, InstantiationException {

        // The application context is kept in preference to the caller's, because it is stored in a
        // static field that outlives any single component.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            mContext = appContext;
        } else {
            mContext = context;
        }
        // getAuthority reads the context through getContext, so mContext must be assigned before
        // this line.
        String authority = getAuthority();
        Log.v(TAG, "Kii client init authority :" + authority);

        if (authority == null) {
            throw new RuntimeException(
                    "Can not find GenericSyncContentProvider " + "declaration in the Manifest.");
        }

        // The provider URIs are set up from the authority before the first provider query below.
        GenericSyncProvider.initUris(authority);
        SyncPref.init(context);
        SyncPref.setAppName(getAppIdFromAuthority(authority));

        idManager = new IdentityManager(context);
        initSync();

        syncObserver = new SyncEventObserver();

        // A dirty hack here, just initialize the database at the first time if
        // needed.
        context.getContentResolver().query(DatabaseHelper.FileColumns.CONTENT_URI,
                new String[] {
                    "_id"
                }, "_id" + "= -1", null, null);

        // The flag stays set until resetByUpgradeVerified clears it. Until then, every
        // initialisation sends this broadcast again.
        if (SyncPref.getDbCleared()) {
            Intent intent = new Intent();
            intent.setAction(ACTION_INIT_COMPLETE);
            intent.putExtra(EXTRAS_APP_ID, getAppIdFromAuthority(authority));
            intent.putExtra(EXTRAS_DB_CLEARED, true);
            context.sendBroadcast(intent);
        }

        INSTANCE = this;
    }

    /**
     * Instantiates a new kii client.
     */
    private KiiClient() {

    }

    /**
     * Same steps as the protected constructor, except that sync and share are not created here.
     * They are built lazily by initSync on the first sync, refreshHeader or shareViaSms call.
     */
    private void setup(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            mContext = appContext;
        } else {
            mContext = context;
        }

        String authority = getAuthority();
        Log.v(TAG, "Kii client init authority :" + authority);

        if (authority == null) {
            throw new RuntimeException(
                    "Can not find GenericSyncContentProvider "
                            + "declaration in the Manifest.");
        }
        GenericSyncProvider.initUris(authority);
        SyncPref.init(context);
        SyncPref.setAppName(getAppIdFromAuthority(authority));

        idManager = new IdentityManager(context);
        syncObserver = new SyncEventObserver();

        // A dirty hack here, just initialize the database at the first time if
        // needed.
        context.getContentResolver().query(DatabaseHelper.FileColumns.CONTENT_URI,
                new String[] {
                    "_id"
                }, "_id" + "= -1", null, null);
        // Same rule as in the constructor: the broadcast repeats on each setup until
        // resetByUpgradeVerified clears the flag.
        if (SyncPref.getDbCleared()) {
            Intent intent = new Intent();
            intent.setAction(ACTION_INIT_COMPLETE);
            intent.putExtra(EXTRAS_APP_ID, getAppIdFromAuthority(authority));
            intent.putExtra(EXTRAS_DB_CLEARED, true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Clears the DB-cleared flag.
     */
    public void resetByUpgradeVerified() {
        SyncPref.setDbCleared(false);
    }

    /**
     * Inits the sync.
     * 
     * @throws InterruptedException the interrupted exception
     * @throws InstantiationException the instantiation exception
     */
    public synchronized void initSync() throws InterruptedException,
            InstantiationException {
        // Synchronized so that concurrent first callers create only one SyncManager and one
        // ShareManager.
        if (sync == null) {
            sync = new SyncManager(mContext);
        }
        if (share == null) {
            share = new ShareManager(mContext);
        }
    }

    /**
     * Main sync flow which asks SyncManager to process the given mode.
     * 
     * @param syncmode the syncmode
     * @param arrangement_map the arrangement_map
     * @return the int
     */
    private int sync(String syncmode, Bundle arrangement_map) {
        // Creating the managers can fail. Those failures are returned as sync codes (-19 and
        // -103), so callers only ever see an int.
        try {
            initSync();
        } catch (InterruptedException e) {
            return -19;
        } catch (InstantiationException e) {
            return -103;
        }
        SyncMsg msg;
        msg = sync.onPerformSync(syncmode, arrangement_map);
        return msg.sync_result;
    }

    /**
     * Gets KiiFile for the given local file path, no matter which category the
     * local file belongs to. Images and videos are looked up in the MediaStore.
     * mimetype is optional. It should have 'mime_type' parameter if specified.
     * 
     * @param filePath absolute local path of a media file or a file, not null
     * @param properties parameters to determine file info
     * @return KiiFile KiiFile object
     */
    public KiiFile getKiiFile(String filePath, Bundle properties) {
        Cursor c = null;
        KiiFile f = null;
        try {
            // Only image and video mime types look in MediaStore, matched by the exact DATA path.
            // Every other case, including a path with no MediaStore row, falls back to
            // createFromFile.
            if (properties != null && properties.containsKey("mime_type")) {
                String mimetype = properties.getString("mime_type");
                if (mimetype.startsWith("image")) {
                    c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaUtils.IMAGES_PROJECTION, MediaStore.Images.Media.DATA + "=?",
                            new String[] {
                                filePath
                            }, null);
                    if (c != null && c.moveToFirst()) {
                        f = KiiFile.createFromMediaStore(c, 0);
                    }
                } else if (mimetype.startsWith("video")) {
                    c = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaUtils.VIDEO_PROJECTION, MediaStore.Video.Media.DATA + "=?",
                            new String[] {
                                filePath
                            }, null);
                    if (c != null && c.moveToFirst()) {
                        f = KiiFile.createFromMediaStore(c, 1);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (f != null) {
            return f;
        }
        return KiiFile.createFromFile(filePath, properties);
    }

    /**
     * Gets KiiFile from spcified local uri. The uri may point to the sync
     * provider or to a MediaStore image or video.
     * 
     * @param uri Uri of a KiiFile, not null
     * @return a KiiFile for a given uri, maybe null
     */
    public KiiFile getKiiFile(Uri uri) {
        Log.d(TAG, "getKiiFile: uri is " + uri.toString());
        Cursor c = null;
        KiiFile file = null;
        try {
            // The sync provider authority is checked first. MediaStore Uris are matched by prefix,
            // so an item Uri under the images or videos collection also counts. Any other Uri
            // gives null.
            if (isFromSync(uri)) {
                c = mContext.getContentResolver().query(uri, KiiFile.PROJECTION, null,
                        null, null);
                if (c != null && c.moveToFirst()) {
                    c.moveToFirst();
                    file = KiiFile.createFromCursor(c);
                }
            } else if (isFromMediaStoreImage(uri)) {
                c = mContext.getContentResolver().query(uri, MediaUtils.IMAGES_PROJECTION, null,
                        null, null);
                if (c != null && c.moveToFirst()) {
                    file = KiiFile.createFromMediaStore(c, 0);
                }
            } else if (isFromMediaStoreVideo(uri)) {
                c = mContext.getContentResolver().query(uri, MediaUtils.VIDEO_PROJECTION, null,
                        null, null);
                if (c != null && c.moveToFirst()) {
                    file = KiiFile.createFromMediaStore(c, 1);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return file;
    }

    private static boolean isFromSync(Uri uri) {
        // A null Uri, or one without an authority, never counts as a sync Uri.
        if (uri == null || TextUtils.isEmpty(uri.getAuthority()))
            return false;
        return uri.getAuthority().contentEquals(GenericSyncProvider.AUTHORITY);
    }

    private static boolean isFromMediaStoreImage(Uri uri) {
        return uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
    }

    private static boolean isFromMediaStoreVideo(Uri uri) {
        return uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }

    /**
     * Connects to cloud server.
     * 
     * @return 0 for success. Otherwise see error definition.
     */
    public int connect() {
        String uid = SyncPref.getKiiId();
        String pass = SyncPref.getPassword();
        // Both a stored id and a stored password are required (-2). When already logged in, 0 is
        // returned without contacting the server.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pass)) {
            return -2;
        }
        if (!SyncPref.isLoggedIn()) {
            return connect(uid, pass);
        }
        return 0;
    }

    /**
     * Connects to cloud server. This also verifies to be authenticated to
     * server.
     * 
     * @param username the user name
     * @param password the password
     * @return 0 for success. Otherwise see error definition.
     */
    public int connect(String username, String password) {
        Log.d(TAG, "connect: " + username);
        if (TextUtils.isEmpty(password)) {
            return -5;
        }
        // An empty username falls back to the stored username. With neither available, the result
        // is -5, the same code as an empty password.
        if (TextUtils.isEmpty(username)) {
            username = SyncPref.getUsername();
            if (TextUtils.isEmpty(username)) {
                return -5;
            }
        } else {
            String name = SyncPref.getUsername();
            String uid = SyncPref.getKiiId();
            // The given name is refused with -3 only when a stored username exists and differs
            // ignoring case, and a stored Kii id also exists and differs exactly. If either stored
            // value is empty, any name passes this check.
            if (!TextUtils.isEmpty(name) && !username.equalsIgnoreCase(name)) {
                if (!TextUtils.isEmpty(uid) && !username.contentEquals(uid)) {
                    return -3;
                }
            }
        }
        // ClientProtocolException is a subclass of IOException, so it has to be caught first to
        // get its own code, -14, instead of -13.
        try {
            return idManager.verifyAccount(username, password);
        } catch (ClientProtocolException e) {
            return -14;
        } catch (IOException e) {
            Log.d(TAG, "connect", e);
            return -13;
        } catch (JSONException json) {
            return -18;
        }
    }

    /**
     * Delete a KiiFile then remember this deletion. The deleted file will be
     * removed on cloud and device catch after refresh. To recover this KiiFile,
     * one should call download method. The caller is responsible to get
     * KiiFile(s) to delete.
     * 
     * @param file KiiFile to be deleted
     * @return 0 for success, otherwise see error definition in SyncMsg
     */
    public int delete(KiiFile file) {
        checkValidDeleteOperation(file);
        file.deleteBody();
        return file.markAsDelete();
    }

    /**
     * Marks the given {@link KiiFile} as deleted, removing only its thumbnail
     * and keeping the original file.
     * 
     * @param file the file
     * @return the int
     */
    public int deleteRemainOrginalFile(KiiFile file) {
        checkValidDeleteOperation(file);
        file.deleteThumbnail();
        return file.markAsDelete();
    }

    /**
     * Delete KiiFiles then remember this deletion. The deleted file will be
     * removed on cloud and device cache after refresh. To recover this
     * KiiFile(s), one should call download method. The caller is responsible to
     * get KiiFile(s) to delete.
     * 
     * @param files Array of KiiFiles to be deleted
     * @return 0 for success, otherwise see error definition
     */
    public int delete(KiiFile[] files) {
        // A null array gives -54. The loop stops at the first failure, and files deleted before it
        // stay deleted. A null element only reaches syncDelete and gives 0.
        if (files == null)
            return -54;
        int result;
        for (KiiFile file : files) {
            result = delete(file, SYNC_COMMIT_NO);
            if (result != 0) {
                return result;
            }
        }
        // With SYNC_COMMIT_NO, this final step deletes nothing and starts no sync. It always gives
        // 0.
        return delete(null, SYNC_COMMIT_NO);
    }

    /**
     * Delete KiiFiles then remember this deletion. The deleted file will be
     * removed on cloud and device cache after refresh. To recover this
     * KiiFile(s), one should call download method. The caller is responsible to
     * get KiiFile(s) to delete.
     * 
     * @param files Array of KiiFiles to be deleted
     * @return the list< integer>
     */
    public List<Integer> deleteFiles(KiiFile[] files) {
        // Unlike delete(KiiFile[]), this does not stop on a failed mark: one result is kept per
        // file, in order. A directory still throws partway, after earlier files were already
        // deleted.
        List<Integer> ret = new ArrayList<Integer>();
        for (KiiFile kf : files) {
            checkValidDeleteOperation(kf);
            kf.deleteBody();
            ret.add(kf.markAsDelete());
        }
        return ret;
    }

    /**
     * Marks KiiFiles as deleted, removing only their thumbnails and keeping
     * the original files.
     * 
     * @param files Array of KiiFiles to be deleted
     * @return the list< integer>
     */
    public List<Integer> deleteFilesRemainOriginalFile(KiiFile[] files) {
        List<Integer> ret = new ArrayList<Integer>();
        for (KiiFile kf : files) {
            checkValidDeleteOperation(kf);
            kf.deleteThumbnail();
            ret.add(kf.markAsDelete());
        }
        return ret;
    }

    /**
     * Delete the local record of the KiiFile the Uri points to. The Uri must
     * belong to the sync provider.
     * 
     * @param uri Uri of a KiiFile
     * @return -1
     */
    public int delete(Uri uri) {
        int result = -1;

        String authority = uri.getAuthority();

        // Only Uris of the sync provider are accepted; any other authority throws. Only the first
        // matching row is deleted, without a sync.
        if (GenericSyncProvider.AUTHORITY.equals(authority)) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(uri, KiiFile.PROJECTION,
                        null, null, null);
                if (cursor.moveToNext()) {
                    KiiFile file = KiiFile.createFromCursor(cursor);
                    delete(file, SYNC_COMMIT_NO);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            throw new IllegalArgumentException("Authority is not supported: " + authority);
        }
        return result;
    }

    /**
     * Delete a bunch of KiiFiles at a time.
     * 
     * @param uris The Uris which should delete
     * @return 0
     */
    public int delete(Uri[] uris) {
        // Builds a selection such as "_id in (3,7,12)" from the numeric last segment of each Uri.
        // A Uri from another authority throws before anything is deleted. ContentUris.parseId
        // throws when that segment is not a number.
        StringBuilder selection = new StringBuilder("_id").append(" in (");
        boolean isFirst = true;
        for (Uri uri : uris) {
            String authority = uri.getAuthority();
            if (GenericSyncProvider.AUTHORITY.equals(authority)) {
                long id = ContentUris.parseId(uri);
                if (isFirst) {
                    isFirst = false;
                } else {
                    selection.append(",");
                }
                selection.append(id);
            } else {
                throw new IllegalArgumentException("Authority is not supported: " + authority);
            }
        }
        selection.append(")");

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    KiiFile.PROJECTION, selection.toString(), null, null);
            ArrayList<String> guidList = new ArrayList<String>();
            while (cursor.moveToNext()) {
                String guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
                String localPath = cursor.getString(cursor.getColumnIndexOrThrow("LocalPath"));
                String thumbnail = cursor.getString(cursor.getColumnIndexOrThrow("Thumbnail"));
                // A thumbnail is removed separately only when it is a different path from the file
                // itself. Otherwise the local path branch below deletes it.
                if (!TextUtils.isEmpty(thumbnail) && !thumbnail.equals(localPath)) {
                    FileUtils.deleteThumbnail(mContext, thumbnail);
                }
                if (!TextUtils.isEmpty(localPath)) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        boolean suc = file.delete();
                        if (!suc) {
                            Log.i(TAG, "delete file failed: " + file);
                        }
                    }
                }
                if (!TextUtils.isEmpty(guid)) {
                    guidList.add(guid);
                }
            }
            // Share rows are removed by guid while the guids are still known, before the file rows
            // are deleted.
            removeShareInfo(guidList);
            int rows = mContext.getContentResolver().delete(DatabaseHelper.FileColumns.LOCAL_FILE_CONTENT_URI
                    , selection.toString(), null);
            // A row count that differs from uris.length is only logged. Unknown or repeated ids
            // make the count smaller.
            if (rows != uris.length) {
                Log.w(TAG, "Warning in delete uris.length is " + uris.length
                 + "; affected rows is " + rows);
            }
            // With SYNC_COMMIT_NO no sync is started, so this call always gives 0.
            syncDelete(SYNC_COMMIT_NO);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
    
    /**
     * An empty or null list deletes nothing, so no empty "in ()" selection is ever sent.
     */
    private void removeShareInfo(ArrayList<String> guidList) {
        if(guidList == null || guidList.isEmpty()) {
            return;
        }
        boolean isFirst = true;
        // Builds a selection such as "guid in ('a1','b2')", with each guid quoted inline.
        StringBuilder selection = new StringBuilder("guid").append(" in (");
        for (String guid : guidList) {
            if (isFirst) {
                isFirst = false;
            } else {
                selection.append(',');
            }
            selection.append('\'').append(guid).append('\'');
        }
        selection.append(')');
        int rows = mContext.getContentResolver().delete(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, selection.toString(), null);
        if (rows < guidList.size()) {
            Log.w(TAG, "Warning in delete shareinfo: guidList.size"
                    + guidList.size() + "; rows " + rows);
        }

    }

    /**
     * A null file skips the local record and only runs the commit step.
     */
    private int delete(KiiFile file, int commit) {
        int result = -54;
        if (file != null)
            file.deleteLocalRecord(true);
        result = syncDelete(commit);
        return result;
    }

    /**
     * Only SYNC_COMMIT triggers a sync, and it uses the record-header mode. Both other modes give
     * 0.
     */
    private int syncDelete(int commit) {
        int result = 0;
        if (commit == SYNC_COMMIT) {
            result = sync("syncmode_generic_twoway_rechdr", null);
        }
        return result;
    }

    /**
     * Download recovers a KiiFile which has been deleted and not synced. It
     * marks that this file should be downloaded from KiiCloud. The caller is
     * responsible to get KiiFile(s) to download.
     * 
     * @param file KiiFile to be downloaded
     * @return 0 for success, otherwise see error definition
     */
    public int download(KiiFile file) {
        return dnload(file, SYNC_COMMIT);
    }

    /**
     * Download recovers a list of KiiFiles which have been deleted and not
     * synced. See download(KiiFile file).
     * 
     * @param files Array of KiiFiles to download
     * @return 0 for success, otherwise see error definition
     */
    public int download(KiiFile[] files) {
        // Each file is requested without syncing. The first failure returns before any sync. A
        // null element gives -54 and stops. One get-sync runs at the end, even for an empty array.
        if (files == null) {
            return -54;
        }
        int result;
        for (KiiFile file : files) {
            result = dnload(file, SYNC_COMMIT_NO);
            if (result != 0) {
                return result;
            }
        }
        return dnload(null, SYNC_COMMIT);
    }

    private int dnload(KiiFile file, int commit) {
        int result = -54;
        if (file != null) {
            long id = file.getId();
            // A file without a local row id (-1) cannot be requested.
            if (id == -1) {
                return -50;
            }
            result = DownloadHelper.requestDownload(mContext, id);
            if (result != 0) {
                return result;
            }
        }
        if (commit == SYNC_COMMIT) {
            result = sync("syncmode_generic_get", null);
        }
        return result;
    }

    /**
     * List all KiiFiles including KiiFolders.
     * 
     * @return a array of KiiFile, not null
     */
    public KiiFile[] listAll() {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        // Files come first, followed by folders, with shared folders included.
        fileList.addAll(getKiiFiles(KiiFile.LIST_FILE_SELECTION));
        fileList.addAll(getKiiFolders(true));
        KiiFile[] filesArray = fileList.toArray(new KiiFile[fileList.size()]);
        return filesArray;
    }

    /**
     * List all KiiFiles not including KiiFolders which match the given
     * selection. The KiiFiles returned will follow the criteria described by
     * given selection. A selection should contain a column name defined in
     * DatabaseHelper.FileColumns and then followed by a condition confining.
     * 
     * @param selection the criteria which returned KiiFiles should follow, not
     *            null
     * @return a array of KiiFiles, not null
     */
    public KiiFile[] listAllBySelection(String selection) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        fileList.addAll(getKiiFiles(selection));
        KiiFile[] filesArray = fileList.toArray(new KiiFile[fileList.size()]);
        return filesArray;
    }

    private List<KiiFile> getKiiFiles(String selection) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    KiiFile.PROJECTION, selection, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    KiiFile f = KiiFile.createFromCursor(c);
                    fileList.add(f);
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
        return fileList;
    }

    /**
     * Gets the kii folders.
     * 
     * @param includeShare the include share
     * @return the kii folders
     */
    public List<KiiFile> getKiiFolders(boolean includeShare) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        String where = KiiFile.LIST_FILE_SELECTION + " and ";
        if (includeShare) {
            where += "status" + "!="
                    + 9
                    + " AND " + "bucket_id"
                    + " IS NOT NULL AND " + "bucket_id"
                    + " != ''";
        } else {
            where += "status" + "!="
                    + 9
                    + " AND " + "bucket_id"
                    + " IS NOT NULL AND " + "bucket_id"
                            + " != '' AND "
                    + "ShareFrom" + "=" + "0";
        }
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    new String[] {
                            "distinct " + "bucket_id",
                            "bucket_name"
                    }, where, null,
                    "CreationTime" + " DESC");
            if (c != null) {
                while (c.moveToNext()) {
                    KiiFile f = KiiFile.createFolderFromCursor(c);
                    fileList.add(f);
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
        return fileList;
    }

    /**
     * List all KiiFolders on the root level, optionally with folders which
     * contain shared KiiFiles.
     * 
     * @param includeShare the include share
     * @return a array of KiiFiles, not null
     */
    public KiiFile[] listRoot(boolean includeShare) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        fileList.addAll(getKiiFolders(includeShare));
        KiiFile[] filesArray = fileList.toArray(new KiiFile[fileList.size()]);
        return filesArray;
    }

    /**
     * Lists KiiFiles under the given category.
     * 
     * @param category a description for category, not null
     * @return a array of KiiFiles, maybe null
     */
    public KiiFile[] listByCategory(String category) {
        // A null category gives null. Otherwise an array is always returned, and any query error
        // leaves it empty or partly filled.
        if (category == null) {
            return null;
        }
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    KiiFile.PROJECTION, "SeemsLike" + "=?",
                    new String[] {
                        category
                    }, "CreationTime" + " DESC");
            while (c.moveToNext()) {
                fileList.add(KiiFile.createFromCursor(c));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        KiiFile[] filesArray = fileList.toArray(new KiiFile[fileList.size()]);
        return filesArray;
    }

    /**
     * Register a new Identity ID
     * 
     * @param userName
     * @param password
     * @param country
     * @param nickName (optional)
     * @param mobile number
     * @return 0 for success, otherwise error code
     */
    public int register(String userName, String password, String country, String nickName,
            String mobile) {
        // The invitation code and site id are passed as null.
        return register(userName, password, country, nickName, mobile, null, null);
    }

    /**
     * Register a new Identity ID
     * 
     * @param email Email
     * @param password Password
     * @param country  The 2 letter country code for phone number. Refer to ISO 3166
     * @param nickName (optional)
     * @param mobile   Mobile phone number
     * @param invCode User Invitation code, optional
     * @param siteId Site id, optional
     * @return 0 if register success, otherwise error code
     */
    public int register(String email, String password, String country, String nickName,
            String mobile, String invCode, String siteId) {
        try {
            // createUser takes nickName before country, which is not this method's parameter
            // order.
            return idManager.createUser(email, password, nickName, country,  mobile,
                    invCode, siteId);
        } catch (ClientProtocolException e) {
            return -14;
        } catch (IOException e) {
            Log.d(TAG, "register", e);
            return -13;
        } catch (JSONException json) {
            return -18;
        }
    }

    private static final Object upload_sync_locker = new Object();

    /**
     * Uploads the files identified by the uris to KiiCloud if they have no
     * guid yet, and returns the guids of all of them. The returned guids can
     * be passed to shareInternal.<br/>
     * This is a blocking operation, so it should be called in background
     * thread.
     * 
     * @param uris  Uri list of all files to be shared
     * @return the list< string>
     */
    public List<String> share_uploading(List<Uri> uris) {
        // Uris that resolve to no KiiFile are dropped silently. Files that fail to upload are only
        // logged. The returned list can therefore be shorter than uris, and its positions need not
        // match.
        List<KiiFile> files = new ArrayList<KiiFile>();
        for (Uri uri : uris) {
            KiiFile file = getKiiFile(uri);
            if (file != null) {
                files.add(file);
            }
        }

        List<String> guids = new ArrayList<String>(files.size());
        for (KiiFile file : files) {
            // A guid is looked for in this order: on the object, then in the DB by local id. Only
            // a file with neither is uploaded.
            if (file.mGuid != null) {
                guids.add(file.mGuid);
                continue;
            }
            String guid = SyncManager.getGuid(file.getId());
            if (!TextUtils.isEmpty(guid)) {
                guids.add(guid);
                continue;
            }

            int result;
            // The lock is static, so priority uploads from share_uploading run one at a time
            // across threads.
            synchronized (upload_sync_locker) {
                result =  uploadFile(file, SYNC_COMMIT_PRIORITY);
            }
            if (result == 0) {
                long id = file.getId();
                // The guid is re-read from the DB after the upload. If it is still null, the file
                // is left out of the result.
                guid = SyncManager.getGuid(id);
                if (guid != null) {
                    guids.add(guid);
                    file.mGuid = guid;
                }
            } else {
                Log.e(TAG, "Failed to upload file, pfs error code:" +result);
            }
        }
        return guids;
    }

    /**
     * Shares the files identified by guids with the given emails and mobiles.
     * On success the share header of the files is updated.<br/>
     * Before sharing files, please make sure that they have been successfully
     * synced.
     * 
     * @param guids the guids
     * @param emails the emails
     * @param mobiles the mobiles
     * @param undelivered_mobiles the undelivered_mobiles
     * @return the int
     */
    public int shareInternal(List<String> guids, List<String> emails, List<String> mobiles,
            ArrayList<String> undelivered_mobiles) {
        int ret = 0;
        try {
            Log.d(TAG, "before share");
            // Any exception, including from the header update, becomes -55.
            ret = share.shareImages(guids, emails, mobiles, undelivered_mobiles);
            Log.d(TAG, "after share : " + ret);
            // Share headers are updated only after a successful share.
            if (ret == 0) {
                updateShareHeader(guids);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -55;
        }
        return ret;
    }    
    
    /**
     * Share images to recipient's mobile phones with content
     * @param guids List of guid of files to share
     * @param mobiles List of mobile number of recipient
     * @param content String included in SMS as content
     * @return 0 or one fo common error
     */
    public int shareViaSms(List<String> guids, List<String> mobiles, String content) {
        Log.d(TAG, "before shareViaSms");
        try {
            initSync();
        } catch (InterruptedException e) {
            return -19;
        } catch (InstantiationException e) {
            return -103;
        }
        // Starts at -55, so a caught exception returns -55. Runtime exceptions are not caught
        // here.
        int ret = -55;
        try {
            ret = share.shareImagesViaPhones(guids, mobiles, content);
            if (ret == 0) {
                updateShareHeader(guids);
            }
            Log.d(TAG, "after shareViaSms : " + ret);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    private int refresh(int mode) {
        Log.d(TAG, "Refresh mode:" + mode);
        // Returns -1 without syncing when not logged in. Mode 0 runs a full two-way sync, and any
        // other mode refreshes record headers.
        int ret = -1;
        if (SyncPref.isLoggedIn()) {
            if (mode == 0) {
                ret = sync("syncmode_generic_twoway_sync", null);
            } else {
                ret = sync("syncmode_generic_twoway_rechdr", null);
            }
        }
        return ret;
    }

    /**
     * Kick off a full sync to cloud.
     * 
     * @return 0 for success, otherwise see error definition
     */
    public int refresh() {
        return refresh(0);
    }

    /**
     * Kick off a quick sync to cloud, which refreshes record headers.
     * 
     * @return 0 for success, otherwise see error definition
     */
    public int refreshQuick() {
        return refresh(1);
    }

    /**
     * Get the progress of sync/upload/download.
     * 
     * @return 0-100
     */
    public int getProgress() {
        // Returns 0 until the SyncManager has been created.
        return sync == null ? 0 : sync.getProgress();
    }

    /**
     * Terminate the current work such as refresh/upload/download.
     * 
     * @return 0 for success, otherwise see error definition
     */
    public int suspend() {
        // Returns -103 when there is no SyncManager to suspend.
        return sync == null ? -103 : sync.suspend();
    }

    /**
     * Each file is stored without syncing. The first nonzero result stops the loop. When commit is
     * true, one full sync follows at the end.
     */
    private int update(KiiFile[] files, boolean commit) {
        int ret = 0;
        for (KiiFile file : files) {
            ret = uploadFile(file, SYNC_COMMIT_NO);
            if (ret != 0) {
                return ret;
            }
        }
        if (commit) {
            ret = uploadFile(null, SYNC_COMMIT);
        }
        return ret;
    }
    /**
     * Update the kiiFiles and commit has done in this method,
     * caller only call this method when needs to update the Mediafile caption,
     * description,people information.
     * Caller should get KiiFiles that user modify information, by other ways,
     * then called this method to update the KiiFiles to Sync database and PFS.
     * 
     * @param files List of KiiFile to update
     * @return  0 if success, otherwise see error definition
     */
    public int updateKiiFiles(KiiFile[] files) {
        int result = 0;
        boolean isCommit = true;
        // Two transactions are opened here: one in the provider, through an insert on the
        // transaction URI with method=begin, and one in the change logger. Both are closed after
        // the loop, and isCommit decides whether each commits or rolls back.
        Uri beginUri = DatabaseHelper.FileColumns.TRANSACTION_CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", "begin").build();
        Log.v(TAG, "Transection start begin uri :"+ beginUri);
        KiiClient.getContext().getContentResolver().insert(beginUri, null);
        try {
            SyncManager.getChangeLogger().beginTransaction();
        } catch (RemoteException e) {
            Log.w(TAG, "Exception while update changelogger");
            KiiClient.getContext().getContentResolver().insert(
                    GenericSyncProvider.getEndTransactionUri(false), null);
            return -9;
        }

        for (KiiFile file : files) {
            int pfsRes;
            // Up to three tries to find a free unique key. Each collision moves the update time
            // forward by 1, 2, then 3 ms, rebuilding the key each time. For example, 1000 becomes
            // 1001, then 1003, then 1006. Only a key that no longer exists leads to saveToDb; a
            // third collision fails with -8.
            for (int counter = 0; counter <3; counter++) {
                if (file.isUniqueKeyExists()) {
                    //if local db has the same unique key, shift the update time
                    //and retry with a new unique key.
                    file.setUpdateTime(file.getUpdateTime() + 1 + counter);
                    file.setUniqueKey(file.createUniqueKey());
                    if (counter == 2) {
                        isCommit = false;
                        result = -8;
                    }
                    continue;
                } else {
                    if (file.saveToDb() != 0) {
                        isCommit = false;
                        result = -8;
                    }
                }
                break;
            }
            if (!isCommit) {
                break;
            }
            pfsRes = file.updatePFSRecord();
            if (pfsRes != 0) {
                isCommit = false;
                result = convertPfsErrorToSyncMsg(pfsRes);
                break;
            }
        }

        // Runs after every file, including after a failure that broke the loop. A false isCommit
        // rolls back the change logger work done so far. A RemoteException here also turns the
        // provider end into a rollback.
        try {
            SyncManager.getChangeLogger().endTransaction(isCommit);
        } catch (RemoteException e) {
            Log.w(TAG, "Exception while update changelogger");
            isCommit = false;
            result = -9;
        }
        // The provider transaction is ended with commit=true or commit=false, matching the change
        // logger outcome decided above.
        Uri endUri = DatabaseHelper.FileColumns.TRANSACTION_CONTENT_URI.buildUpon()
                .appendQueryParameter("method", "end")
                .appendQueryParameter("commit", String.valueOf(isCommit)).build();
        KiiClient.getContext().getContentResolver().insert(endUri, null);
        // A full sync follows only when every file was saved and pushed. Any error code is
        // returned without syncing.
        if (result == 0) {
            result = refresh(0);
        }
        return result;
    }   
    /**
     * Update KiiFile and sync afterwards.
     * 
     * @param file  KiiFile to update
     * @return  0 if success, otherwise see definition in SyncMsg
     */
    public int update(KiiFile file) {
        return uploadFile(file, SYNC_COMMIT);

    }
    /**
     * Update KiiFile. When commit is true, a sync follows.
     * 
     * @param file      KiiFile to update
     * @param commit    whether to sync after the update
     * @return          0 if success, otherwise see definition in SyncMsg
     */
    public int update(KiiFile file, boolean commit) {
        if (commit) {
            return uploadFile(file, SYNC_COMMIT);
        } else {
            return uploadFile(file, SYNC_COMMIT_NO);
        }
    }
    /**
     * Update KiiFile's Body.
     * When commit is true, a sync follows.
     * 
     * @param file      KiiFile to update
     * @param commit    whether to sync after the update
     * @return          0 if success, otherwise see definition in SyncMsg
     */
    public int updateBody(KiiFile file, boolean commit) {
        if (commit) {
            return uploadFile(file, SYNC_COMMIT);
        } else {
            return uploadFile(file, SYNC_COMMIT_NO);
        }
    }
    /**
     * Upload a KiiFile which has not been synced.
     * 
     * @param file KiiFile to upload
     * @return 0 for success, otherwise see definition in SyncMsg
     */
    public int upload(KiiFile file) {
        return uploadFile(file, SYNC_COMMIT);
    }

    /**
     * Upload a KiiFile which has not been synced. When commit is true, a sync
     * follows.
     * 
     * @param file KiiFile to upload
     * @param commit whether to sync after the upload
     * @return 0 for success, otherwise see definition in SyncMsg
     */
    public int upload(KiiFile file, boolean commit) {
        if (commit) {
            return uploadFile(file, SYNC_COMMIT);
        } else {
            return uploadFile(file, SYNC_COMMIT_NO);
        }
    }

    /**
     * Upload KiiFiles which have not been synced.
     * 
     * @param files array of KiiFiles to upload
     * @return 0 for success, otherwise see definition in SyncMsg
     */
    public int upload(KiiFile[] files) {
        // Each file is stored without a sync, and the first failure returns at once. Then one full
        // sync runs, even for an empty array.
        int ret = 0;
        for (KiiFile file : files) {
            ret = uploadFile(file, SYNC_COMMIT_NO);
            if (ret != 0) {
                return ret;
            }
        }
        return uploadFile(null, SYNC_COMMIT);
    }

    private int uploadFile(KiiFile kiiFile, int commit) {
        // A null file is the commit-only step used after batch loops: SYNC_COMMIT runs one full
        // two-way sync, and any other mode gives -54.
        if (kiiFile == null)
            return commit == SYNC_COMMIT ? sync("syncmode_generic_twoway_sync", null)
                    : -54;
        // Directories are refused twice: by the KiiFile flag, and by the local path being a
        // directory on disk.
        if (kiiFile.isDirectory())
            throw new UnsupportedOperationException("KiiClient does not support "
                    + "directory upload");

        final String path = kiiFile.getLocalPath();
        File file = null;
        if (!TextUtils.isEmpty(path)) {
            file = new File(path);
        }
        boolean hasFile = file != null ? file.exists() : false;
        if (hasFile) {
            if (file.isDirectory()) {
                throw new UnsupportedOperationException("KiiClient does not support "
                        + "directory upload");
            }
        }

        int ret = 0;
        // A file not yet inserted to PFS needs its local file on disk (-51). With SYNC_COMMIT_NO
        // it is only saved to the DB. Otherwise it is inserted and then synced in the given commit
        // mode.
        if (!kiiFile.isInsertedToPfs()) {

            if (!hasFile) {
                return -51;
            }

            if (commit == SYNC_COMMIT_NO) {
                ret = kiiFile.saveToDb(true, 10);
                Log.v(TAG, "SaveToDb returns:" + ret);
                if (ret != 0) {
                    ret = -8;
                }
            } else {

                ret = insertRecord(kiiFile);
                Log.v(TAG, "Insert Record returns:" + ret);
                if (ret == 0) {
                    ret = syncInternal(commit, kiiFile);
                }
            }
        } else {

            // For an already inserted file, a missing local file is accepted when a server record
            // exists or the file is trashed.
            boolean uploaded = kiiFile.hasServerRecord();
            if (!hasFile && !uploaded && !kiiFile.isTrashed()) {
                return -51;
            }

            ret = updateRecord(kiiFile);
            Log.v(TAG, "Update Record returns:" + ret);
            // Here SYNC_COMMIT_PRIORITY also leads to a full two-way sync, not a single put.
            if (commit != SYNC_COMMIT_NO && ret == 0) {
                ret = sync("syncmode_generic_twoway_sync", null);
            }
        }
        return ret;

    }

    /**
     * Upload a file with priority if it has not been saved to DB yet.
     * 
     * @param file a KiiFile to upload
     * @return 0 for success, otherwise see definition in SyncMsg
     */
    public int uploadFileExpress(KiiFile file) {
        long id = file.getId();
        // Only a file without a local row id is uploaded. A file that already has one gives -56.
        if (id == -1) {
            return uploadFile(file, SYNC_COMMIT_PRIORITY);
        }

        Log.d(TAG, "uploadFileExpress: file id is " + id);
        return -56;
    }

    private int updateRecord(KiiFile file) {

        // Read before the header is built and the DB is saved. The PFS update gets the body flag
        // as it was when this method started.
        final boolean isBodyUpdated = file.bodyUpdated();
        int ret = 0;

        ContentValues header = new ContentValues();
        if (file.isInsertedToPfs()) {
            ret = file.createRecordHeaderForUpdate(header);
        } else {
            ret = file.createRecordHeaderForInsert(header);
        }

        if (ret != 0) {
            return ret;
        }
        // Update DB and PFS
        ret = file.saveToDb(true, 10);
        if (ret != 0) {
            return -8;
        }

        ret = file.updatePFSRecord(header, isBodyUpdated);

        // Result 0 and result 4 both set status 7. Result 4 is also reported as -104. Result 11
        // sets status 11 and is reported as -114. Any other result is reported as a sync error.
        if (ret == 0) {
            file.updateStatusOnDB(7);
        } else if (ret == 4) {
            file.updateStatusOnDB(7);
            return -104;
        } else if (ret == 11) {
            file.updateStatusOnDB(11);
            return -114;
        } else {
            return convertPfsErrorToSyncMsg(ret);
        }
        return 0;
    }

    private int insertRecord(KiiFile file) {
        int ret = file.saveToDb(true, 10);
        if (ret != 0) {
            return -8;
        }

        ret = file.insertPFSRecord();

        // Unlike updateRecord, result 4 here sets status 12 instead of 7, and is reported as -104.
        if (ret == 0) {
            file.updateStatusOnDB(7);
        } else if (ret == 4) {
            file.updateStatusOnDB(12);
            return -104;
        } else if (ret == 11) {
            file.updateStatusOnDB(11);
            return -114;
        } else {
            return convertPfsErrorToSyncMsg(ret);
        }
        return 0;
    }

    /**
     * Reset all data of current user. All pfs and file content previously synced
     * for the current user will be removed. Warning: currently, this is
     * irreversible.
     * 
     * @return 0 for success, otherwise see definition in SyncMsg
     */
    public int wipeOut() {
        try {
            Bundle map = new Bundle();
            int result = 0;

            // The server-side reset runs first. Local preferences, DB rows and folders are cleared
            // afterwards even when it fails. Only a RemoteException skips the local clearing.
            result = SyncManager.getChangeLogger().resetAllRecordsSyncStatus(
                    DatabaseHelper.FileColumns.FILE_CONTENT_URI, map);
            if (result == 0) {
                Log.d(TAG, "wipeOut success on PFS side");
            } else {
                Log.e(TAG, "wipeOut has failed error code:" + result);
            }
            //Clean All SharedPreferences
            SyncPref.clearAllWithoutAppId();
            //Clean All DB
            cleanDb();
            //Clean All File
            cleanFile();

            return result;
        } catch (RemoteException e) {
            Log.e(TAG, "wipeOut RemoteException:" + e.getMessage());
            return -1003;
        }
    }

    private void cleanDb() {

        // Every row of each table is deleted, because the selection is null.
        mContext.getContentResolver().delete(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    null, null);
        mContext.getContentResolver().delete(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                    null, null);
        mContext.getContentResolver().delete(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI,
                    null, null);
        mContext.getContentResolver().delete(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI,
                    null,null);
        mContext.getContentResolver().delete(DatabaseHelper.ProgressColumns.PROGRESS_CONTENT_URI,
                    null,null);

    }

    private static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    private void cleanFile() {
        //delete cache
        File cacheDir = FileUtils.getExternalFilesDir("cache", mContext);
            // Each directory is removed together with its contents. A failure is only logged.
            if (cacheDir.exists()) {
                boolean suc = deleteDir(cacheDir);
                if (!suc) {
                    Log.i(TAG, "Failed to delete file: " + cacheDir);
                }
            }

        //delete pictures
        cacheDir = FileUtils.getExternalFilesDir("pictures", mContext);
        if (cacheDir.exists()) {
            boolean suc = deleteDir(cacheDir);
            if (!suc) {
                Log.i(TAG, "Failed to delete file: " + cacheDir);
            }
        }

        //delete .log
        cacheDir = FileUtils.getExternalFilesDir(".log", mContext);
        if (cacheDir.exists()) {
            boolean suc = deleteDir(cacheDir);
            if (!suc) {
                Log.i(TAG, "Failed to delete file: " + cacheDir);
            }
        }

        //.thumbnail
        cacheDir = FileUtils.getExternalFilesDir(".thumbnail", mContext);
        if (cacheDir.exists()) {
            boolean suc = deleteDir(cacheDir);
            if (!suc) {
                Log.i(TAG, "Failed to delete file: " + cacheDir);
            }
        }
    }

    /**
     * Update share header.
     * 
     * @param guids the guids
     */
    private void updateShareHeader(List<String> guids) {
        // Positions in files match positions in guids. A guid with no local row leaves its slot
        // null.
        KiiFile[] files = new KiiFile[guids.size()];
        for (int i = 0; i < guids.size(); i++) {
            String guid = guids.get(i);
            Log.d(TAG, "UpdateShareHeaderTask: guid is " + guid);
            Cursor c = mContext.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    KiiFile.PROJECTION, "guid" + "=?", new String[] {
                        guid
                    }, null);
            // A failure on one guid is logged and does not stop the remaining guids.
            try {
                if (c != null && c.moveToFirst()) {
                    KiiFile f = KiiFile.createFromCursor(c);
                    f.mLocalUpdateTime = System.currentTimeMillis();
                    f.mShareTime = f.mLocalUpdateTime;
                    Log.d(TAG, "UpdateShareHeaderTask: file is " + f.mLocalPath);
                    files[i] = f;
                    String shareTo = f.getShareToString();
                    if (!TextUtils.isEmpty(shareTo)) {
                        ContentValues cv = new ContentValues();
                        cv.put("ShareTo", shareTo);
                        long luid = c.getLong(c.getColumnIndexOrThrow("_id"));
                        mContext.getContentResolver().update(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                                cv, "_id" + "=" + luid, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null)
                    c.close();
            }
        }
        // Each file is saved and pushed without a sync. The loop in update stops at the first
        // nonzero result, which a null slot produces (-54).
        update(files, false);
    }

    /**
     * Changes display name of current account.<br/>
     * Prerequests: Users should be signned in by connect.<br/>
     * Please note that this API is a blocking manner, it retuns when the
     * changes are done.
     * 
     * @param name the new display name
     * @return 0 for success, otherwise see error definition.
     */
    public int setDisplayName(String name) {
        return idManager.setDisplayName(name);
    }

    /**
     * Sets the profile picture of the user.<br/>
     * Prerequests: Users should be signned in by connect.<br/>
     * Please note that this API is a blocking manner, it retuns when the
     * changes are done.
     * 
     * @param value the value
     * @return 0 for success, otherwise see error definition.
     */
    public int setProfilePic(byte[] value) {
        // The picture is stored and flagged in preferences before the server call.
        SyncPref.setProfilePic(value);
        SyncPref.setUpdateProfile(true);
        return idManager.updateMyProfilePicture();
    }
    
    /**
     * Check if a list of account names are the real Kii Cloud users
     * @param accounts List of account names
     * @param country country code for PHONE accounts
     * @return list of account names or null on error
     */
    public static  List<String> checkIsKiiUser(List<String> accounts, String country) {
        // Any exception is logged and turned into null.
        try {
            return IdentityManager.checkIsKiiUser(accounts, country);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers a handler to receive callback message from KiiClient. This should be called 
     * in application like this: KiiClient.registerCallbackHandler(new Handler(){...})
     * 
     * @param h the handler
     */
    public static void registerCallbackHandler(Handler h) {
        mCallbackHandler = h;
    }

    /** DB callback handler for data insertion, update or delete **/
    public static Handler mDBCallBackHandler;

    /**
     * Registers a handler to receive callback message: DBEVENT_INSERT_DATA,
     * DBEVENT_UPDATE_DATA and DBEVENT_DELETE_DATA. This should be called in
     * application like this: KiiClient.registerDataBaseHandler(new
     * Handler(){...})
     * 
     * @param h the h
     */
    public static void registerDataBaseHandler(Handler h) {
        mDBCallBackHandler = h;
    }

    /**
     * UnRegister a handler that has registered to DataBase event listener.<br/>
     * Please called when application is terminated. 
     * KiiClient.unRegisterDataBaseHandler();
     */
    public static void unRegisterDataBaseHandler() {
        mDBCallBackHandler = null;
    }

    /**
     * Call back message to indicate a data event
     */
    public static final int DBEVENT_INSERT_DATA = 1001;

    /**
     * Call back message to indicate a data event
     */
    public static final int DBEVENT_UPDATE_DATA = 1002;

    /**
     * Call back message to indicate a data event
     */
    public static final int DBEVENT_DELETE_DATA = 1003;

    /**
     * auto update file options
     */
    public static final int AUTO_UPDATE_OFF = 0;

    /**
     * mobile or Wifi
     */
    public static final int AUTO_UPDATE_ON = 1;

    /**
     * only WIFI
     */
    public static final int AUTO_UPDATE_ON_WIFI_ONLY = 2;
    /**
     * Registers a {@link KiiNewEventListener} for callbacks about new sync
     * events.
     * 
     * @param key the key
     * @param listener the listener
     * @return true, if successful
     */
    public boolean registerNewEventListener(Long key, KiiNewEventListener listener) {
        return getSyncObserver().register(key, listener);
    }

    /**
     * Unregister the event listener which is binded in
     * <code>registerNewEventListener</code> function
     * 
     * @param key the key
     */
    public void unregisterNewEventListener(Long key) {
        getSyncObserver().unregister(key);
    }

    /**
     * Change password of the current signed in user.<br/>
     * Prerequests: 1. User should be signed in by connect. 2. oldPassword
     * provided to this interface should be identical to the password that the
     * user used to sign in.
     * 
     * @param oldPassword the old password
     * @param newPassword the new password
     * @return 0 for success
     */
    public int changePassword(String oldPassword, String newPassword) {
        return idManager.changePassword(oldPassword, newPassword);
    }

    /**
     * Gets the count kii file by status.
     * 
     * @param syncStatus Sync status defined in {@link SyncMsg}
     * @return Count of KiiFiles in current device by given status condition
     */
    public int getCountKiiFile(int syncStatus) {
        Cursor cursor = null;
        int retCount = 0;
        try {
            cursor = mContext.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    new String[] {
                        "_id"
                    }, "status" + "=?", new String[] {
                        Integer.toString(syncStatus)
                    }, null);
            // A failed query, like a null cursor, counts as 0.
            if (cursor != null) {
                retCount = cursor.getCount();
            }
        } catch (Exception ex) {
            return retCount;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retCount;
    }

    /**
     * Gets the count all error status KiiFile.
     * 
     * @return Count of KiiFiles in current device with error on it
     */
    public int getCountErrorKiiFile() {
        Cursor cursor = null;
        int retCount = 0;
        try {
            cursor = mContext.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    new String[] {
                        "_id"
                    }, "status" + "<" + 0,
                    null, null);
            if (cursor != null) {
                retCount = cursor.getCount();
            }
        } catch (Exception ex) {
            return retCount;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retCount;
    }

    /**
     * Fetch Kii users by well-formatted phone numbers or emails
     * 
     * @param accounts list of emails/phone numbers
     * @param isMobile if is true parsed accounts as phone number, otherwise as emails
     * @return list of {@link KiiUser}
     */
    public List<KiiUser> fetchKiiUsers(List<String> accounts, boolean isMobile) {
        return IdentityManager.fetchKiiUser(accounts, isMobile);
    }
    /**
     * Sync internal files by priority
     * 
     * @param commit the commit
     * @param file the file
     * @return 0 for success, otherwise see definition in SyncMsg
     */
    private int syncInternal(int commit, KiiFile file) {
        int ret = 0;
        // A null file with SYNC_COMMIT runs a full sync. SYNC_COMMIT_PRIORITY puts only this file,
        // keyed by its local id. Any other mode gives -99.
        if (file == null && commit == SYNC_COMMIT) {
            ret = sync("syncmode_generic_twoway_sync", null);
        } else {
            Bundle map = new Bundle();
            if (commit == SYNC_COMMIT_PRIORITY) {
                Log.d(TAG, "file.id is " + file.mId);
                map.putString("arrangement_generic_put_name_ref/generic_luid", Long.toString(file.mId));
                ret = sync("syncmode_generic_put", map);
            } else if (commit == SYNC_COMMIT) {
                ret = sync("syncmode_generic_twoway_sync", map);
            } else {
                ret = -99;
            }
        }

        return ret;
    }
    
    /**
     * Adds account for current user.<br/>
     * Prerequests: Users should be signned in by connect.<br/>
     * Please note that this API is a blocking manner, it retuns when the
     * changes are done.
     * 
     * @param account the new account
     * @param type the new account type
     * @return 0 for success, otherwise see error definition.
     */
    public int addAccount(String account, String type) {
        return idManager.addAccount(account, type);
    }

    /**
     * Removes account for current user.<br/>
     * Prerequests: Users should be signned in by connect.<br/>
     * Please note that this API is a blocking manner, it retuns when the
     * changes are done.
     * 
     * @param account the removed account
     * @param type the account type
     * @return 0 for success, otherwise see error definition.
     */
    public int removeAccount(String account, String type) {
        return idManager.removeAccount(account, type);
    }

    /**
     * Asks the server to remind the password of the given account, which is
     * an email address or a phone number.<br/>
     * Please note that this API is a blocking manner, it retuns when the changes are done.
     * 
     * @param account the email address or phone number of the account
     * @return 0 for success, otherwise see error definition.
     */
    public int remindPassword(String account) {
        return idManager.remindPassword(account);
    }

    /**
     * Gets the server used disk space.
     * 
     * @return the server used disk space
     */
    public long getServerUsedDiskSpace() {
        return SyncPref.getServerUsedDiskSpace();
    }

    /**
     * Convert pfs error to SyncMsg
     * @param pfsRes the response code from pfs
     * @return SyncMsg.ERROR code
     */

    private static int convertPfsErrorToSyncMsg(int pfsRes) {
        // PFS codes 2 to 10 map to -(100 + code); for example, 4 becomes -104. Every other code
        // maps to -101. Callers pass nonzero codes.
        int res;
        switch (pfsRes) {
            case 2:
                res = -102;
                break;
            case 3:
                res = -103;
                break;
            case 4:
                res = -104;
                break;
            case 5:
                res = -105;
                break;
            case 6:
                res = -106;
                break;
            case 7:
                res = -107;
                break;
            case 8:
                res = -108;
                break;
            case 9:
                res = -109;
                break;
            case 10:
                res = -110;
                break;
            default:
                res = -101;
                break;
        }
        return res;
    }
    
    /**
     * Find the GenericSyncProvider declared in Manifest file.
     * @return authority of found provider, or null
     */
    private static String getAuthority() {
        // The provider is matched by exact class name among this package's providers. The first
        // match wins, and null means none is declared.
        String providerName = GenericSyncProvider.class.getName();

        String authority = null;
        List<ProviderInfo> providers = getContext()
                .getPackageManager().queryContentProviders(getContext().getPackageName(),
                        android.os.Process.myUid(), 0);
        if (providers != null) {
            for (ProviderInfo provider : providers) {
                if (provider.name.equals(providerName)) {
                    authority =  provider.authority;
                    break;
                }
            }
        }

        return authority;
    }
    /**
     * Extract application id from ContentProvider's authority, which should
     * follow the convention: com.brivelor.sync.generic{...}.{appname}
     * @param authority characater value of ContentProvider's authority
     * @return the part after the last '.', or null if the authority does not
     *         follow the convention
     */

    private static String getAppIdFromAuthority(String authority) {
        String appId = null;
        // The app id is whatever follows the last '.'. For example, "com.brivelor.sync.generic.photos"
        // gives "photos". An authority exactly equal to the prefix, or one with another prefix,
        // gives null.
        if (authority.startsWith("com.brivelor.sync.generic") && authority.length()
                > "com.brivelor.sync.generic".length()) {
            appId = authority.substring(authority.lastIndexOf('.') + 1);
        }
        return appId;
    }


    /**
     * Purge the KiiFiles with status 9 from the local DB.
     * 
     * @param purgeContent on whether user want to purge the actual file locally
     * @return number of KiiFiles purged
     */
    public static int purgeDirty(boolean purgeContent) {
        // Reads the static mContext directly. The returned count is the number of rows found,
        // whatever each delete did.
        KiiFile[] files = KiiFileUtil.listBySelection(mContext, "status=9");
        if (files == null) {
            return 0;
        }
        for (KiiFile file : files) {
            file.deleteLocalRecord(purgeContent);
        }
        return files.length;
    }

    /**
     * Gets the a observer to monitor sync events(status change of sync state,
     * download new file, or error event)
     * 
     * @return observer for sync events
     */
    public SyncEventObserver getSyncObserver() {
        return syncObserver;
    }

    /**
     * Refresh the header of the KiiFile.
     * 
     * @param kiiFile the kiiFile need to refresh header
     * @param interrupt passed on to SyncManager
     * @return 0 for success, otherwise see error definition
     */

    public int refreshHeader(KiiFile kiiFile, boolean interrupt) {
        // Uses the same creation error codes as sync.
        try {
            initSync();
        } catch (InterruptedException e) {
            return -19;
        } catch (InstantiationException e) {
            return -103;
        }
        return sync.refreshHeader(kiiFile, interrupt);
    }

    /**
     * Sets the identity server url.
     * 
     * @param url the identity server url
     */
    public void setIdentityUrl(String url) {
        SyncPref.setIdentityUrl(url);
    }
    
    /**
     * Sets the auto update option.
     * 
     * @param isAutoSync one of AUTO_UPDATE_OFF, AUTO_UPDATE_ON and
     *            AUTO_UPDATE_ON_WIFI_ONLY
     */
    public void setAutoUpdate(int isAutoSync) {
        SyncPref.setAutoUpdate(isAutoSync);
    }
    /**
     * Whether need to sync continuously
     * @param isAutoUpdate true for auto sync
     */
    public void setSyncAuto(boolean isAutoUpdate) {
        SyncPref.setSyncAuto(isAutoUpdate);
    }
    
    /**
     * Whether need to generate thumbnails
     * @param generateThumbnail true for generating thumbnails
     */
    public void setGenerateThumbnail(boolean generateThumbnail) {
        SyncPref.setGenerateThumbnail(generateThumbnail);
    }
    
    /**
     * Set obfuscate option for URL query string.
     * @param enable enable obfuscate option or not
     */
    public void setUrlQueryStringObfuscate(boolean enable) {
        SyncPref.setUrlQueryStringObfuscate(enable);
    }
    
    /**
     * Throws for a directory, whether the KiiFile flag says so or its local path is one on disk.
     * An empty or missing path passes.
     */
    private void checkValidDeleteOperation(KiiFile file) {
        if (file.isDirectory()) {
            throw new UnsupportedOperationException("KiiClient does not support "
                    + "directory delete");
        }

        final String path = file.getLocalPath();
        if (!TextUtils.isEmpty(path)) {
            final File f = new File(path);

            if (f.isDirectory()) {
                throw new UnsupportedOperationException("KiiClient does not support "
                        + "directory delete");
            }
        }
    }
    
    /**
     * Set KiiUMInfo to prepare use share feature by other application.<br/>
     * User id, password, account type, app id and app key must not be empty;
     * an empty account name is replaced by the user id.
     * @param kiiUMInfo KiiUMInfo instance
     */
    public void setKiiUMInfo(KiiUMInfo kiiUMInfo) {
        String msg = null;
        // Fields are checked in this order, and the first empty one names the exception. Empty
        // strings are refused as well as null.
        if(TextUtils.isEmpty(kiiUMInfo.getUserId())) {
            msg = "User id";
        } else if(TextUtils.isEmpty(kiiUMInfo.getPassword())) {
            msg = "Password";
        } else if(TextUtils.isEmpty(kiiUMInfo.getAccountType())) {
            msg = "Account type";
        } else if (TextUtils.isEmpty(kiiUMInfo.getAppId())) {
            msg = "App id";
        } else if (TextUtils.isEmpty(kiiUMInfo.getAppKey())) {
            msg = "App key";
        }
        if (!TextUtils.isEmpty(msg)) {
            throw new RuntimeException(msg + " null is not accepted");
        }
        String name = kiiUMInfo.getAccountName();
        // An empty account name is replaced by the user id on the passed object before it is
        // stored.
        if (TextUtils.isEmpty(name)) {
            kiiUMInfo.setAccountName(kiiUMInfo.getUserId());
        }
        SyncPref.addKiiUMInfo(kiiUMInfo);
    }

    /**
     * Get KiiUMInfo from SharedPreferences, return null while in KiiUMInfo is empty in
     * SharedPreferences
     * @return KiiUMInfo
     */
    public KiiUMInfo getKiiUMInfo() {
        String userId = SyncPref.getKiiId();
        String pass = SyncPref.getPassword();
        String accType = SyncPref.getAccountType();
        String accName = SyncPref.getAccountName();
        String appId = SyncPref.getAppId();
        String appKey = SyncPref.getAppKey();
        KiiUMInfo umInfo = null;
        // Only null is checked here, so empty stored strings still produce an object. The account
        // name may be null.
        if (userId != null && pass != null && accType != null && appId != null && appKey != null) {
            umInfo = new KiiUMInfo(getContext(), userId, pass, accType, accName);
        }
        return umInfo;
    }    
    
    /**
     * Get last successful sync timing.<br/>
     * @return millisecond of last successful sync timing.
     */
    public long getLastSuccessfulSyncTime() {
        return SyncPref.getLastSuccessfulSyncTime();
    }
    
    public void setServerBaseUrl(String url) {
        SyncPref.addServerUrls(url);
    }
    
    /**
     * Set AutoPurgeServerDeleteContent which is used to decide whether need to automatically delete the 
     * files which download from server.
     * @param autoPurge - whether need to automatically delete the files which download from server.
     */
    public void setAutoDelete(boolean autoPurge) {
        SyncPref.setAutoPurgeServerDeleteContent(autoPurge);
    }
}
