/*
 * Wraps an AMap 2D MapView inside a LinearLayout so a screen can show one location with a marker.
 * The constructors only build the empty layout; initMapView inflates the map, creates it from the
 * saved state and configures it, and must run before setPosition, which uses mAMap. The hosting
 * screen forwards its lifecycle calls to the matching methods, which do nothing before
 * initMapView.
 */
package com.priledor;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.lorrazo.hkep.R;

public class GDMapView extends LinearLayout {

	View mGroupView;
	MapView mMapView;

	AMap mAMap;
	
	Marker mMarker;
	
	public GDMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GDMapView(Context context) {
		super(context);
	}

	public void initMapView(Context context, Bundle savedInstanceState) {
		
		 mGroupView = ViewGroup.inflate(context, R.layout.view_gdmapview, null);
		 // The inflated layout fills this view in both directions.
		 this.addView(mGroupView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		//获取地图控件引用
		mMapView = (MapView)mGroupView.findViewById(R.id.map);
		//在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
		mMapView.onCreate(savedInstanceState);
		// Map settings are applied only while mAMap is still null, so a second call leaves them as
		// they are.
		if (mAMap == null) {
			mAMap = mMapView.getMap();
			mAMap.getUiSettings().setZoomControlsEnabled(false);
			mAMap.getUiSettings().setMyLocationButtonEnabled(false);
			mAMap.getUiSettings().setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);
			mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
			
			if(mMarker != null)
				mMarker.destroy();
		}
	}
	
	/*
	 * 设置位置
	 */
	public void setPosition(double latitude, double longitude) {
		
		MarkerOptions markerOption = new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding))
				.position(new LatLng(latitude, longitude));
		// Each call adds another marker; mMarker keeps only the newest, and earlier ones stay on
		// the map.
		mMarker = mAMap.addMarker(markerOption);

		mAMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(latitude,longitude)));

		// After centring on the point, the camera zooms to level 16.
		CameraUpdate mCameraUpdate = CameraUpdateFactory.zoomTo(16);
		mAMap.moveCamera(mCameraUpdate);
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		if (mMapView != null)
			mMapView.onSaveInstanceState(savedInstanceState);
	}
	
	public void onResume()
	{
		if (mMapView != null)
			mMapView.onResume();
	}
	
	public void onPause()
	{
		if (mMapView != null)
			mMapView.onPause();
	}
	
	public void onDestroy()
	{
		if (mMapView != null)
			mMapView.onDestroy();
	}
}
