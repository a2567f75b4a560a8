/*
 * Downloads file bodies for rows of the file table at DatabaseHelper.FileColumns.FILE_CONTENT_URI
 * and tracks progress in each row's status column. getBodyID picks the next row to fetch, and
 * requestDownload sets a row's status to 4. downloadHttpGet sets status 5, fetches the body
 * through downloadFile into the cached KiiSync folder, then writes status 1 together with
 * LocalPath and ShareTimestamp. getDestFile and appendSuffixIfExist choose a file name that does
 * not collide with an existing file. downloadKiiFile separately copies a KiiFile's remote path
 * into a file the caller chooses.
 */
package com.brivelor.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadHelper {

    public static final String TAG = "DownloadHelper";
    /**
     * Row ids that getBodyID skips. Nothing in this class adds to the list; it is a plain static
     * ArrayList shared by every caller.
     */
    public static ArrayList<Integer> fileBodyErrorList = new ArrayList<Integer>();

    /**
     * Get first file which need to be downloaded
     */
    public static int getBodyID(Context ctx, boolean isDownloadManager) {
        Cursor cursor = null;
        int fileID = -1;
        try {
            // Matches rows that have a LocalPath and status 5 or 4, plus status 3 when
            // isDownloadManager is true; each branch closes the parenthesis opened here.
            String where = "LocalPath" + " is not NULL AND ("
                    + "status" + "=" + "'" + "5" + "'";
            if(!isDownloadManager) {
                where += " OR " + "status" + "=" + "'" + "4" + "')";
            } else {
                where += " OR " + "status" + "=" + "'" + "4" + "'" + " OR "
                    + "status" + "=" + "'" + "3" + "')";
            }
            cursor = ctx.getContentResolver().query(
                    DatabaseHelper.FileColumns.FILE_CONTENT_URI, null, where, null, null);
            if (cursor != null) {
                // Stops at the first id that is not in fileBodyErrorList, and resets fileID to -1
                // for each listed id. The result is therefore -1 for a null or empty cursor or
                // when every row is listed; for example, rows 7 and 9 with 7 listed return 9.
                while (cursor.moveToNext()) {
                    fileID = cursor.getInt(cursor.getColumnIndex("_id"));
                    Log.i(TAG, "Download file body for " + fileID);
                    if (!fileBodyErrorList.contains(new Integer(fileID))) {
                        break;
                    } else {
                        fileID = -1;
					}
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileID;
    }

    /**
     * Get FileGUID By FileID
     */
    public static String getFileGUID(Context ctx, int fileID) {
        String fileGUID = null;
        Cursor c = null;
        try {
            String where = "_id" + "=" + "'" + fileID + "'";
            c = ctx.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    new String[] {"guid", "LocalPath"}, where, null,
                    null);
            if (c != null) {
                // Only the first matching row's guid is taken.
                if (c.moveToFirst()) {
                    fileGUID = c.getString(c.getColumnIndexOrThrow("guid"));
                }
                c.close();
            }
            return fileGUID;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Mark a file as waiting to be downloaded
     */
    public static int requestDownload(Context ctx, long fileID) {
        Cursor c = null;
        try {
            Log.d(TAG, "Request download fileID :" + fileID);

            String where = "_id" + "=" + "'" + fileID + "'";
            ContentValues cv = new ContentValues();
            cv.put("status", Integer.valueOf(4));
            // Returns 0 if at least one row with that id now has status 4, and -50 if no row
            // matched.
            if (ctx.getContentResolver().update(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv, where, null) > 0) {
                return 0;
            }
            return -50;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Get FilePath use httpClient api
     */
    public static String downloadHttpGet(Context context, int fileID, String url)
            throws OperationFailedException {
        Cursor c = null;
        
        try {
            Log.d(TAG, "downloadBodyFiles fileID :" + fileID);
            String guid = null;
            String where = "_id" + "=" + "'" + fileID + "'";
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    new String[] {"guid"}, where, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    guid = c.getString(c.getColumnIndexOrThrow("guid"));

                    // An empty guid, or an empty path from SyncPref.getDownloadHttpGetUrl, returns
                    // null before the row's status is changed.
                    if (TextUtils.isEmpty(guid)) {
                        return null;
                    }
                    // The path derived from the guid becomes the local destination name, while the
                    // url argument is what is actually fetched.
                    String path = SyncPref.getDownloadHttpGetUrl(guid);

                    if (TextUtils.isEmpty(path)) {
                        return null;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("status", Integer.valueOf(5));
                    // Status 5 is written before the transfer, and the download runs only if that
                    // update touched a row. If downloadFile returns null or throws, the row keeps
                    // status 5, which getBodyID's filter still selects.
                    if (context.getContentResolver().update(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv, where,
                            null) > 0) {
                        String filename = downloadFile(context, url, path);
                        // On success the row gets status 1, the absolute local path and the
                        // current time in milliseconds.
                        if (!TextUtils.isEmpty(filename)) {
                            cv = new ContentValues();
                            cv.put("status", Integer.valueOf(1));
                            cv.put("LocalPath", filename);
                            cv.put("ShareTimestamp", System.currentTimeMillis());
                            if (context.getContentResolver().update(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                                            cv, where, null) > 0) {
                                return filename;
                            } else {
                                Log.e(TAG, "update DB failed for download file with id:" + fileID);
                                return null;
                            }
                        }
                    }
                }
            }
            // Every route that drops out of the nested checks ends here, including a status update
            // that touched no row and an empty download result.
            Log.e(TAG, "File not found in DB:" + fileID);
            return null;
        } catch (ClientProtocolException cpe) {
            throw new OperationFailedException("ClientProtocolException:" + cpe.getMessage());
        } catch (IOException ioe) {
            throw new OperationFailedException("IOException:" + ioe.getMessage());
        } catch (Exception e) {
            throw new OperationFailedException("Exception:" + e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
    }

    private static final String KII_SYNC_FOLDER = "KiiSync";
    private static File kiiSync = null;

    /**
     * Get KiiSync Folder
     */
    public static synchronized File getFileSyncFolder(Context context) throws IOException {
        if (kiiSync == null) {
            File externalStorageDir = FileUtils.getExternalFilesDir(
                    "", context);
            // When no external files directory is available, nothing is cached and null is
            // returned, so the next call tries again.
            if (externalStorageDir != null) {
                kiiSync = new File(externalStorageDir, KII_SYNC_FOLDER);
                if (!kiiSync.exists()) {
                    // mkdir creates only the last path level, so it depends on the external
                    // directory already existing.
                    if (!kiiSync.mkdir()) {
                        throw new IOException("failed to create directory: " + kiiSync);
                    }
                }
            }
        }
        return kiiSync;
    }

    /**
     * Get Dest File
     */
    public static File getDestFile(Context context, String name) throws IOException {
        // get file name
        String destName = name;
        // get folder
        File fileSyncFolder = getFileSyncFolder(context);
        // concat folder with file name
        File file = new File(fileSyncFolder, destName);

        // check file exist, return a available name
        return appendSuffixIfExist(file);
    }

    /**
     * create name for local file if exist
     */
    public static File appendSuffixIfExist(File file) {
        File destFile;
        if (file.exists()) {
            StringBuilder sb = new StringBuilder(file.getName());
            // For example, an existing "photo.jpg" becomes "photo-<millis>.jpg", "a.tar.gz"
            // becomes "a.tar-<millis>.gz", and "notes" becomes "notes-<millis>". Only one suffixed
            // name is tried.
            String suffix = "-" + System.currentTimeMillis();
            int pos = sb.lastIndexOf(".");
            if (pos == -1) {
                sb.append(suffix);
            } else {
                sb.insert(pos, suffix);
            }
            destFile = new File(file.getParentFile(), sb.toString());
        } else {
            destFile = file;
        }
        return destFile;
    }

    /**
     * Download Files from url
     */
    public static String downloadFile(Context context, String url, String destFile)
            throws ClientProtocolException, IOException {

        Log.d(TAG, "downloadFile: url is " + url + ", destFile is " + destFile);
        // A new client is created for each call and shut down in the finally block, which releases
        // its connections even when the request throws.
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet get = new HttpGet(url);

            // The destination is resolved before the request, so a folder failure throws
            // IOException before any network traffic.
            File f = DownloadHelper.getDestFile(context, destFile);
            HttpResponse response = client.execute(get);

            // Any status other than 200, or a response without an entity, returns null without
            // creating the output file.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity e = response.getEntity();
                if (e != null) {
                    InputStream s = null;
                    FileOutputStream out = null;
                    try {
                        s = response.getEntity().getContent();
                        out = new FileOutputStream(f);
                        // Copies in 1 KB chunks until read reports end of stream with -1.
                        byte[] buffer = new byte[1024];
                        int count = -1;
                        while ((count = s.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                        out.flush();
                    } finally {
                        // close logs and swallows its own IOException, so a failed close never
                        // replaces an exception already in flight.
                        close(out);
                        close(s);
                    }
                    return f.getAbsolutePath();
                }
            }
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Copies srcFile's remote path into destFile and creates any missing parent folders. Every
     * failure is thrown rather than returned as null, and the checks before the request cost no
     * network traffic.
     */
    public static void downloadKiiFile(File destFile, KiiFile srcFile, boolean overwrite)
            throws IOException {
        String remotePath = srcFile.getRemotePath();
        // A null remote path throws the unchecked IllegalArgumentException instead of an
        // IOException.
        if (remotePath == null) {
            Log.e(TAG, "remotePath is empty");
            throw new IllegalArgumentException("remotePath is empty");
        }

        // When overwrite is false, an existing destination is rejected before any folder is
        // created or request is sent.
        if (!overwrite && destFile.exists()) {
            throw new IOException("File already exist:" + destFile.getAbsolutePath());
        }

        File destFolder = destFile.getParentFile();
        // getParentFile returns null for a bare relative name such as "a.txt".
        if (destFolder == null) {
            throw new IOException("Cannot create folder for file: " + destFile);
        }
        if (!destFolder.exists()) {
            if (!destFolder.mkdirs()) {
                throw new IOException("Failed to create folder for file: " + destFile);
            }
        }

        HttpGet httpGet = new HttpGet(remotePath);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(httpGet);

        StatusLine statusLine = response.getStatusLine();

        // The thrown message carries both the status code and the reason phrase.
        if (statusLine.getStatusCode() != 200) {
            throw new IOException("Code: " + statusLine.getStatusCode() + "; Reason:"
                    + statusLine.getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            throw new IOException("Cannot read file content.");
        }

        InputStream input = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            input = entity.getContent();
            fos = new FileOutputStream(destFile);
            bos = new BufferedOutputStream(fos);

            int len = -1;
            byte[] buffer = new byte[1024];
            // The loop stops on any read result of 0 or less.
            while ((len = input.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
        } finally {
            // The buffered stream is closed first so that its pending bytes are flushed into fos
            // while fos is still open.
            close(bos);
            close(fos);
            close(input);
        }
    }

    /**
     * Accepts null so that finally blocks can pass streams that were never opened.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }
        }
    }

}
