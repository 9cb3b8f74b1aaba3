// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import android.graphics.Canvas;

/** One equirectangular image (360 x 180 degrees). */
public class PLSphericalPanorama extends PLQuadricPanorama {

    @Override
    void draw(Canvas canvas, int width, int height) {
        drawStrip(canvas, width, height, 180f);
    }
}
