// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), for this project's GDMapView. It keeps
// the map state (camera, markers, settings) and draws the markers on a plain background; it does
// not load or render map tiles.
package com.amap.api.maps2d.model;

import com.amap.api.maps2d.AMap;

/**
 * A marker on an AMap, drawn with its icon's bottom centre on its position.
 */
public final class Marker {
    private AMap mMap;
    private final LatLng mPosition;
    private BitmapDescriptor mIcon;

    /** Made by AMap.addMarker. */
    public Marker(AMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    /** Takes the marker off its map and drops its icon. */
    public void destroy() {
        if (mMap != null) {
            mMap.removeMarker(this);
            mMap = null;
        }
        mIcon = null;
    }
}
