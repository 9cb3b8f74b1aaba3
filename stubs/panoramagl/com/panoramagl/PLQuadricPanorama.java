// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import android.graphics.Canvas;

/**
 * A panorama of one image that spans 360 degrees of yaw, shown as a strip the view's height with
 * its centre at yaw 0.
 */
public abstract class PLQuadricPanorama extends PLPanoramaBase {
    private PLImage mImage;

    public void setImage(PLImage image) {
        mImage = image;
    }

    public PLImage getImage() {
        return mImage;
    }

    /** Draws the image as a strip of 360 degrees by verticalDegrees. */
    void drawStrip(Canvas canvas, int width, int height, float verticalDegrees) {
        if (mImage == null || mImage.getBitmap() == null) {
            return;
        }
        float scale = height / (float) mImage.getBitmap().getHeight() * zoomScale();
        float stripWidth = mImage.getBitmap().getWidth() * scale;
        float stripHeight = mImage.getBitmap().getHeight() * scale;
        float left = width / 2f - stripWidth / 2f - camera().getYaw() / 360f * stripWidth;
        float top = height / 2f - stripHeight / 2f + camera().getPitch() / verticalDegrees * stripHeight;
        drawWrapped(canvas, mImage, left, top, stripWidth, stripHeight, stripWidth);
    }
}
