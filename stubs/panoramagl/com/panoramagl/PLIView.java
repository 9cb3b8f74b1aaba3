// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import android.app.Activity;

/** A panorama viewer, as its listener sees it. */
public interface PLIView {
    Activity getActivity();

    PLICamera getCamera();
}
