package com.brivelor.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.provider.GenericSyncProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provide a set of helper methods to manipulate local KiiFile
 * locally.
 *
 */
public class KiiFileUtil {
    private static final String TAG = "KiiFileUtil";

    private KiiFileUtil() {

    }

    /**
     * Rename the folder name of a list of files for local
     *
     * @param files Original files to be renamed.
     * @param oldPath old folder path
     * @param newName the new folder name after rename
     */
    public static void rename(KiiFile[] files, String oldPath, String newName) {
        for (KiiFile file : files) {
            String newResourceUrlString = getNewResourceUrl(file.getResourceUrl(), oldPath, newName);
            file.setResourceUrl(newResourceUrlString);
            Uri newResouceUri = Uri.parse(newResourceUrlString);
            String filePath = newResouceUri.getPath();
            file.setLocalPath(filePath);
            file.setUpdateTime(System.currentTimeMillis());
            file.setUniqueKey(file.createUniqueKey());
            file.setBucketName(newName);
            file.setBucketId(KiiFile.createBucketId(newResourceUrlString));
        }
    }

    /**
     * Rename the folder name of a list of files for local. Only files that
     * exist locally under the new path are updated.
     *
     * @param files     Folder's list(old path), This folder should already exist
     *                  locally
     * @param oldPath   old folder path
     * @param newFolder new folder name
     * @return It should return an array of result values corresponding to each
     * folder, 0 if rename local successfully, -51 if the renamed file
     * does not exist locally.
     */
    public static int[] rename2(KiiFile[] files, String oldPath, String newFolder) {
        final int count = files.length;
        final int[] result = new int[count];

        for (int i = 0; i < files.length; i++) {
            final KiiFile kiiFile = files[i];
            String newResourceUrlString = getNewResourceUrl(kiiFile.getResourceUrl(), oldPath, newFolder);
            Uri newResouceUri = Uri.parse(newResourceUrlString);
            String filePath = newResouceUri.getPath();
            // An empty path from the parsed URL counts as not local.
            final File file = !TextUtils.isEmpty(filePath) ? new File(filePath) : null;
            final boolean hasLocal = file != null ? file.exists() : false;
            if (hasLocal) {
                kiiFile.setResourceUrl(newResourceUrlString);
                kiiFile.setLocalPath(filePath);
                kiiFile.setUpdateTime(file.lastModified());
                kiiFile.setUniqueKey(kiiFile.createUniqueKey());
                kiiFile.setBucketName(newFolder);
                kiiFile.setBucketId(KiiFile.createBucketId(newResourceUrlString));
                // Virtual root and path are refreshed from the new local path here; rename does
                // not do this.
                setDefaultVirtualRootAndPath(kiiFile, filePath);
                result[i] = 0;
            } else {
                result[i] = -51;
            }
        }

        return result;
    }

    /**
     * Swaps the last segment of oldPath for newName, keeping its parent, e.g. oldPath
     * "/sdcard/pics/old", newName "new" gives "/sdcard/pics/new". With no '/' in oldPath the
     * parent is empty and newPath is just newName.
     */
    private static String getNewResourceUrl(String resourceUrl, String oldPath, String newName) {
        String oldBase = oldPath.substring(0, oldPath.lastIndexOf('/') + 1);
        String newPath = oldBase + newName;
        // paths are literal text, not regular expressions
        return resourceUrl.replaceFirst(Pattern.quote(oldPath), Matcher.quoteReplacement(newPath));
    }

    /**
     * Create the Kii file from filepath.
     *
     * @param filepath the file path for creating Kii file
     * @return the Kii file built for filepath
     */
    public static KiiFile createKiiFileFromFile(String filepath) {
        final KiiFile file = KiiFile.createFromFile(filepath, null);
        return file;
    }

    /**
     * Create the Kii file from cachedUri.
     *
     * @param context   the context used for getting file path.
     * @param cachedUri the uri of the file.
     * @return the created Kii file.
     */
    public static KiiFile createKiiFileFromUri(Context context, Uri cachedUri) {
        KiiFile file = null;
        Cursor c = null;
        try {
            if (isFromSync(cachedUri)) {
                c = context.getContentResolver().query(cachedUri, KiiFile.PROJECTION, null, null, null);
                if (c != null && c.moveToFirst()) {
                    c.moveToFirst();
                    file = KiiFile.createFromCursor(c);
                }
            } else if (isFromMediaStoreImage(cachedUri)) {
                c = context.getContentResolver().query(cachedUri, MediaUtils.IMAGES_PROJECTION, null, null, null);
                if (c != null && c.moveToFirst()) {
                    file = KiiFile.createFromMediaStore(c, 0);
                }
            } else if (isFromMediaStoreVideo(cachedUri)) {
                c = context.getContentResolver().query(cachedUri, MediaUtils.VIDEO_PROJECTION, null, null, null);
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

    /**
     * List all locally cached files and folders.
     *
     * @param context used to access sync content provider.
     * @return the array of all locally cached files and folders.
     */
    public static KiiFile[] listAll(Context context) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        fileList.addAll(getKiiFiles(context, KiiFile.LIST_FILE_SELECTION));
        fileList.addAll(getKiiFolders(context, true));
        final KiiFile[] filesArray = fileList.toArray(new KiiFile[fileList.size()]);
        return filesArray;
    }

    /**
     * List all locally files, excluding folders.
     *
     * @param context used to access sync content provider.
     * @return the array of files, does not contain folders.
     */
    public static KiiFile[] listKiiFiles(Context context) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        fileList.addAll(getKiiFiles(context, KiiFile.LIST_FILE_SELECTION));
        final KiiFile[] filesArray = fileList.toArray(new KiiFile[fileList.size()]);
        return filesArray;
    }

    /**
     * List all files in trash.
     *
     * @param context used to access sync content provider.
     * @return file array of all files in trash.
     */
    public static KiiFile[] listTrashFiles(Context context) {
        return listByCategory(context, "trash");
    }

    /**
     * List files by selection clause of SQL.
     *
     * @param context   used to access sync content provider.
     * @param selection selection clause for the where clause of SQL.
     * @return array of files that matches the selection criteria.
     */
    public static KiiFile[] listBySelection(Context context, String selection) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        fileList.addAll(getKiiFilesBySelection(context, selection));
        final KiiFile[] filesArray = fileList.toArray(new KiiFile[fileList.size()]);
        return filesArray;
    }

