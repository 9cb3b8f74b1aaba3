/*
 * Stores one stroke point as two float columns plus the integer id of the stroke row it belongs
 * to.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One point of a stroke in table "pointf", linked to its PaintBean row by paint_id. x and y are
 * also the names Gson writes into the .sdat export.
 */
@DatabaseTable(tableName = "pointf")
public class PointF extends BaseBean {
	public static final String COLUMNNAME_X = "x";
	public static final String COLUMNNAME_Y = "y";
	public static final String COLUMNNAME_PAINTID = "paint_id";

	/**
	 * Unlike the other beans, these fields have no useGetSet, so ORMLite reads and writes the
	 * fields directly.
	 */
	@DatabaseField(columnName = COLUMNNAME_X, dataType = DataType.FLOAT)
	public float x;
	@DatabaseField(columnName = COLUMNNAME_Y, dataType = DataType.FLOAT)
	public float y;
	@DatabaseField(columnName = COLUMNNAME_PAINTID, dataType = DataType.INTEGER)
	public int paint_id;

	/**
	 * ORMLite builds rows through this no-argument constructor when loading.
	 */
	public PointF() {
	}

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setPaint_id(int paint_id) {
		this.paint_id = paint_id;
	}
}
