// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), for this project's GDMapView. It keeps
// the map state (camera, markers, settings) and draws the markers on a plain background; it does
// not load or render map tiles.
package com.amap.api.maps2d.model;

/**
 * A marker icon: a drawable resource of the app.
 */
public final class BitmapDescriptor {
    private final int mResId;

    BitmapDescriptor(int resId) {
        mResId = resId;
    }

    /** The drawable resource id; MapView draws it. */
    public int getResId() {
        return mResId;
    }
}
