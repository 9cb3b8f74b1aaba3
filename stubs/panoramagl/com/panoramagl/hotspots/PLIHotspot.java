// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl.hotspots;

/** A clickable spot of a panorama. */
public interface PLIHotspot {
    long getIdentifier();
}
