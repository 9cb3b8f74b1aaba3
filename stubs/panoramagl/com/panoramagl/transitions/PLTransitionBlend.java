// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl.transitions;

/** Fades the next panorama in over interval seconds. */
public class PLTransitionBlend implements PLITransition {
    private final float mInterval;

    public PLTransitionBlend(float interval) {
        mInterval = interval;
    }

    @Override
    public float getInterval() {
        return mInterval;
    }
}
