// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import android.graphics.Canvas;

/**
 * One equirectangular image for large sizes (PanoramaGL splits it into textures); shown like
 * PLSphericalPanorama.
 */
public class PLSpherical2Panorama extends PLQuadricPanorama {

    @Override
    void draw(Canvas canvas, int width, int height) {
        drawStrip(canvas, width, height, 180f);
    }
}
