// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import com.panoramagl.hotspots.PLIHotspot;
import com.panoramagl.ios.structs.CGPoint;
import com.panoramagl.loaders.PLILoader;
import com.panoramagl.structs.PLPosition;
import com.panoramagl.transitions.PLITransition;

/** Told what a PLView does; override what is wanted. */
public abstract class PLViewListener {

    /**
     * Never called by this stub's PLView, which has no hotspots; PanoramaGL calls it when a
     * hotspot is touched.
     */
    public void onDidClickHotspot(PLIView view, PLIHotspot hotspot, CGPoint screenPoint, PLPosition worldPoint) {
    }

    public void onDidBeginLoader(PLIView view, PLILoader loader) {
    }

    public void onDidCompleteLoader(PLIView view, PLILoader loader) {
    }

    public void onDidErrorLoader(PLIView view, PLILoader loader, String error) {
    }

    public void onDidBeginTransition(PLIView view, PLITransition transition) {
    }

    public void onDidStopTransition(PLIView view, PLITransition transition, int percentage) {
    }

    public void onDidEndTransition(PLIView view, PLITransition transition) {
    }
}
