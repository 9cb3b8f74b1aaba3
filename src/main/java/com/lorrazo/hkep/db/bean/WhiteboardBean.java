/*
 * ORMLite entity for the whiteboard table. It adds display settings to the columns it inherits
 * from FloatToolBaseBean: grid and background transparency, background color, brush color and a
 * background color index. Each field has both a Java initializer and a matching column
 * defaultValue, so a new object and a row inserted without that column start from the same value.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "whiteboard")
public class WhiteboardBean extends FloatToolBaseBean {
	public static final String COLUMNNAME_TRANSPARENCY = "transparency";
	/**
	 * defaultValue only fills rows created without this column, and the initializer of 100 covers
	 * objects built in Java, so change the two together.
	 */
	@DatabaseField(columnName = WhiteboardBean.COLUMNNAME_TRANSPARENCY, defaultValue = "100", useGetSet = true, dataType = DataType.INTEGER)
	public int transparency = 100;// 白板（格子等）的透明度

	public static final String COLUMNNAME_TRANSPARENCYBG = "transparencyBg";
	@DatabaseField(columnName = WhiteboardBean.COLUMNNAME_TRANSPARENCYBG, defaultValue = "100", useGetSet = true, dataType = DataType.INTEGER)
	public int transparencyBg = 100;// 白板背景的透明度

	public static final String COLUMNNAME_BGCOLOR = "bgColor";
	@DatabaseField(columnName = WhiteboardBean.COLUMNNAME_BGCOLOR, defaultValue = "16777215", useGetSet = true, dataType = DataType.INTEGER)
	public int bgColor = 16777215;// 背景颜色

	public static final String COLUMNNAME_BRUSHCOLOR = "brushColor";
	@DatabaseField(columnName = WhiteboardBean.COLUMNNAME_BRUSHCOLOR, defaultValue = "1", useGetSet = true, dataType = DataType.INTEGER)
	public int brushColor = 1;// 画笔颜色

	public static final String COLUMNNAME_BGCOLORINDEX = "bgColorIndex";
	/**
	 * Stored separately from bgColor, and neither setter touches the other field, so callers that
	 * change both must set both.
	 */
	@DatabaseField(columnName = WhiteboardBean.COLUMNNAME_BGCOLORINDEX, defaultValue = "2", useGetSet = true, dataType = DataType.INTEGER)
	public int bgColorIndex = 2;// 背景颜色索引

	public int getBgColorIndex() {
		return bgColorIndex;
	}

	public void setBgColorIndex(int bgColorIndex) {
		this.bgColorIndex = bgColorIndex;
	}

	public int getTransparency() {
		return transparency;
	}

	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}

	public int getTransparencyBg() {
		return transparencyBg;
	}

	public void setTransparencyBg(int transparencyBg) {
		this.transparencyBg = transparencyBg;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public int getBrushColor() {
		return brushColor;
	}

	public void setBrushColor(int brushColor) {
		this.brushColor = brushColor;
	}

}
