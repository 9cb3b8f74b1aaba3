/*
 * Adds the name and icon position columns for floating tools on top of ToolboxBaseBean. Each field
 * is marked useGetSet, so ORMLite reads and writes them through the accessors below.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

/**
 * 浮动工具(便签、录音、白板、白板文字)实体类 基类: the icon's name and its position on the page.
 */
public class FloatToolBaseBean extends ToolboxBaseBean {
    public static final String COLUMNNAME_NAME = "name";
    @DatabaseField(columnName = FloatToolBaseBean.COLUMNNAME_NAME, useGetSet = true, dataType = DataType.STRING)
    public String name;

    public static final String COLUMNNAME_ICONX = "iconX";
    @DatabaseField(columnName = FloatToolBaseBean.COLUMNNAME_ICONX, useGetSet = true, dataType = DataType.FLOAT)
    public float iconX;

    public static final String COLUMNNAME_ICONY = "iconY";
    @DatabaseField(columnName = FloatToolBaseBean.COLUMNNAME_ICONY, useGetSet = true, dataType = DataType.FLOAT)
    public float iconY;

    /**
     * With useGetSet these accessors are what ORMLite calls on load and save, so any logic added
     * to them also runs then.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getIconX() {
        return iconX;
    }

    public void setIconX(float iconX) {
        this.iconX = iconX;
    }

    public float getIconY() {
        return iconY;
    }

    public void setIconY(float iconY) {
        this.iconY = iconY;
    }
}
