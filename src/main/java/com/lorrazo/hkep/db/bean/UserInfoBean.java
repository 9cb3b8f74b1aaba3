/*
 * ORMLite entity for the userInfo table, storing a user name and an upload-modified time as string
 * columns, each read and written through its getter and setter.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "userInfo")
public class UserInfoBean extends BaseBean {

    public static final String COLUMNNAME_USERNAME = "userName";
    @DatabaseField(columnName = UserInfoBean.COLUMNNAME_USERNAME, useGetSet = true, dataType = DataType.STRING)
    public String userName;
    /**
     * Kept as a string column, so any parsing or comparison of the time happens in calling code,
     * not in the database.
     */
    public static final String COLUMNNAME_UPLOADMODIFIEDTIME = "uploadModifiedTime";
    @DatabaseField(columnName = UserInfoBean.COLUMNNAME_UPLOADMODIFIEDTIME, useGetSet = true, dataType = DataType.STRING)
    public String uploadModifiedTime;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUploadModifiedTime() {
        return uploadModifiedTime;
    }

    public void setUploadModifiedTime(String uploadModifiedTime) {
        this.uploadModifiedTime = uploadModifiedTime;
    }
}
