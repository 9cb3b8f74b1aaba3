/*
 * Bitmap helpers: decoding a file at reduced size, allocating a blank bitmap without letting
 * OutOfMemoryError escape, and drawing a scaled copy. Each returns a new bitmap that the caller
 * owns and must recycle or drop.
 */
package com.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtil {

    /** Decodes the image file at 1/sampleSize of its size (ARGB_8888); null if it cannot be read. */
    public static Bitmap getBitmap(String path, int sampleSize) {
        return getBitmap(path, sampleSize, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap getBitmap(String path, int sampleSize, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder rounds the sample size down to a power of two: 4 turns a 4000x3000 image
        // into 1000x750, and 3 acts like 2.
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    /** A blank ARGB_8888 bitmap, or null when the size is empty or memory runs out. */
    public static Bitmap createBitmap(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // After a failed allocation the caller gets null and must handle it.
            System.gc();
            return null;
        }
    }

    /** A new bitmap holding bitmap scaled to width x height; the source is left as it is. */
    public static Bitmap getZoomImage(Bitmap bitmap, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // A null source rect draws the whole bitmap, stretched to fill width x height without
        // keeping its aspect ratio; the filter flag smooths the scaling.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
