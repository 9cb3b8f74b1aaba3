/*
 * Note-view toolbox: it sets location 0 and the preference key DSIGN before loading saved settings
 * under that key.
 */
package com.model.data.toolbox;

import android.content.Context;

import com.lorrarix.SharedPreferencesHandler;

/**
 * 測繪小工具
 */
public class ToolboxItem extends ToolboxBase{
	
	/**
	 * 建構子，並讀取已儲存的工具設定
	 * @param context
	 */
	public ToolboxItem(Context context) {
		super(context);
		location = 0;
		DSIGN = "ToolboxItem";
		SharedPreferencesHandler.getToolbox(context, this, DSIGN);
	}

}
