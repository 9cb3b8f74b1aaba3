// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl.ios.structs;

/** A point on the screen, in pixels. */
public class CGPoint {
    public float x;
    public float y;

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
