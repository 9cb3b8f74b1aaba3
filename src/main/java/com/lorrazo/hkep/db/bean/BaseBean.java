/*
 * Gives every table a generated integer primary key in column id, read through getId.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DatabaseField;

/**
 * 数据库实体类 基类: the generated row id that the DAOs query by ("id") and copy
 * last_insert_rowid into.
 */
public class BaseBean {
    public static final String COLUMNNAME_ID = "id";
    @DatabaseField(columnName = BaseBean.COLUMNNAME_ID, generatedId = true)
    public int id;

    public int getId() {
        return id;
    }
}
