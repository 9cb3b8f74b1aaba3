// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), for this project's GDMapView. It keeps
// the map state (camera, markers, settings) and draws the markers on a plain background; it does
// not load or render map tiles.
package com.amap.api.maps2d;

public class AMapOptions {
    public static final int LOGO_POSITION_BOTTOM_LEFT = 0;
    public static final int LOGO_POSITION_BOTTOM_CENTER = 1;
    public static final int LOGO_POSITION_BOTTOM_RIGHT = 2;
}
