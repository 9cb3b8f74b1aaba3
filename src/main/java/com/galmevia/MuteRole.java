/*
 * Makes a view a touchable role that toggles between a faint red tint and transparent on each
 * click, storing the state in isMute. Its id comes from the map's roleId entry.
 */
package com.galmevia;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.HashMap;

public class MuteRole extends TouchAbleContentBase  {
	public String id;
	public boolean isMute = false;
	/**
	 * Alpha 26 of 255 gives roughly 10% opaque red.
	 */
	public int highLightColor = Color.argb(26, 255, 0, 0);
	private View v ;

	public MuteRole(View tv, HashMap<String, Object> parin, Context context) {
		super(tv, context);
		this.id = (String) parin.get("roleId");
		this.v = tv;
		initHightLight(tv);
	}

	public void hightLight() {
		hightLight(!isMute);
	}

	public void hightLight(boolean b) {
		if(b){
			v.setBackgroundColor(highLightColor);
		}else{
			v.setBackgroundColor(Color.TRANSPARENT);
			
		}
		isMute = b;
	}

	public void onClick() {
		hightLight();
	}

	public void initHightLight(View tv) {
		tv.setBackgroundColor(Color.TRANSPARENT);
	}
}
