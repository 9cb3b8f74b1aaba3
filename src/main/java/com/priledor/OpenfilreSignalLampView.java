/*
 * Shows a signal strength lamp whose icon follows BROADCAST_CHECK_OPENFIRE broadcasts. The
 * constructor registers a receiver and adds a child view drawn from the shared Configs.signalLamp
 * level. Each broadcast turns its interval extra into a level through getNetStatueDrawable, which
 * matches it against the range strings in HKEPEbookApp.netStuts and stores the result back in
 * Configs.signalLamp. Updates pause while the view is not visible, and the receiver is removed
 * when the view leaves its window.
 */
package com.priledor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.model.Configs;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;

import java.util.HashMap;

import org.json.JSONObject;

public class OpenfilreSignalLampView extends FrameLayout {

	/** 节目是否接收广播 */
	boolean isReceiver = true;
	
	Context mContext;
	
	JSONObject mNetStatueObj;
	
	View mSignalLampView;
	
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isReceiver)
				return;

			if ("BROADCAST_CHECK_OPENFIRE".equals(intent.getAction())) {
				if (!Utils.isInternetAvaiable(context)) {
					// Without a network the lamp goes dim and the shared level drops to 0.
					Configs.signalLamp = 0;
					if (mSignalLampView != null)
						mSignalLampView.setBackgroundResource(R.drawable.tb_signal_dim);
					return;
				}
				// Any exception or OutOfMemoryError here, such as a NumberFormatException from a
				// malformed range, is dropped and leaves the lamp as it was.
				try {
					// A missing extra reads as 0, which maps straight to the full level 5.
					long interval = intent.getLongExtra("interval", 0);
					
					// Intervals of 3000 or more count as no signal.
					if (interval >= 3000) {
						Configs.signalLamp = 0;
						if (mSignalLampView != null)
							mSignalLampView.setBackgroundResource(R.drawable.tb_signal_dim);
						return;
					}

					int res = getNetStatueDrawable(context, interval);
					if (mSignalLampView != null)
						mSignalLampView.setBackgroundResource(res);
					
				} catch ( Exception | OutOfMemoryError ex) {
				} 
			}
		}
	};
	
	public OpenfilreSignalLampView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public OpenfilreSignalLampView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context){
		
		mContext = context;
		
		IntentFilter filter = new IntentFilter("BROADCAST_CHECK_OPENFIRE");
		context.registerReceiver(receiver, filter);
	
		mSignalLampView  = new View(context);
		mSignalLampView.setBackgroundResource(getFinalRes());
		addView(mSignalLampView,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,Gravity.CENTER));
	}

	/**
	 * 判断联网状态
	 */
	public HashMap<Integer,String> getNetStatueObj(Context context){
		
		return HKEPEbookApp.netStuts;
	}
	
	public int getNetStatueDrawable(Context context ,long interval){
		//	如果网络连接太快
		if (interval == 0) {
			Configs.signalLamp = 5;
			return R.drawable.tb_signal_05;
		}
		
		if(getNetStatueObj(context) == null){
			Configs.signalLamp = 0;
			return R.drawable.tb_signal_dim;
		}
		int count = getNetStatueObj(context).size();
		// Entries are read by integer key from 1 to one below the map size; the first match sets
		// the level, and with no match the previous level stays.
		for(int i=1;i<count;i++){
			String value = getNetStatueObj(context).get(i);
			if(value != null && value.contains("-")){
				String[] onNum = value.split("-");
				if(onNum != null && onNum.length > 1){
					// Both bounds are inclusive: with entry 2 set to "200-800" and an interval of
					// 350, the level becomes 2.
					if(interval >= Integer.parseInt(onNum[0]) && interval <= Integer.parseInt(onNum[1])){
						Configs.signalLamp = i;
						break;
					}
				}
			}else if(value != null && value.contains("+")){
				// The plus is escaped because split takes a regex; "1000+" matches any interval of
				// 1000 or more.
				String[] onNum = value.split("\\+");
				try{
				if(interval >= Integer.parseInt(onNum[0])){
					Configs.signalLamp = i;
					break;
				}
				}catch(Exception e){
					
				}
			}
		}
		
		return getFinalRes();
	}
	
	public int getFinalRes(){

		// Levels 1 to 5 pick their icons; 0 or any other value shows the dim lamp.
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
	
	@Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // While hidden, broadcasts are ignored, so the icon keeps its last state.
        if(visibility == View.VISIBLE){
            isReceiver = true;
        }else {
            isReceiver = false;
        }
    }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
    	unregisterReceiver();
	}
	
	public void unregisterReceiver(){
		// The catch absorbs the exception thrown for a receiver that is no longer registered, so a
		// second call does not throw.
		if(receiver != null){
			try{
				mContext.unregisterReceiver(receiver);
			}catch(Exception e){
			}
		}	
	}
	
}
