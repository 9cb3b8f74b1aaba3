/*
 * Stores tape rows, each holding a mic file path and date plus icon and content positions.
 * Positions are divided by the current zoom before they are saved, so the table keeps
 * zoom-independent coordinates. Every write is followed by recordsKeepingDao.updateChange(bean,
 * 0), which marks the page changed and as holding tape data.
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.lorrazo.hkep.db.bean.TapeBean;

import java.sql.SQLException;

public class TapeDao extends ToolbxBaseDao<TapeBean> {

	public TapeDao(Context context) {
		super(context);
	}

	public void insert(TapeBean bean, float zoom) {
		try {
		// All values are bound as strings. Icon position and content size are divided by zoom; for
		// example, iconX 300 at zoom 2.0 is stored as 150.0.
		dao.executeRaw("INSERT INTO tape (ebookcode, page,location,whitebID,name,iconX,iconY,micPath,micDate,contentWidth,contentHeight)" +
				"\t\t\t\tVALUES (?,?,?,?,?,?,?,?,?,?,?)",
				bean.ebookcode,"" + bean.page,"" + bean.location,bean.whitebID,bean.name,""+bean.iconX/zoom,
				""+bean.iconY/zoom,bean.getMicPath(),bean.getMicDate(),""+bean.contentWidth/zoom,""+bean.contentHeight/zoom);
			// SQLite's last_insert_rowid reports the last insert on this connection, which gives
			// the caller's bean its generated id. No other insert may run between the two
			// statements.
			bean.id = Integer.parseInt(dao.queryRaw(" select last_insert_rowid() from tape").getFirstResult()[0]);
            recordsKeepingDao.updateChange(bean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public int selectCountByCurrPage(String ebookcode,int currPage) {
		int count = 0;
		try {
			// count(*) comes back as text in the first column of the first row and is parsed here.
			// On SQLException the method returns 0.
			count = Integer.parseInt(dao.queryRaw("SELECT count(*) from tape" +
					" WHERE ebookcode = ? and page = ? ",
					ebookcode,""+currPage).getFirstResult()[0]);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return count;
	}

	public void updateXY(TapeBean bean, float zoom) {
		try {
			UpdateBuilder<TapeBean, Integer> updateBuilder = dao.updateBuilder();
			// Only the four position columns change, each scaled by 1/zoom as in insert;
			// contentWidth and contentHeight stay as stored.
			updateBuilder.updateColumnValue("iconX", ""+bean.iconX/zoom).updateColumnValue("iconY", ""+bean.iconY/zoom)
						.updateColumnValue("contentX", ""+bean.contentX/zoom)
						.updateColumnValue("contentY", ""+bean.contentY/zoom)
						.where().eq("id", ""+bean.id);
			updateBuilder.update();
            recordsKeepingDao.updateChange(bean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateName(TapeBean bean) {
		try {
			UpdateBuilder<TapeBean, Integer> updateBuilder = dao.updateBuilder();
			updateBuilder.updateColumnValue("name", bean.name).
						where().eq("id", ""+bean.id);
			updateBuilder.update();
            recordsKeepingDao.updateChange(bean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateContent(TapeBean bean) {
		try {
			UpdateBuilder<TapeBean, Integer> updateBuilder = dao.updateBuilder();
			// Replaces the mic path and date of the row whose id matches the bean.
			updateBuilder.updateColumnValue("micPath", bean.micPath).
						updateColumnValue("micDate", bean.micDate).
						where().eq("id", ""+bean.id);
			updateBuilder.update();
            recordsKeepingDao.updateChange(bean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
