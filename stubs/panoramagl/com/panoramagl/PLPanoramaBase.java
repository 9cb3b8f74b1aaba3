// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A panorama with its camera. PLView has it draw itself flat: 360 degrees of yaw span a strip
 * (repeated left and right), the camera's yaw at the view's centre, pitch moving it up and down,
 * zoom enlarging it up to twice.
 */
public abstract class PLPanoramaBase {
    private final PLCamera mCamera = new PLCamera();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public PLICamera getCamera() {
        return mCamera;
    }

    PLCamera camera() {
        return mCamera;
    }

    /** Draws the panorama into a width x height view. */
    abstract void draw(Canvas canvas, int width, int height);

    float zoomScale() {
        return 1f + mCamera.getZoomFactor();
    }

    /** Draws image (if any) into the rectangle, and its copies one strip width left and right. */
    void drawWrapped(Canvas canvas, PLImage image, float left, float top, float width, float height, float stripWidth) {
        Bitmap bitmap = image == null ? null : image.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        for (int i = -1; i <= 1; i++) {
            float x = left + i * stripWidth;
            canvas.drawBitmap(bitmap, null, new RectF(x, top, x + width, top + height), mPaint);
        }
    }
}
