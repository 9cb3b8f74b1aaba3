/*
 * Whiteboard toolbox built on the base palette lists and Paint, adding a background colour index
 * and transparency. Its overrides and additions respond only to states 3001 to 3004, and they size
 * strokes by dividing by the pixel ratio. They keep changes in memory without calling
 * SharedPreferencesHandler, while inherited setters such as setSizeBrush still save under DSIGN.
 */
package com.model.data.toolbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 白板小工具
 */
public class ToolboxItemWB extends ToolboxBase{
	
	/**
	 * 背景色
	 */
	public int bgColor = 2;
	
	/**
	 * 背景透明度
	 */
	public int bgTransparency = 100;
	
	/**
	 * No saved settings are loaded here, so fields keep the base defaults, including state 2001.
	 */
	public ToolboxItemWB(Context context) {
		super(context);
		location = 1;
		DSIGN = "ToolboxItemWB";
	}

	
	@Override
	public Paint getmPaint(float pxRatio) {
		switch (state) {
		case 3002: // 白板畫筆
			mPaint.setColor(getColorBrushByTransparency());
			// Divides by pxRatio where the base multiplies: palette size 10 at ratio 2 gives a
			// width of 5.
			mPaint.setStrokeWidth(getSizeBrush() / pxRatio);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			break;
		case 3004: // 白板橡皮擦
			mPaint.setColor(Color.BLACK);
			mPaint.setStrokeWidth(getSizeRubber() / pxRatio);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			break;

		default:
			break;
		}

		return mPaint;
	}
	
	@Override
	public boolean isPaint() {
		// Only the two whiteboard drawing states count, and isForbidden is not consulted.
		return (state == 3002 || state == 3004);
	}
	
	@Override
	public boolean isOtherTool() {
		return (state == 3003);
	}
	
	@Override
	public boolean setState(int newState) {
		boolean isNew = false;
		// Selecting the active tool again deselects it by setting state 0 and returns false.
		if (state != newState) {
			isNew = true;
			state = newState;
		} else {
			// 再次選取同一狀態時取消選取
			state = 0;
		}
		return isNew;
	}
	/**
	 * 取得目前 背景色
	 * @return 目前 背景色, Color
	 */
	public int getBgColor() {
		return mPaletteColorList.get(getBgColorIndex());
	}
	
	/**
	 * 取得目前 背景色位置
	 * @return 目前 背景色 位置, int
	 */
	public int getBgColorIndex(){
		return (bgColor < 0 ? 2 : bgColor);
	}
	
	/**
	 * 取得目前 背景色帶透明度
	 * @return 目前 背景色透明度, Color
	 */
	public int getBgColorByTransparency() {
		// Example: transparency 50 scales to alpha (int)(50 × 2.55) = 127 on the chosen palette
		// colour.
		return getColorByTransparency(mPaletteColorList.get(getBgColorIndex()), bgTransparency);
	}
	
	/**
	 * 設定背景色
	 * @param newColorBackground  : 背景色
	 * @return 是否為新狀態
	 */
	public boolean setBgColor(int newColorBackground) {
		if (bgColor != newColorBackground) {
			bgColor = newColorBackground;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 是否為背景顏色狀態
	 */
	public boolean isBgColor() {
		return (state == 3001);
	}
	
	public int getBgTransparency() {
		return bgTransparency;
	}
	
	/**
	 * 設定 背景透明度
	 * @param newBgTransparency : 背景透明度
	 */
	public void setBgTransparency(int newBgTransparency ) {
		// 0~100
		if (newBgTransparency < 10) {
			// Values below 10 clamp to 10, so 5 becomes 10; values above 100 are kept as given.
			bgTransparency = 10;
		} else {
			bgTransparency = newBgTransparency;
		}
	}
	
	
	/**
	 * 恢復套用，目前無動作
	 */
	public void replyDefault() {
		return;
	}
}
