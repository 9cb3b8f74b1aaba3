// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), for this project's GDMapView. It keeps
// the map state (camera, markers, settings) and draws the markers on a plain background; it does
// not load or render map tiles.
package com.amap.api.maps2d;

/**
 * The map's controls. The zoom buttons are shown while enabled; the location button and the
 * logo position are kept as set.
 */
public final class UiSettings {
    private final MapView mMapView;
    private boolean mZoomControlsEnabled = true;
    private boolean mMyLocationButtonEnabled = false;
    private int mLogoPosition = AMapOptions.LOGO_POSITION_BOTTOM_LEFT;

    UiSettings(MapView mapView) {
        mMapView = mapView;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
        mMapView.showZoomControls(enabled);
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        // Only stored: no location button is ever drawn, unlike the SDK, which shows one when it
        // is enabled.
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }

    public void setLogoPosition(int position) {
        mLogoPosition = position;
    }

    public int getLogoPosition() {
        return mLogoPosition;
    }
}
