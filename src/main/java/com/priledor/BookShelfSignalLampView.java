/*
 * Shows a signal-strength lamp that redraws itself from broadcasts carrying a measured interval.
 * The view registers a receiver when built. While the view is visible, each matching broadcast
 * checks connectivity and maps the interval to a level from 0 to 5 using the ranges in
 * HKEPEbookApp.netStuts. It stores that level in the shared Configs.signalLamp and swaps the child
 * view's background for the matching drawable. The owner must call unregisterReceiver when done
 * with the view.
 */
package com.priledor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.model.Configs;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;

import java.util.HashMap;

import org.json.JSONObject;

public class BookShelfSignalLampView extends FrameLayout {
	
	Context mContext;
	View mSignalLampView;
	/**
	 * Cleared while the view is not visible, so broadcasts received then leave the lamp unchanged.
	 */
	boolean isReceiver = true;
	JSONObject mNetStatueObj;
	
	/**
	 * No connectivity or an interval of exactly 100000 forces level 0; any other interval goes
	 * through getNetStatueDrawable. An exception on that path, such as an unparsable range string,
	 * is swallowed and the background stays as it was.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(isReceiver) {
				if("BROADCAST_CHECK_OPENFIRE".equals(intent.getAction()))
				{
					if(!Utils.isInternetAvaiable(context)) {
						Configs.signalLamp = 0;
						if(mSignalLampView != null) {
							mSignalLampView.setBackgroundResource(R.drawable.tb_signal_dim);
						}
					} else {
						try {
							// A broadcast without this extra yields 0, which getNetStatueDrawable
							// maps to the top level 5.
							long interval=intent.getLongExtra("interval", 0);
							if(interval == 100000) {
								Configs.signalLamp = 0;
								if(mSignalLampView != null) {
									mSignalLampView.setBackgroundResource(R.drawable.tb_signal_dim);
								}
							} else {
								int resId = getNetStatueDrawable(context, interval);
								if(mSignalLampView != null) {
									mSignalLampView.setBackgroundResource(resId);
								}
							}
						} catch (Exception | OutOfMemoryError e) {}
					}
				}
			}
		}
	};
	
	public BookShelfSignalLampView(Context context) {
		super(context);
		initView(context);
	}

	public BookShelfSignalLampView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		this.mContext = context;
		IntentFilter filter = new IntentFilter("BROADCAST_CHECK_OPENFIRE");
		context.registerReceiver(receiver, filter);
		mSignalLampView = new View(context);
		// Starts from whatever level Configs.signalLamp already holds, so a new lamp matches the
		// last stored state.
		mSignalLampView.setBackgroundResource(getFinalRes());
		addView(mSignalLampView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(visibility == android.view.View.VISIBLE) {
			isReceiver = true;
		} else {
			isReceiver = false;
		}
	}
	
	public HashMap<Integer , String> getNetStatueObj(Context context) {
		return HKEPEbookApp.netStuts;
	}
	
	/**
	 * Scans map keys 1 to 5 in order and takes the first match: "a-b" matches a <= ping <= b, and
	 * "a+" matches ping >= a. For example, with key 2 mapped to "100-200", a ping of 150 sets
	 * level 2 and returns tb_signal_02. If nothing matches, Configs.signalLamp keeps its previous
	 * value and that level's drawable is returned.
	 */
	public int getNetStatueDrawable(Context context , long ping) {
		if(ping == 0) {
			Configs.signalLamp = 5;
			return R.drawable.tb_signal_05;
		}
		
		if(getNetStatueObj(context) == null) {
			Configs.signalLamp = 0;
			return R.drawable.tb_signal_dim;
		}
		
		for(int i= 1 ; i< 6; i++) {
			String value = getNetStatueObj(context).get(i);
			if(value != null && value.contains("-")) {
				String[] values = value.split("-");
				if(values != null && values.length > 1) {
					// A parseInt failure here is not caught locally and propagates to the caller.
					if(ping >= Integer.parseInt(values[0]) && ping <= Integer.parseInt(values[1])) {
						Configs.signalLamp = i;
						break;
					}
				}
			} else if(value != null && value.contains("+")) {
				String[] values = value.split("\\+");
				try {
					if(ping >= Integer.parseInt(values[0])) {
						Configs.signalLamp = i;
						break;
					}
				} catch (Exception e) {}
			}
		}
		
		return getFinalRes();
	}
	
	/**
	 * Levels 1 to 5 have their own drawable; 0 and any other value fall back to the dim one.
	 */
	public int getFinalRes() {
		switch (Configs.signalLamp) {
		case 1:
			return R.drawable.tb_signal_01;
		case 2:
			return R.drawable.tb_signal_02;
		case 3:
			return R.drawable.tb_signal_03;
		case 4:
			return R.drawable.tb_signal_04;
		case 5:
			return R.drawable.tb_signal_05;
		default:
			return R.drawable.tb_signal_dim;
		}
	}
	
	/**
	 * Failures such as unregistering a receiver twice are ignored.
	 */
	public void unregisterReceiver() {
		if(receiver != null) {
			try {
				mContext.unregisterReceiver(receiver);
			} catch (Exception e) {}
		}
	}
}
