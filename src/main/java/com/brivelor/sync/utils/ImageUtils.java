package com.brivelor.sync.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails and resized copies of image files.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /** Longest side of a resized copy, in pixels. */
    private static final int RESIZED_MAX_SIDE = 1024;
    /** Longest side of a mini thumbnail, and the side of a square micro one. */
    private static final int MINI_SIDE = 512;
    private static final int MICRO_SIDE = 96;

    /**
     * Decodes the image subsampled to about the thumbnail's size: a mini thumbnail keeps the
     * image's shape, a micro one is cropped square.
     * @param kind MediaStore.Images.Thumbnails.MINI_KIND or MICRO_KIND
     * @return the thumbnail, or null when the file can't be decoded
     */
    public static Bitmap createImageThumbnail2(Context context, String path, int kind) {
        boolean micro = kind == MediaStore.Images.Thumbnails.MICRO_KIND;
        int side = micro ? MICRO_SIDE : MINI_SIDE;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        if (longest <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, longest / side);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        if (micro) {
            return ThumbnailUtils.extractThumbnail(bitmap, side, side, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    /**
     * Writes a JPEG copy of the image, scaled down to RESIZED_MAX_SIDE, into the cache folder.
     * @return the copy's path, or null when the image is already small enough or can't be read
     */
    public static String resizeImage(Context context, String localPath, String uniqueKey) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        if (longest <= RESIZED_MAX_SIDE) {
            return null;
        }
        Bitmap source = BitmapFactory.decodeFile(localPath);
        if (source == null) {
            return null;
        }
        float scale = (float) RESIZED_MAX_SIDE / longest;
        Bitmap resized = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale),
                Math.round(source.getHeight() * scale), true);
        File out = new File(context.getCacheDir(), uniqueKey + ".jpg");
        try (FileOutputStream os = new FileOutputStream(out)) {
            resized.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            Log.e(TAG, "resizeImage failed", e);
            return null;
        }
        return out.getAbsolutePath();
    }
}