    /**
     * List all folders locally.
     *
     * @param context      used to access sync content provider.
     * @param includeShare true for including shared folders, false otherwise.
     * @return array of all folders.
     */
    public static KiiFile[] listAllFolder(Context context, boolean includeShare) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        fileList.addAll(getKiiFolders(context, includeShare));
        final KiiFile[] filesArray = fileList.toArray(new KiiFile[fileList.size()]);
        return filesArray;
    }

    /**
     * Only the authority is compared, so any path under the sync provider counts; a null URI or
     * empty authority is rejected.
     */
    private static boolean isFromSync(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.getAuthority())) return false;

        return uri.getAuthority().contentEquals(GenericSyncProvider.AUTHORITY);
    }

    /**
     * Prefix match, so single-item URIs such as the table URI plus "/12" also count.
     */
    private static boolean isFromMediaStoreImage(Uri uri) {
        return uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
    }

    private static boolean isFromMediaStoreVideo(Uri uri) {
        return uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }

    static List<KiiFile> getKiiFiles(Context context, String selection) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI, KiiFile.PROJECTION, selection, null, null);
            // A null cursor yields an empty list.
            if (c != null) {
                while (c.moveToNext()) {
                    final KiiFile f = KiiFile.createFromCursor(c);
                    fileList.add(f);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return fileList;
    }

    /**
     * Get all KiiFolders from sync content provider.
     *
     * @param context      used to access sync content provider.
     * @param includeShare true for including folder that shared to user,
     *                     false otherwise.
     * @return list of KiiFile that represent folders.
     */
    public static List<KiiFile> getKiiFolders(Context context, boolean includeShare) {
        // Folders are the distinct bucket id and name pairs among listed files, newest first. Rows
        // with status 9 or an empty or null bucket id are skipped. Without includeShare only rows
        // with ShareFrom 0 count.
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        String where = KiiFile.LIST_FILE_SELECTION + " and ";
        if (includeShare) {
            where += "status" + "!=" + 9 + " AND " +
                    "bucket_id" + " IS NOT NULL AND " + "bucket_id" + " != ''";

        } else {
            where += "status" + "!=" + 9 + " AND " +
                    "bucket_id" + " IS NOT NULL AND " + "bucket_id" + " != ''" +
                    " AND " + "ShareFrom" + "=" + "0";
        }

        Cursor c = null;
        try {
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI, new String[]{
                    "distinct " + "bucket_id", "bucket_name"}, where, null, "CreationTime" + " DESC");
            if (c != null) {
                while (c.moveToNext()) {
                    KiiFile f = KiiFile.createFolderFromCursor(c);
                    fileList.add(f);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return fileList;
    }

    /**
     * List all local files with specified file category.
     *
     * @param context  used to access sync content provider.
     * @param category the file category to be listed.
     * @return array of files that belongs to specified category.
     */
    public static KiiFile[] listByCategory(Context context, String category) {
        if (category == null) return null;

        List<KiiFile> fileList = new ArrayList<KiiFile>();

        Cursor c = null;

        try {
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI, KiiFile.PROJECTION, "SeemsLike" + "=?", new String[]{category}, "CreationTime" + " DESC");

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

        final KiiFile[] filesArray = fileList.toArray(new KiiFile[fileList.size()]);
        return filesArray;
    }

    private static List<KiiFile> getKiiFilesBySelection(Context context, String selection) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI, KiiFile.PROJECTION, selection, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    final KiiFile f = KiiFile.createFromCursor(c);
                    fileList.add(f);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return fileList;
    }

    /**
     * LIKE prefix match on the resource URL, so entries in nested folders are listed too. Returns
     * null, not an empty array, when nothing matches.
     */
    public static KiiFile[] listFilesInFolder(String folderPath) {
        String selection = "ResourceURL like ?";
        return listFileByFilter(selection, new String[]{folderPath + "%"});
    }

    /**
     * Uses the client's stored context, not a caller's. Returns null when the query yields no
     * cursor or no rows; otherwise newest first.
     */
    static KiiFile[] listFileByFilter(String selection, String[] selectionArgs) {
        List<KiiFile> fileList = new ArrayList<KiiFile>();

        Cursor c = null;
        KiiFile[] files;
        try {
            c = KiiClient.getContext().getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI, KiiFile.PROJECTION, selection, selectionArgs, "CreationTime" + " DESC");
            if (c != null && c.moveToFirst()) {
                do {
                    final KiiFile f = KiiFile.createFromCursor(c);
                    fileList.add(f);
                } while (c.moveToNext());
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        files = new KiiFile[fileList.size()];
        for (int i = 0; i < fileList.size(); i++) {
            files[i] = fileList.get(i);
        }
        return files;
    }

    /**
     * Return MimeType of the fileName guessed from its extension, or
     * "application/octet-stream" if it can't be determined.
     *
     * @return String mimetype of content
     */
    public static String getMimeTypeFromFilePath(String filePath) {
        int pos = filePath.lastIndexOf('.');
        if (pos != -1) {
            String extension = filePath.substring(pos + 1);
            MimeTypeMap map = MimeTypeMap.getSingleton();
            String ret = map.getMimeTypeFromExtension(extension);
            if (!TextUtils.isEmpty(ret)) {
                return ret;
            }
        }
        return "application/octet-stream";
    }

    /**
     * Return the kiiType by the mimeType.
     * <p/>
     * It follows the rule as below.
     * 1. Use the "type map" added previously by ${@link KiiFileUtil#putTypeMap(String, String)}
     * 2  If the mimeType is not exists in type map, it is set to "Image" for image types,
     * "Video" for video types and "File" otherwise.
     *
     * @param mimeType
     * @return kiiType
     */
    static String getKiiTypeFromMimeType(String mimeType) {
        String kiiType = KiiTypeMap.getInstance().getKiiTypeByMimeType(mimeType);
        if (TextUtils.isEmpty(kiiType)) {
            String mimeTypeLower = mimeType.toLowerCase();
            if (mimeTypeLower.startsWith("image")) {
                kiiType = "Image";
            } else if (mimeTypeLower.startsWith("video")) {
                kiiType = "Video";
            } else {
                kiiType = "File";
            }
        }

        return kiiType;
    }

    /**
     * Set KiiFile's default virtual file system and relative path
     *
     * @param kiiFile
     * @param absolutePath
     */
    static void setDefaultVirtualRootAndPath(KiiFile kiiFile, String absolutePath) {
        if (TextUtils.isEmpty(absolutePath)) {
            return;
        }
        String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (absolutePath.startsWith(extStorage)) {
            kiiFile.mVirtualRoot = "ANDROID_EXT";
            // The +1 drops the separator after the storage root.
            kiiFile.mVirtualPath = absolutePath.substring(extStorage.length() + 1);
        } else {
            kiiFile.mVirtualRoot = "ANDROID_ROOT";
            kiiFile.mVirtualPath = absolutePath.substring(1);
        }
    }

    /**
     * Add the MimeType to type mapping to KiiType into the in memory map.
     *
     * @param mimeType the mime type of the file e.g. image/jpeg
     * @param type     the type of file for KiiCloud
     */
    public static void putTypeMap(String mimeType, String type) {
        // Null mime types or types are ignored, since the backing ConcurrentHashMap rejects null
        // keys and values.
        if (mimeType == null || type == null) return;

        KiiTypeMap.getInstance().put(mimeType, type);
    }

    /**
     * Returns 0 on success and then appends the absolute target path to finalDestPath; otherwise
     * finalDestPath is left as is. -54 means the source is missing or not a regular file, -115
     * that the target already exists, and -116 any I/O error, including one while closing.
     */
    static int copyFile(String srcPath, String destPath, StringBuilder finalDestPath) {
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.exists() || !src.isFile()) {
            return -54;
        }

        if (dest.isFile()) {
            if (dest.exists()) {
                return -115;
            }
        } else if (dest.isDirectory()) {
            if (!dest.exists()) {
                return -51;
            }
            // Copying into a directory keeps the source's name, taken after its last '/'.
            dest = new File(dest, srcPath.substring(srcPath.lastIndexOf("/") + 1));
            if (dest.exists()) {
                return -115;
            }
        }

        int ret = 0;
        FileInputStream from = null;
        FileOutputStream to = null;
        try {
            from = new FileInputStream(src);
            to = new FileOutputStream(dest);
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = from.read(buffer)) != -1) {
                to.write(buffer, 0, bytesRead);
            }
        } catch (IOException ioe) {
            ret = -116;
            ioe.printStackTrace();
        } finally {
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                    ret = -116;
                    e.printStackTrace();
                }
            }

            if (to != null) {
                try {
                    to.close();
                } catch (IOException e) {
                    ret = -116;
                    e.printStackTrace();
                }
            }
        }

        if (ret == 0) {
            finalDestPath.append(dest.getAbsolutePath());
        }

        return ret;
    }
}
