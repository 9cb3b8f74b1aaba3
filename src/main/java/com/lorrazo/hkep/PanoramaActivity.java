package com.lorrazo.hkep;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLCylindricalPanorama;
import com.panoramagl.PLICamera;
import com.panoramagl.PLIView;
import com.panoramagl.PLImage;
import com.panoramagl.PLPanoramaBase;
import com.panoramagl.PLSpherical2Panorama;
import com.panoramagl.PLSphericalPanorama;
import com.panoramagl.PLView;
import com.panoramagl.PLViewListener;
import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.hotspots.PLIHotspot;
import com.panoramagl.ios.structs.CGPoint;
import com.panoramagl.loaders.PLILoader;
import com.panoramagl.loaders.PLJSONLoader;
import com.panoramagl.structs.PLPosition;
import com.panoramagl.transitions.PLITransition;
import com.panoramagl.transitions.PLTransitionBlend;
import com.panoramagl.utils.PLUtils;

public class PanoramaActivity extends PLView
{
	private Spinner mPanoramaTypeSpinner;
	private ZoomControls mZoomControls;
	private String mImgBack;
	private String mImgDown;
	
	private String mImgFront;
	private String mImgLeft;
	private String mImgRight;
	private String mImgUp;
	private String mImg;
	/*
	 *创建视图
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mImgBack = getIntent().getStringExtra("back");
		mImgDown = getIntent().getStringExtra("down");
		mImgFront = getIntent().getStringExtra("front");
		mImgLeft = getIntent().getStringExtra("left");
		mImgRight= getIntent().getStringExtra("right");
		mImgUp =getIntent().getStringExtra("up");
		// Only the back path is tested, and all six get the prefix together, so the six extras
		// have to share one form.
		if(!mImgBack.startsWith("file://")){
			mImgBack = "file://" + mImgBack;
			mImgDown = "file://" + mImgDown;
			mImgFront = "file://" + mImgFront;
			mImgLeft = "file://" + mImgLeft;
			mImgRight = "file://" + mImgRight;
			mImgUp = "file://" + mImgUp;
		}

		// The begin and end callbacks for loaders and transitions toggle the spinner and zoom
		// buttons, so no new panorama can be picked mid-load or mid-blend.
		setListener(new PLViewListener()
		{
			@Override
			public void onDidClickHotspot(PLIView view, PLIHotspot hotspot, CGPoint screenPoint, PLPosition worldPoint)
			{
				// Shows the selected hotspot's numeric identifier in a short toast.
				Toast.makeText(view.getActivity().getApplicationContext(), String.format("You select the hotspot with ID %d", Long.valueOf(hotspot.getIdentifier())), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onDidBeginLoader(PLIView view, PLILoader loader)
			{
				setControlsEnabled(false);
			}
			@Override
			public void onDidCompleteLoader(PLIView view, PLILoader loader)
			{
				setControlsEnabled(true);
			}
			@Override
			public void onDidErrorLoader(PLIView view, PLILoader loader, String error)
			{
				setControlsEnabled(true);
			}
			@Override
			public void onDidBeginTransition(PLIView view, PLITransition transition)
			{
				setControlsEnabled(false);
			}
			@Override
			public void onDidStopTransition(PLIView view, PLITransition transition, int percentage)
			{
				setControlsEnabled(true);
			}
			@Override
			public void onDidEndTransition(PLIView view, PLITransition transition)
			{
				setControlsEnabled(true);
			}
		});
	}
	/*
	 * 显示主界面
	 */
	@Override
	protected View onContentViewCreated(View contentView)
	{
		ViewGroup mainLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.activity_panorama, null);
		// Inserted at index 0, so the GL view sits beneath the spinner and zoom controls from the
		// layout.
		mainLayout.addView(contentView, 0);
		mPanoramaTypeSpinner = (Spinner)mainLayout.findViewById(R.id.spinner_panorama_type);
		ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter.createFromResource(this, R.array.panorama_types, android.R.layout.simple_spinner_item);
		adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPanoramaTypeSpinner.setAdapter(adapterSpinner);
		mPanoramaTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The position is the type index for loadPanorama: 0 cubic, 1 spherical2, 2
				// spherical, 3 cylindrical. A Spinner also reports its initial selection, so
				// position 0 loads when the screen first appears.
				loadPanorama(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		mZoomControls = (ZoomControls)mainLayout.findViewById(R.id.zoom_controls);
		mZoomControls.setOnZoomInClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PLICamera camera = getCamera();
				// The camera can be null before any panorama is loaded, and a click then does
				// nothing.
				if(camera!=null) camera.zoomIn(true);
			}
		});
		mZoomControls.setOnZoomOutClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PLICamera camera = getCamera();
				if(camera!=null) camera.zoomOut(true);
			}
		});
		return super.onContentViewCreated(mainLayout);
	}
	private void setControlsEnabled(final boolean enabled)
	{
		// Listener callbacks can arrive off the UI thread, so widget changes are posted to it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Callbacks can fire before onContentViewCreated has created the controls. Both
				// fields are assigned in that same method, so testing one covers both.
				if(mPanoramaTypeSpinner!=null){
					mPanoramaTypeSpinner.setEnabled(enabled);
					mZoomControls.setIsZoomInEnabled(enabled);
					mZoomControls.setIsZoomOutEnabled(enabled);
				}
			}
		});
	}
	private void loadPanorama(int position)
	{
		try
		{
			PLPanoramaBase panorama = null;
			Context context = getApplicationContext();
			// Locks the view while the panorama is swapped; it is unlocked on both the success
			// path and the exception path.
			setLocked(true);
			switch(position)
			{
				case 0:
				{
					PLCubicPanorama cubicPanorama = new PLCubicPanorama();
					cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, mImgFront), false), PLCubeFaceOrientation.PLCubeFaceOrientationFront);
					cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, mImgBack), false), PLCubeFaceOrientation.PLCubeFaceOrientationBack);
					cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, mImgLeft), false), PLCubeFaceOrientation.PLCubeFaceOrientationLeft);
					cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, mImgRight), false), PLCubeFaceOrientation.PLCubeFaceOrientationRight);
					cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, mImgUp), false), PLCubeFaceOrientation.PLCubeFaceOrientationUp);
					cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, mImgDown), false), PLCubeFaceOrientation.PLCubeFaceOrientationDown);
					panorama = cubicPanorama;
					break;
				}
				case 1:
				{
					PLSpherical2Panorama spherical2Panorama = new PLSpherical2Panorama();
					spherical2Panorama.setImage(new PLImage(PLUtils.getBitmap(context, mImg), false));
					panorama = spherical2Panorama;
					break;
				}
				case 2:
				{
					PLSphericalPanorama sphericalPanorama = new PLSphericalPanorama();
					sphericalPanorama.setImage(new PLImage(PLUtils.getBitmap(context, mImg), false));
					panorama = sphericalPanorama;
					break;
				}
				case 3:
				{
					PLCylindricalPanorama cylindricalPanorama = new PLCylindricalPanorama();
					// A height of 3 with a pitch range of 0 to 0 fixes the vertical angle, so the
					// cylinder can only be panned sideways.
					cylindricalPanorama.setHeight(3);
					cylindricalPanorama.getCamera().setPitchRange(0, 0);
					cylindricalPanorama.setImage(new PLImage(PLUtils.getBitmap(context, mImg), false));
					panorama = cylindricalPanorama;
					break;
				}
			}
			// Positions outside 0 to 3 leave panorama null, so the current view stays unchanged.
			if(panorama!=null){
				// The new panorama's camera starts at angles 0 and 170, and reset clears the
				// current view before the blend.
				panorama.getCamera().lookAt(0, 170);
				reset();
				startTransition(new PLTransitionBlend(2f), panorama);
			}
			setLocked(false);
		}
		catch(Throwable ex)
		{
			setLocked(false);
			// Any Throwable, such as a bitmap that fails to load, is shown as a toast;
			// String.valueOf turns a null message into the text "null".
			Toast.makeText(getApplicationContext(), String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT).show();
		}
	}
	@SuppressWarnings("unused")
	private void loadPanoramaFromJSON(int position)
	{
		try
		{
			PLJSONLoader jsonLoader = null;
			switch(position)
			{
				case 0: jsonLoader = new PLJSONLoader("res://raw/json_cubic"); break;
				case 1: jsonLoader = new PLJSONLoader("res://raw/json_spherical2"); break;
				case 2: jsonLoader = new PLJSONLoader("res://raw/json_spherical"); break;
				case 3: jsonLoader = new PLJSONLoader("res://raw/json_cylindrical"); break;
			}
			if(jsonLoader!=null) load(jsonLoader, true, new PLTransitionBlend(2f));
		}
		catch(Throwable ex)
		{
		}
	}
}
