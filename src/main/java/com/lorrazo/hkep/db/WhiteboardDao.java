/*
 * Stores whiteboard rows, dividing screen positions by a deviation rate before writing them.
 * insert uses raw SQL and then reads the new row ID back into the bean. The updateXY, updateName
 * and updateContent methods depend on that ID, because each one writes only its own columns for
 * the row whose id matches. Every successful write ends with recordsKeepingDao.updateChange(bean,
 * 0).
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lorrazo.hkep.db.bean.RecordsKeepingBean;
import com.lorrazo.hkep.db.bean.WhiteboardBean;

import java.sql.SQLException;
import java.util.List;

public class WhiteboardDao extends ToolbxBaseDao<WhiteboardBean>{

	public WhiteboardDao(Context context) {
		super(context);
	}
	
	/**
	 * With iconX 300 and deviationRate 1.5, the value stored is "200.0". Callers pass the same
	 * rate to updateXY so that stored positions stay in one scale.
	 */
	public void insert(WhiteboardBean object,float deviationRate) {
		try {
			dao.executeRaw("INSERT INTO whiteboard (ebookcode, page,location,whitebID,name,iconX,iconY,transparency"+
					",transparencyBg,bgColor,brushColor,bgColorIndex"+
					")\t\t\t\tVALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
					object.ebookcode, object.page+"", object.location+"",object.whitebID,object.name,
					object.iconX/deviationRate+"",object.iconY/deviationRate+"",object.transparency+"",object.transparencyBg+"",object.bgColor+"",object.brushColor+"",object.bgColorIndex+"");
			// last_insert_rowid() gives the rowid of the last insert on this connection, so
			// object.id is set before updateChange sees the bean. If the ID is not set, the
			// id-based update methods cannot match this row.
			GenericRawResults<String[]> rawRes = dao.queryRaw(" select last_insert_rowid() from whiteboard");
			String[] result = rawRes.getFirstResult();
			object.id=Integer.parseInt(result[0]);
			recordsKeepingDao.updateChange(object, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateXY(WhiteboardBean whiteboardBean,float deviationRate) {
		try {
			 UpdateBuilder<WhiteboardBean, ?> updateBuilder = dao.updateBuilder();
			 updateBuilder.updateColumnValue("iconX", whiteboardBean.iconX/deviationRate+"")
			 .updateColumnValue("iconY", whiteboardBean.iconY/deviationRate+"")
			 .where().eq("id", whiteboardBean.id+"");
			 updateBuilder.update();
			recordsKeepingDao.updateChange(whiteboardBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only this method is synchronized, so it takes a lock on the DAO instance that the other
	 * methods do not.
	 */
	public synchronized void updateName(WhiteboardBean whiteboardBean) {
		try {
			 UpdateBuilder<WhiteboardBean, ?> updateBuilder = dao.updateBuilder();
			 updateBuilder.updateColumnValue("name", whiteboardBean.name)
						 .where().eq("id", whiteboardBean.id+"");
			 updateBuilder.update();
			recordsKeepingDao.updateChange(whiteboardBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateContent(WhiteboardBean whiteboardBean) {
		try {
				UpdateBuilder<WhiteboardBean, ?> updateBuilder = dao.updateBuilder();
				// Colours and transparency values are stored as they are and are not divided by
				// any rate.
				updateBuilder.updateColumnValue("transparency", whiteboardBean.transparency+"")
				.updateColumnValue("transparencyBg", whiteboardBean.transparencyBg+"")
				.updateColumnValue("bgColor", whiteboardBean.bgColor+"")
				.updateColumnValue("brushColor", whiteboardBean.brushColor+"")
				.updateColumnValue("bgColorIndex", whiteboardBean.bgColorIndex+"")
				.where().eq("id", whiteboardBean.id+"");
				updateBuilder.update();
				
			recordsKeepingDao.updateChange(whiteboardBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public List<WhiteboardBean> selectByBook(RecordsKeepingBean recordsKeeping) {
		List<WhiteboardBean> ls = null;
		try {
			ls = dao.queryBuilder().where().eq("ebookcode", recordsKeeping.ebookcode).and().eq("page", recordsKeeping.page + "").query(); 
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ls;
	}
	
}
