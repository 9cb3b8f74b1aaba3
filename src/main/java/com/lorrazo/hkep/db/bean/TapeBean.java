/*
 * Maps a tape entry to the tape table, adding a content box and recording fields to the shared
 * float-tool columns. Each column is read and written through the getters and setters below. The
 * fields have no logic beyond storage and defaults.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tape")
public class TapeBean extends FloatToolBaseBean {
	public static final String COLUMNNAME_CONTENTHEIGHT = "contentHeight";
	public static final String COLUMNNAME_CONTENTWIDTH = "contentWidth";
	public static final String COLUMNNAME_MICDATE = "micDate";
	public static final String COLUMNNAME_MICPATH = "micPath";
	public static final String COLUMNNAME_CONTENTX = "contentX";
	public static final String COLUMNNAME_CONTENTY = "contentY";
	
	/**
	 * Width, height and the contentX and contentY position are stored as floats exactly as set,
	 * with no scaling in this class.
	 */
	@DatabaseField(columnName = COLUMNNAME_CONTENTWIDTH, dataType = DataType.FLOAT,useGetSet=true)
	public float contentWidth;
	@DatabaseField(columnName = COLUMNNAME_CONTENTHEIGHT, dataType = DataType.FLOAT,useGetSet=true)
	public float contentHeight;
	@DatabaseField(columnName = COLUMNNAME_MICPATH, dataType = DataType.STRING,useGetSet=true)
    public String micPath=" ";
	@DatabaseField(columnName = COLUMNNAME_MICDATE, dataType = DataType.STRING,useGetSet=true)
    public String micDate;  
	@DatabaseField(columnName = COLUMNNAME_CONTENTX, dataType = DataType.FLOAT,useGetSet=true)
	public float contentX;
	@DatabaseField(columnName = COLUMNNAME_CONTENTY, dataType = DataType.FLOAT,useGetSet=true)
	public float contentY;
	

	public float getContentWidth() {
		return contentWidth;
	}
	public void setContentWidth(float contentWidth) {
		this.contentWidth = contentWidth;
	}
	public float getContentHeight() {
		return contentHeight;
	}
	public void setContentHeight(float contentHeight) {
		this.contentHeight = contentHeight;
	}
	public String getMicPath() {
		return micPath;
	}
	public void setMicPath(String micPath) {
		this.micPath = micPath;
	}
	public String getMicDate() {
		return micDate;
	}
	public void setMicDate(String micDate) {
		this.micDate = micDate;
	}
	public float getContentX() {
		return contentX;
	}
	public void setContentX(float contentX) {
		this.contentX = contentX;
	}
	public float getContentY() {
		return contentY;
	}
	public void setContentY(float contentY) {
		this.contentY = contentY;
	}
	
}
