/*
 * Reads and deletes the stored points that belong to one paint stroke. Rows are matched on their
 * paint_id column through the ORMLite dao inherited from BaseDao.
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lorrazo.hkep.db.bean.PointF;

import java.sql.SQLException;
import java.util.List;

public class PointFDao extends BaseDao<PointF> {

	public PointFDao(Context context) {
		super(context);
	}
	/**
	 * Returns every point whose paint_id equals the given id. On SQLException the stack trace is
	 * printed and null is returned, so callers must allow for null.
	 */
	public List<PointF> selectPByPaintId(int paintId){
		List<PointF> listPointF = null;
		try {
			QueryBuilder<PointF, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("paint_id", paintId);
			listPointF = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return listPointF;
	}

	/**
	 * 根据paint删除pointF
	 * @param paintId
	 * @return 总是null
	 */
	public List<PointF> deletePByPaintId(int paintId) {
		try {
			DeleteBuilder<PointF, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("paint_id", paintId);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
