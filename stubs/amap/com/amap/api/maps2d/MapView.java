// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), for this project's GDMapView. It keeps
// the map state (camera, markers, settings) and draws the markers on a plain background; it does
// not load or render map tiles.
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

/**
 * The map view. It draws a plain background and each marker's icon at its place (Web Mercator,
 * 256 px tiles scaled by density, around the camera centre), with zoom buttons while the zoom
 * controls are enabled. The host passes on its lifecycle (onCreate ... onDestroy); the camera is
 * kept across onSaveInstanceState/onCreate.
 */
public class MapView extends FrameLayout {
    private static final String KEY_CAMERA = "com.amap.api.maps2d.MapView.camera";

    private AMap mAMap;
    private ZoomControls mZoomControls;
    private Bundle mSavedState;
    private boolean mResumed;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
        mZoomControls = new ZoomControls(getContext());
        mZoomControls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMap().moveCamera(CameraUpdateFactory.zoomTo(getMap().getCameraZoom() + 1));
            }
        });
        mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMap().moveCamera(CameraUpdateFactory.zoomTo(getMap().getCameraZoom() - 1));
            }
        });
        addView(mZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
    }

    /** Restores the camera saved by onSaveInstanceState, if any. */
    public void onCreate(Bundle savedInstanceState) {
        mSavedState = savedInstanceState;
        if (mAMap != null) {
            restoreCamera();
        }
    }

    public AMap getMap() {
        if (mAMap == null) {
            mAMap = new AMap(this);
            restoreCamera();
        }
        return mAMap;
    }

    private void restoreCamera() {
        double[] camera = mSavedState == null ? null : mSavedState.getDoubleArray(KEY_CAMERA);
        if (camera != null && camera.length == 3) {
            mAMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(camera[0], camera[1])));
            mAMap.moveCamera(CameraUpdateFactory.zoomTo((float) camera[2]));
        }
        mSavedState = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null && mAMap != null) {
            LatLng target = mAMap.getCameraTarget();
            outState.putDoubleArray(KEY_CAMERA, new double[] { target.latitude, target.longitude, mAMap.getCameraZoom() });
        }
    }

    public void onResume() {
        mResumed = true;
        invalidate();
    }

    public void onPause() {
        mResumed = false;
    }

    public boolean isResumed() {
        return mResumed;
    }

    /** Drops the markers; the map is not drawn any more. */
    public void onDestroy() {
        mResumed = false;
        if (mAMap != null) {
            mAMap.clear();
        }
        invalidate();
    }

    void showZoomControls(boolean show) {
        mZoomControls.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAMap == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        double worldSize = 256 * density * Math.pow(2, mAMap.getCameraZoom());
        LatLng target = mAMap.getCameraTarget();
        double centerX = projectX(target, worldSize);
        double centerY = projectY(target, worldSize);
        for (Marker marker : mAMap.getMapScreenMarkers()) {
            // A marker without an icon is not drawn here, unlike the SDK, which shows its default
            // marker icon.
            if (marker.getPosition() == null || marker.getIcon() == null) {
                continue;
            }
            Drawable icon;
            try {
                icon = getResources().getDrawable(marker.getIcon().getResId());
            } catch (RuntimeException e) {
                continue;
            }
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (24 * density);
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (24 * density);
            int x = (int) Math.round(getWidth() / 2.0 + projectX(marker.getPosition(), worldSize) - centerX);
            int y = (int) Math.round(getHeight() / 2.0 + projectY(marker.getPosition(), worldSize) - centerY);
            // The icon's bottom centre sits on the point.
            icon.setBounds(x - w / 2, y - h, x - w / 2 + w, y);
            icon.draw(canvas);
        }
    }

    private static double projectX(LatLng latLng, double worldSize) {
        return (latLng.longitude + 180) / 360 * worldSize;
    }

    private static double projectY(LatLng latLng, double worldSize) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latLng.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
