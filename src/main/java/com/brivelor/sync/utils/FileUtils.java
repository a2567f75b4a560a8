package com.brivelor.sync.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers for app storage folders, MD5 hex digests and file I/O. Failures are logged or
 * printed and reported as null or false rather than thrown.
 */
public class FileUtils {

    /**
     * Kii Subfolder inside the folder where to store pictures and videos
     */
    public static final String PICTURE_DIR = "pictures";

    /**
     * Folders to store internal file (only readable by APP itself)
     */
    // Point the Gallery to ignore folder
    public static final String THUMBNAIL_DIR = ".thumbnail";
    public static final String CACHE_DIR = "cache";
    public static final String LOG_DIR = ".log";
    public static final String AVATAR_DIR = "avatar";
    public static final String TMP_DIR = "tmp";

    public static final String TAG = "FileUtils";


    /**
     * Return a File pointer that supports . notation
     *
     * @param type    subfolder name
     * @param context
     * @return a new File object specifies the subfolder, or null if it could not be created
     */
    public static File getExternalFilesDir(String type, Context context) {
        // Context.getExternalFilesDir exists from API 8 and returns null when external storage is
        // unavailable. In that case the same path is built by hand below.
        if (Build.VERSION.SDK_INT > 7) {
            File f = context.getExternalFilesDir(type);
            if (f != null) {
                return f;
            }
        }

        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/data/" +
                context.getPackageName() +
                "/" +
                type;
        File f = new File(filename);
        if (!f.exists()) {
            // Returns null if the directory cannot be created, so callers must null-check the
            // result.
            boolean suc = f.mkdirs();
            if (!suc) {
                Log.i(TAG, "Failed to create dir: " + f);
                return null;
            }
        }
        return f;
    }

    /**
     * This function will return a internal file
     *
     * @param type
     * @param context
     * @return
     */
    public static File getInternalFilesDir(String type, Context context) {
        // getDir creates the directory when it is absent. The result is returned even if the
        // mkdirs below fails.
        File f = context.getDir(type, Context.MODE_PRIVATE);

        if (!f.exists()) {
            boolean suc = f.mkdirs();
            if (!suc) {
                Log.i(TAG, "Failed to create dir" + f);
            }
        }
        return f;
    }


    /**
     * Computes the MD5 digest of a file's content.
     *
     * @param filename file to be processed MD5
     * @return {String} a string instance containing hex representation of message digest or null when error condition
     **/
    public static String createFingerPrint(String filename) {
        // open file for streaming
        FileInputStream fis = null;
        // initialise local variables
        byte[] buffer = new byte[8192];
        int numRead = 0;

        String md5Value = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(filename);
            InputStream in = new BufferedInputStream(fis);

            // iterate to read content
            while ((numRead = in.read(buffer)) > 0) {
                md5.update(buffer, 0, numRead);
            }

            // The 16-byte MD5 digest becomes 32 uppercase hex characters.
            md5Value = toHexString(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Any failure above leaves the result null.
            closeSilently(fis);
        }

        return md5Value;
    }

    /**
     * Null is ignored, and every Throwable from close is swallowed, including Errors.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                // do nothing
            }
        }
    }

    // Helper method for converting bytes to a HEX string.
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking before the unsigned shift stops sign extension, so byte 0xF3 (-13) gives 'F'
            // then '3'. The output is always twice the input length.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    // Hex digit characters used by toHexString
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Utility functions for User Layer
     */
    public static int getFileSize(File file) {
        long size = file.length();
        // Files over Integer.MAX_VALUE bytes (about 2 GiB) report -1 instead of a wrapped negative
        // int.
        if (size > Integer.MAX_VALUE) {
            // there is no way to tell the size;
            size = -1;
        }
        return (int) size;
    }

    /**
     * Create a hash key from:
     *
     * @param fileName
     * @param kiiType
     * @param mimeType
     * @param size
     * @param localUpdateTime
     * @return
     */
    public static String createUniqueKey(String fileName, String kiiType, String mimeType, String size, String localUpdateTime) {

        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // Fields are joined with no separator, and null fields become the text "null". The key
            // is the uppercase hex MD5 of that UTF-8 text.
            String msg = fileName + kiiType + mimeType + size + localUpdateTime;
            byte[] uniqueKey = md5.digest(msg.getBytes("UTF-8"));

            return toHexString(uniqueKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get file bytes
     *
     * @param localPath
     * @return
     */
    public static byte[] getFileBytes(String localPath) {
        FileInputStream is = null;
        try {
            File f = new File(localPath);
            is = new FileInputStream(f);
            byte[] data = new byte[is.available()];
            is.read(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeSilently(is);
        }
        return null;
    }

    public static boolean isInFolder(File folder, File file) {

        String rootpath = folder.getAbsolutePath();
        String filepath = file.getAbsolutePath();
        // This is a plain prefix comparison of absolute path strings.
        if (filepath.startsWith(rootpath)) {
            return true;
        }
        return false;
    }

    public static boolean isInThumbnailFolder(File file, Context context) {
        // The internal folder is checked first, and looking it up creates it if absent.
        File thumbnailFolder = getInternalFilesDir(THUMBNAIL_DIR, context);
        if (isInFolder(thumbnailFolder, file)) {
            return true;
        }

        thumbnailFolder = getExternalFilesDir(THUMBNAIL_DIR, context);
        // The external lookup returns null when storage is unavailable.
        if (thumbnailFolder != null && isInFolder(thumbnailFolder, file)) {
            return true;
        }
        return false;
    }

    /**
     * Please make sure the file is in the thumbnail folder so that you will not
     * delete unexpected file
     *
     * @param context
     * @param thumbnail
     */
    public static void deleteThumbnail(Context context, String thumbnail) {
        // Null or empty paths are ignored, and only files under a thumbnail folder are deleted. A
        // failed delete is only logged.
        if (!TextUtils.isEmpty(thumbnail)) {
            File f = new File(thumbnail);
            if (isInThumbnailFolder(f, context)) {
                boolean suc = f.delete();
                if (!suc) {
                    Log.i(TAG, "Failed to delete thumbnail: " + f);
                }
            }
        }
    }

    /**
     * Save contact picture to internal storage
     *
     * @param data
     */
    public static String saveContactPic(byte[] data, Context context) {
        File dir = FileUtils.getInternalFilesDir(AVATAR_DIR, context);
        if (!dir.exists()) {
            boolean suc = dir.mkdirs();
            if (!suc) {
                Log.i(TAG, "Failed to create dir: " + dir);
            }

            // Add a .nomedia file so the media scanner ignores this folder
            File nomeida = new File(dir, ".nomedia");
            try {
                nomeida.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The name is the current time in milliseconds. A second save in the same millisecond
        // reuses the name, and FileOutputStream replaces the earlier file.
        String newname = System.currentTimeMillis() + ".jpg";
        File newFile = new File(dir, newname);

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(newFile);
            fout.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            closeSilently(fout);
            newFile.delete();
            return null;
        } finally {
            try {
                fout.close();
            } catch (Exception e) {
            }
        }
        // The path is returned only when the write succeeded; otherwise null is returned.
        return newFile.getAbsolutePath();
    }
}
