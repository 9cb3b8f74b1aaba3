// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl.transitions;

/** A change from one panorama to the next. */
public interface PLITransition {
    /** How long the change takes, in seconds. */
    float getInterval();
}
