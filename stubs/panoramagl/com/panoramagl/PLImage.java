// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import android.graphics.Bitmap;

/** An image of a panorama; with copy set it keeps its own copy of the bitmap. */
public class PLImage {
    private final Bitmap mBitmap;

    public PLImage(Bitmap bitmap, boolean copy) {
        mBitmap = bitmap != null && copy ? bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false) : bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
