// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl.loaders;

import android.content.Context;

import com.panoramagl.PLPanoramaBase;

/** Builds a panorama; PLView.load runs it off the UI thread. */
public interface PLILoader {
    PLPanoramaBase load(Context context) throws Exception;
}
