// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

/** Where a panorama is looked at from: pitch and yaw in degrees, and a zoom level. */
public interface PLICamera {
    void zoomIn(boolean animated);

    void zoomOut(boolean animated);

    void setPitchRange(float min, float max);

    void lookAt(float pitch, float yaw);
}
