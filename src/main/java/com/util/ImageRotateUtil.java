/*
 * Rewrites a JPEG on disk so its pixels face upright, using the angle from its EXIF orientation
 * tag. correctImage asks getExifDegrees for the angle, reads only the bounds, picks a power-of-two
 * sample size, decodes, rotates and writes to a temporary file that is then renamed over the
 * original. The shared instance from of() holds no state.
 */
package com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageRotateUtil {

    private static ImageRotateUtil mInstance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static ImageRotateUtil of() {
        if (mInstance == null) {
            mInstance = new ImageRotateUtil();
        }
        return mInstance;
    }

    /**
     * Turns the JPEG at path upright as its EXIF orientation says and writes it back in place. A
     * photo that is already upright is left untouched. Large photos are decoded at a sample size
     * that keeps the longer side near twice the screen's.
     */
    public void correctImage(Context context, String path) throws IOException {
        int degrees = getExifDegrees(path);
        if (degrees == 0) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // E.g. a 1080x1920 screen gives 3840. A 4000x3000 photo stops at sample 2, since 4000 / 2
        // = 2000 is not above it.
        int maxSide = 2 * Math.max(dm.widthPixels, dm.heightPixels);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap may hand back the source itself, hence the identity check before recycling
        // in finally.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Writing beside the original and then renaming leaves the original as it was when
        // encoding fails.
        File tmp = new File(path + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            // Bitmap.compress writes no EXIF, so the new file has no orientation tag and a second
            // call leaves it alone.
            if (!rotated.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("cannot encode " + path);
            }
            out.flush();
            out.close();
            if (!tmp.renameTo(new File(path))) {
                throw new IOException("cannot replace " + path);
            }
        } finally {
            out.close();
            // Only reached after a failed encode or rename; after a successful rename the
            // temporary name no longer exists.
            if (tmp.exists()) {
                tmp.delete();
            }
            if (rotated != bitmap) {
                rotated.recycle();
            }
            bitmap.recycle();
        }
    }

    private int getExifDegrees(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
