/*
 * Serializable record of one voice clip: where its icon and content image are drawn, its file
 * name, and the id and path of a recording made with the mic feature. Every setter and getter only
 * copies to or from a public field, with no checks.
 */
package com.model.data;

import java.io.Serializable;

public class TapeItem implements Serializable{
	
	/**
	 * 語音icon X座標
	 */
	public float iconX;
	/**
	 * 語音icon Y座標
	 */
	public float iconY;
	/**
	 * 語音檔名稱
	 */
	public String name;
	/**
	 * 語音檔內容(image)X座標
	 */
	public float contentX;
	/**
	 * 語音檔內容(image)Y座標
	 */
	public float contentY;
	/**
	 *  "mic"功能,紀錄該時錄音檔id.
	 */
	public String micDate = null;
	/**
	 *  "mic"功能,紀錄該時錄音檔路徑
	 */
	public String micPath = null;
	
	public void setIconX(float iconX) {
		this.iconX = iconX;
	}
	public void setIconY(float iconY) {
		this.iconY = iconY;	
	}
	public void setContentX(float contentX) {
		this.contentX = contentX;
	}
	public void setContentY(float contentY) {
		this.contentY = contentY;	
	}
	
	/**
	 *  "mic"功能,紀錄該時錄音檔id.
	 */
	public void setCreateDate(String micDate){
		// The create-date accessors are backed by micDate, not by a separate date field.
		this.micDate = micDate;
	}
	/**
	 *  "mic"功能,紀錄該時錄音檔id.
	 */
	public String getCreateDate(){
		return this.micDate;
	}
	/**
	 *  "mic"功能,紀錄該時錄音檔路徑
	 */
	public void setPath(String micPath){
		this.micPath = micPath;
	}
	/**
	 *  "mic"功能,紀錄該時錄音檔路徑
	 */
	public String getPath(){
		return this.micPath;
	}
	
	public void setName(String name) {
		this.name = name;	
	}
	
	public String getName() {
		return this.name;
	}		
}
