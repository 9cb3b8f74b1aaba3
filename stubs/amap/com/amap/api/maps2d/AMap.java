// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), for this project's GDMapView. It keeps
// the map state (camera, markers, settings) and draws the markers on a plain background; it does
// not load or render map tiles.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: camera (centre and zoom level 3 to 19), map type, markers and controls.
 */
public final class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 19f;

    private final MapView mMapView;
    private final UiSettings mUiSettings;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mMapType = MAP_TYPE_NORMAL;
    /** Beijing at zoom 10 until the camera is moved, as the SDK starts. */
    private LatLng mTarget = new LatLng(39.90923, 116.397428);
    private float mZoom = 10f;

    AMap(MapView mapView) {
        mMapView = mapView;
        mUiSettings = new UiSettings(mapView);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        // Only stored: every map type gets the same plain background, unlike the SDK, which shows
        // satellite imagery for MAP_TYPE_SATELLITE.
        mMapType = type;
        mMapView.invalidate();
    }

    public int getMapType() {
        return mMapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        mMapView.invalidate();
        return marker;
    }

    /** Called by Marker.destroy. */
    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
        mMapView.invalidate();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        // Every marker is returned, on screen or not, unlike the SDK, which returns only the
        // markers in the visible area.
        return new ArrayList<Marker>(mMarkers);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mTarget != null) {
            mTarget = update.mTarget;
        }
        if (!Float.isNaN(update.mZoom)) {
            mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
        }
        mMapView.invalidate();
    }

    /** Without tiles to animate over, the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public LatLng getCameraTarget() {
        return mTarget;
    }

    public float getCameraZoom() {
        return mZoom;
    }

    void clear() {
        mMarkers.clear();
    }
}
