// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import android.graphics.Canvas;

/**
 * An image wrapped round a cylinder: 360 degrees wide; height is the cylinder's height relative
 * to its radius, so seen from the axis the image spans 2 * atan(height / 2) up and down.
 */
public class PLCylindricalPanorama extends PLQuadricPanorama {
    private float mHeight = 3f;

    public void setHeight(float height) {
        mHeight = height;
    }

    public float getHeight() {
        return mHeight;
    }

    @Override
    void draw(Canvas canvas, int width, int height) {
        drawStrip(canvas, width, height, (float) Math.toDegrees(2 * Math.atan(mHeight / 2)));
    }
}
