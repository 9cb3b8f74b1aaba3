/*
 * Shows a small popup with a seek bar that reads and sets the volume of audio stream 3 through
 * AudioManager. The constructor inflates the layout once and matches the bar's range and position
 * to that stream's maximum and current volume. Every later progress change is written straight
 * back to the stream. showPopup builds a new PopupWindow below an anchor view on each call, and
 * dismiss closes only the most recent one.
 */
package com.priledor;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class VolumePopupWindow {
	
	private FrameLayout mFrameLayout;
	private PopupWindow mPopupWindow;
	
	SeekBar mSeekBar;
	Context mContext;
	AudioManager mManager;
	
	public VolumePopupWindow(Context paramContext) {

		mContext = paramContext;
		mFrameLayout = (FrameLayout) ViewGroup.inflate(mContext, R.layout.volume, null);

		// popup contents

		mSeekBar = (SeekBar) mFrameLayout.findViewById(R.id.vertical_Seekbar);

		mManager = ((AudioManager) paramContext
				.getSystemService(Context.AUDIO_SERVICE));
		mSeekBar.setMax(this.mManager.getStreamMaxVolume(3));
		mSeekBar.setProgress(this.mManager.getStreamVolume(3));
		// The listener is attached after setProgress, so the initial sync does not write the
		// volume back or play a sound.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser is not checked, so programmatic setProgress calls also change the
				// volume; FLAG_PLAY_SOUND plays feedback on each step.
				mManager.setStreamVolume(3, progress,
						AudioManager.FLAG_PLAY_SOUND);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	public void showPopup(View view) {
		// A new window is made on every call and replaces the previous reference, so dismiss can
		// only reach the latest one; its size is 60 by 130 dp.
		mPopupWindow = new PopupWindow(mFrameLayout, Utils.dipToPixels(mContext, 60), Utils.dipToPixels(mContext, 130));
		mPopupWindow.setFocusable(true);
		// The background is fully transparent (colour 0).
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// The popup sits 12 dp left of and 5 dp below the anchor's bottom-left corner.
		mPopupWindow.showAsDropDown(view, -Utils.dipToPixels(mContext, 12), Utils.dipToPixels(mContext, 5));
		mPopupWindow.update();
	}

	public void dismiss() {
		// Guards calls made before showPopup has ever run.
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
	}
}
