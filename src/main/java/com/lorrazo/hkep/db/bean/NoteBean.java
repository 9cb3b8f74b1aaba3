/*
 * Maps a sticky note to table note and adds its text and content box columns to the inherited tool
 * columns. All five are read and written through the accessors.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Sticky note in table "note": the text (column "textContent") and the open content box's
 * position and size, on top of FloatToolBaseBean.
 */
@DatabaseTable(tableName = "note")
public class NoteBean extends FloatToolBaseBean {
	public static final String COLUMNNAME_TEXTCONTENT = "textContent";
	public static final String COLUMNNAME_CONTENTX = "contentX";
	public static final String COLUMNNAME_CONTENTY = "contentY";
	public static final String COLUMNNAME_CONTENTWIDTH = "contentWidth";
	public static final String COLUMNNAME_CONTENTHEIGHT = "contentHeight";

	/**
	 * The field is named content but stored in column textContent, so queries must use
	 * COLUMNNAME_TEXTCONTENT, not the field name.
	 */
	@DatabaseField(columnName = COLUMNNAME_TEXTCONTENT, dataType = DataType.STRING,useGetSet=true)
	public String content;
	/**
	 * The content box position and size are plain floats. ORMLite's useGetSet finds getContentX
	 * and setContentX and the rest by field name, so renaming a field without its getter and
	 * setter breaks the mapping.
	 */
	@DatabaseField(columnName = COLUMNNAME_CONTENTX, dataType = DataType.FLOAT,useGetSet=true)
	public float contentX;
	@DatabaseField(columnName = COLUMNNAME_CONTENTY, dataType = DataType.FLOAT,useGetSet=true)
	public float contentY;
	@DatabaseField(columnName = COLUMNNAME_CONTENTWIDTH, dataType = DataType.FLOAT,useGetSet=true)
	public float contentWidth;
	@DatabaseField(columnName = COLUMNNAME_CONTENTHEIGHT, dataType = DataType.FLOAT,useGetSet=true)
	public float contentHeight;

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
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
}
