/*
 * Base entity holding four columns shared by toolbox records: a page number, an ebook code, a
 * location and a whitebID string. It has no @DatabaseTable of its own. ORMLite also maps annotated
 * fields of a superclass, so each mapped subclass's table gets these columns.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

/**
 * 工具箱实体类 基类
 */
public class ToolboxBaseBean extends BaseBean {
    /**
     * These constants let query code build where clauses with the same strings the annotations
     * use, so a column rename stays in one place.
     */
    public static final String COLUMNNAME_PAGE = "page";
    /**
     * useGetSet makes ORMLite read and write through getPage and setPage instead of the field, so
     * those accessor names must not change.
     */
    @DatabaseField(columnName = ToolboxBaseBean.COLUMNNAME_PAGE, useGetSet = true, dataType = DataType.INTEGER)
    public int page;

    public static final String COLUMNNAME_EBOOKCODE = "ebookcode";
    @DatabaseField(columnName = ToolboxBaseBean.COLUMNNAME_EBOOKCODE, useGetSet = true, dataType = DataType.STRING)
    public String ebookcode;

    public static final String COLUMNNAME_LOCATION = "location";
    @DatabaseField(columnName = ToolboxBaseBean.COLUMNNAME_LOCATION, useGetSet = true, dataType = DataType.INTEGER)
    public int location;

    public static final String COLUMNNAME_WHITEBOARDID = "whitebID";
    @DatabaseField(columnName = ToolboxBaseBean.COLUMNNAME_WHITEBOARDID, useGetSet = true, dataType = DataType.STRING)
    public String whitebID;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getEbookcode() {
        return ebookcode;
    }

    public void setEbookcode(String ebookcode) {
        this.ebookcode = ebookcode;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getWhitebID() {
        return whitebID;
    }

    public void setWhitebID(String whitebID) {
        this.whitebID = whitebID;
    }
}
