/*
 * Stores drawn strokes as a PaintBean row plus one PointF row per point, linked by paint_id, using
 * a fresh PointFDao for each operation. Loading reattaches each paint's points, and deletions
 * remove the points along with their paints. Location 0 means a textbook page, matched by
 * ebookcode and page; any other location means a whiteboard, matched by ebookcode and whitebID.
 * Inserts report the change to recordsKeepingDao with flag 0, except for eraser strokes, and
 * always mark the book's user info as changed in shared preferences. Deleting by page reports with
 * flag 1, while deleting a whole book or a single paint reports nothing.
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.lorrarix.SharedPreferencesHandler;
import com.util.LogUtil;
import com.lorrazo.hkep.db.bean.PaintBean;
import com.lorrazo.hkep.db.bean.PointF;
import com.lorrazo.hkep.db.bean.RecordsKeepingBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PaintDao extends ToolbxBaseDao<PaintBean> {

	private static final String TAG = "PaintDao";

	private static final boolean ISLOG = false;

	private PointFDao pointFDao;

	public PaintDao(Context context) {
		super(context);
	}

	@Override
	public void insert(PaintBean paintBean) {
		try {
			int result = dao.create(paintBean);
			LogUtil.e(TAG, "insert  ::" + paintBean.getClass() + " ::"
					+ result, ISLOG);

			// Points are inserted after the paint row so each can carry paintBean.id as its
			// paint_id.
			ArrayList<PointF> points = paintBean.getPoints();
			pointFDao = new PointFDao(context);

			for (Iterator iterator = points.iterator(); iterator.hasNext();) {
				PointF pointF = (PointF) iterator.next();
				pointF.setPaint_id(paintBean.id);
				pointFDao.insert(pointF);
			}
			// Eraser strokes are still saved and still set the shared-preferences change flag
			// below, but are not reported to recordsKeepingDao.
			if (!paintBean.isEraser) {
				recordsKeepingDao.updateChange(paintBean, 0);
			}
			SharedPreferencesHandler.setUserInfoIsChange(context,
					paintBean.ebookcode, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<PaintBean> selectAllByBPL(String ebookcode, int page,
			int locaion,String whitebId) {
		List<PaintBean> paintBeans = null;

		try {
			// For textbook strokes page is the filter; for whiteboard strokes page is ignored and
			// whitebID is used instead.
			if (locaion == 0) {// 教材
				paintBeans = dao.queryBuilder().where()
						.eq("location", "" + locaion).and()
						.eq("ebookcode", ebookcode).and().eq("page", "" + page)
						.query();
			} else {// 白板
				paintBeans = dao.queryBuilder().where()
						.eq("location", "" + locaion).and()
						.eq("ebookcode", ebookcode).and()
						.eq("whitebID", whitebId).query();
			}

			pointFDao = new PointFDao(context);
			for (Iterator iterator = paintBeans.iterator(); iterator.hasNext();) {
				PaintBean paintBean = (PaintBean) iterator.next();
				paintBean.points = (ArrayList<PointF>) pointFDao
						.selectPByPaintId(paintBean.id);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// If the query threw, paintBeans is still null and an empty list is returned, so callers
		// never get null.
		if (paintBeans == null) {
			return new ArrayList<PaintBean>();
		}
		return paintBeans;
	}

	@Override
	public List<PaintBean> selectByBook(RecordsKeepingBean book) {
		// Location 0 selects textbook strokes for the record's page; the empty whiteboard id is
		// unused on that branch.
		return selectAllByBPL(book.ebookcode, book.page, 0, "");
	}
	
	@Override
	public List<PaintBean> selectByBookWbId(RecordsKeepingBean book, String whitebId) {
		// Location 1 selects whiteboard strokes; the page passed along is not used by the
		// whiteboard query.
		return selectAllByBPL(book.ebookcode, book.page, 1, whitebId);
	}

	public void delete(String ebookcode, int page, int location,
			String whitebID) {
		try {
			// Matches all four columns, so one page's or whiteboard's strokes are removed, points
			// first.
			List<PaintBean> list = dao.queryBuilder().where()
					.eq("ebookcode", ebookcode).and().eq("page", page)
					.and()
					.eq("location", location).and()
					.eq("whitebID", whitebID).query();
			pointFDao = new PointFDao(context);
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				PaintBean paintBean = (PaintBean) iterator.next();
				pointFDao.deletePByPaintId(paintBean.id);
			}
			dao.delete(list);

			// A stub bean carrying only ebookcode and page is enough to report the page change
			// with flag 1.
			PaintBean p = new PaintBean();
			p.ebookcode = ebookcode;
			p.page = page;
			recordsKeepingDao.updateChange(p, 1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void delete(PaintBean t) {
		// Removes the paint row, then every point row with its id.
		super.delete(t);
		pointFDao = new PointFDao(context);
		pointFDao.deletePByPaintId(t.id);
	}

	@Override
	public void deleteByEbookcode(String ebookcode) {
		try {
			List<PaintBean> list = dao.queryBuilder().where()
					.eq("ebookcode", ebookcode).query();
			pointFDao = new PointFDao(context);
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				PaintBean paintBean = (PaintBean) iterator.next();
				pointFDao.deletePByPaintId(paintBean.id);
			}
			if (list != null && list.size() > 0) {
				dao.delete(list);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
