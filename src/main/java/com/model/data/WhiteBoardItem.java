/*
 * Serializable record of one whiteboard placed on a page: its icon position, id, name, foreground
 * and background image transparency, and the chosen background and brush colours. Accessors copy
 * straight to and from the public fields without range checks, and the id and name start as empty
 * strings rather than null.
 */
package com.model.data;

import java.io.Serializable;

public class WhiteBoardItem implements Serializable{
	
	/**
	 * icon X座標
	 */
	public float iconX;
	/**
	 * icon Y座標
	 */
	public float iconY;
	/**
	 * 白板編號
	 */
	public String whitebID = "";
	
	/**
	 * 白板名稱
	 */
	public String name = "";
	/**
	 * 圖片透明度
	 */
	public int transparency = 100; // 前景
	/**
	 * Background counterpart of transparency; it has no getter or setter, so callers read and
	 * write the field directly.
	 */
	public int transparencyBg = 100; // 背景
	
	/**
	 * 儲存白板背景色
	 */
	public int bgColor = 2; //預設背景色
	/**
	 * 儲存畫筆顏色
	 */
	public int brushColor = 1;// 預設畫筆顏色
	
	public void setIconX(float iconX) {
		this.iconX = iconX;
	}
	public float getIconX() {
		return iconX;
	}
	public void setIconY(float iconY) {
		this.iconY = iconY;	
	}
	public float getIconY() {
		return iconY;	
	}
	
	public void setWhitebID(String whitebID) {
		this.whitebID = whitebID;
	}
	
	public String getWhitebID() {
		return this.whitebID;
	}	
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}
	
	public int getTransparency() {
		return this.transparency;
	}
	
	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}
	
	public int getBgColor() {
		return this.bgColor;
	}
}
