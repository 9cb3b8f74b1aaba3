/*
 * Writes note rows for books and whiteboards, dividing positions and sizes by widtRatio before
 * storing. Stored values therefore stay independent of the current display scale, and readers must
 * multiply them back. Each write then reports the note to recordsKeepingDao (the superclass's
 * field) with flag 0. The update methods are synchronized per NoteDao instance and change only the
 * columns they name.
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.lorrazo.hkep.db.bean.NoteBean;

import java.sql.SQLException;

public class NoteDao extends ToolbxBaseDao<NoteBean> {

	private String TAG = "NoteDao";
	private boolean ISLOG = true;

	public NoteDao(Context context) {
		super(context);
	}

	/**
	 * Stores values as strings of the divided floats; iconX 600 with widtRatio 1.5 is stored as
	 * "400.0".
	 */
	public void insert(NoteBean noteBean, float widtRatio) {
		try {
			dao.executeRaw("INSERT INTO note "
							+ "(ebookcode, page,location,whitebID,"
							+ "name,iconX,iconY,textContent,contentX,"
							+ "contentY,contentWidth,contentHeight)"
							+ "\t\t\t\tVALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
					, noteBean.ebookcode
					, "" + noteBean.page
					, "" + noteBean.location
					, noteBean.whitebID
					, noteBean.name
					, "" + (noteBean.iconX / widtRatio)
					, "" + (noteBean.iconY / widtRatio)
					, noteBean.content
					, "" + (noteBean.contentX / widtRatio)
					, "" + (noteBean.contentY / widtRatio)
					, "" + (noteBean.contentWidth / widtRatio)
					, "" + (noteBean.contentHeight / widtRatio));
			// last_insert_rowid is per connection and is read straight after the insert; "from
			// note" returns it once per row, and getFirstResult keeps one. The id is set before
			// updateChange so the record refers to the new row.
			String[] select = dao.queryRaw(" select last_insert_rowid() from note").getFirstResult();
			noteBean.id = Integer.parseInt(select[0]);
			recordsKeepingDao.updateChange(noteBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/* 更新筆記的浮點座標 */
	public synchronized void updateXY(NoteBean noteBean, float widtRatio) {
		try {
			UpdateBuilder<NoteBean, Integer> builder = dao.updateBuilder();

			builder.updateColumnValue("iconX", "" + (noteBean.iconX / widtRatio))
					.updateColumnValue("iconY", "" + (noteBean.iconY / widtRatio))
					.updateColumnValue("contentX", "" + (noteBean.contentX / widtRatio))
					.updateColumnValue("contentY", "" + (noteBean.contentY / widtRatio))
					.where().eq("id", "" + noteBean.id);
			builder.update();
			recordsKeepingDao.updateChange(noteBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes only the name column of the row matching noteBean.id.
	 */
	public synchronized void updateName(NoteBean noteBean) {
		try {
			UpdateBuilder<NoteBean, Integer> builder = dao.updateBuilder();
			builder.updateColumnValue("name", noteBean.name)
					.where().eq("id", "" + noteBean.id);
			builder.update();
			recordsKeepingDao.updateChange(noteBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bean's content field maps to the textContent column here.
	 */
	public synchronized void updateContent(NoteBean noteBean) {
		try {
			UpdateBuilder<NoteBean, Integer> builder = dao.updateBuilder();
			builder.updateColumnValue("textContent", noteBean.content)
					.where().eq("id", "" + noteBean.id);
			builder.update();
			recordsKeepingDao.updateChange(noteBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
