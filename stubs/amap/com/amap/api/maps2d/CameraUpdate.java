// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), for this project's GDMapView. It keeps
// the map state (camera, markers, settings) and draws the markers on a plain background; it does
// not load or render map tiles.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/**
 * A change of the camera, made by CameraUpdateFactory: a new centre and/or a new zoom level.
 */
public final class CameraUpdate {
    /** New centre, or null to keep it. */
    final LatLng mTarget;
    /** New zoom level, or NaN to keep it. */
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
