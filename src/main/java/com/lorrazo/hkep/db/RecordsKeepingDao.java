/*
 * Keeps one summary row per book code and page. Each row records which tool kinds (paint, note,
 * tape, whiteboard) hold data on that page, and whether the page changed since the last reset.
 * TapeDao calls updateChange after each write; this marks the row changed, stores an emptiness
 * flag for the tool kind chosen from the bean's class, and sets the book's change flag in
 * SharedPreferences. updateUnChanged clears every change mark and then removes rows whose four
 * flags are all 1. selectNotEmptyByBook lists the rows that still hold data.
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.lorrarix.SharedPreferencesHandler;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.util.LogUtil;
import com.lorrazo.hkep.db.bean.NoteBean;
import com.lorrazo.hkep.db.bean.PaintBean;
import com.lorrazo.hkep.db.bean.RecordsKeepingBean;
import com.lorrazo.hkep.db.bean.TapeBean;
import com.lorrazo.hkep.db.bean.ToolboxBaseBean;
import com.lorrazo.hkep.db.bean.WhiteboardBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecordsKeepingDao extends BaseDao<RecordsKeepingBean>{
	public RecordsKeepingDao(Context context) {
		super(context);
	}
	private String TAG = "RecordsKeepingDao";
	private boolean ISLOG = true;
	/**
	 * 将所有数据change改为0
	 */
	public void updateUnChanged(){
		try {
			// The raw update has no WHERE clause, so it resets the rows of every book, not just
			// one.
			dao.updateRaw("UPDATE recordskeeping SET  change = ?","0");
			deleteEmptyItem();
		} catch (SQLException e) {
			LogUtil.e(TAG, "updateUnChanged--" + e.toString(), ISLOG);
			e.printStackTrace();
		}
	}
	/**
	 * 所有数据为空时删除
	 */
	public void deleteEmptyItem(){
		try {
			DeleteBuilder<RecordsKeepingBean, Integer> deleteBuilder = dao.deleteBuilder();
			// A row is removed only when all four flags equal 1; a 0 in any of them means that
			// tool kind has data on the page.
			deleteBuilder.where().eq("paintEmpty", 1).and().eq("noteEmpty", 1)
				.and().eq("tapeEmpty", 1).and().eq("whiteboardEmpty", 1);
			deleteBuilder.delete();
		} catch (SQLException e) {
			LogUtil.e(TAG, "deleteEmptyItem--" + e.toString(), ISLOG);
			e.printStackTrace();
		}
	}
	
	public List<RecordsKeepingBean> selectNotEmptyByBook(String ebookcode){
		List<RecordsKeepingBean> listAll = null;
		try {
			QueryBuilder<RecordsKeepingBean, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("ebookcode", ebookcode);
			listAll = queryBuilder.orderBy("page", true).query();		
		} catch (SQLException e) {
			LogUtil.e(TAG, "selectNotEmptyByBook--" + e.toString(), ISLOG);
			e.printStackTrace();
		}
		List<RecordsKeepingBean> list = new ArrayList<RecordsKeepingBean>();
		// Rows arrive sorted by page in ascending order. A row is kept when at least one flag is
		// 0; for example, paint 1, note 0, tape 1, whiteboard 1 is kept.
		for(RecordsKeepingBean bean:listAll){
			if(bean.getPaintEmpty()==0||bean.getNoteEmpty()==0||
					bean.getTapeEmpty()==0||bean.getWhiteboardEmpty()==0){
				list.add(bean);
			}
		}
		return list;
	}
	public void deleteByEbookcode(String ebookcode) {
		try {
			QueryBuilder<RecordsKeepingBean, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("ebookcode", ebookcode);
			// The book's change flag is set to false after this, even when no rows matched.
			List<RecordsKeepingBean> list = queryBuilder.query();
			if(list!=null&&list.size()>0){
				dao.delete(list);
			}
			// 如果是删除 先将用户信息中是否有数据改变false
			SharedPreferencesHandler.setUserInfoIsChange(context,ebookcode,false);
		} catch (SQLException e) {
			LogUtil.e(TAG, "deleteByEbookcode--" + e.toString(), ISLOG);
			e.printStackTrace();
		}
		
	}
	public void updateChange(ToolboxBaseBean bean, int paint_empty) {
		try {
			QueryBuilder<RecordsKeepingBean, Integer> queryBuilder = dao.queryBuilder();
			Where<RecordsKeepingBean, Integer> where = queryBuilder.where();
			where.eq("ebookcode", bean.ebookcode).and().eq("page", bean.page);
			List<RecordsKeepingBean> listAll = queryBuilder.query();
			// 有此条数据 则改变其为已修改
			if(listAll!=null&&listAll.size()>0){
				RecordsKeepingBean brkb = listAll.get(0);
				brkb.change = 1;
				brkb = switchTool(bean, brkb, paint_empty);
				update(brkb);
			} else {
				// 否则 新建此条数据 修改为有数据
				RecordsKeepingBean brkb = switchTool(bean, null, paint_empty);
				insert(brkb);
			}
			// 用户信息中修改为有数据改变true
			SharedPreferencesHandler.setUserInfoIsChange(context,bean.ebookcode,true);
		} catch (SQLException e) {
			LogUtil.e(TAG, "updateChange--" + e.toString(), ISLOG);
			e.printStackTrace();
		}
		
	}
	/**
	 * Chooses the field by exact runtime class, so a bean whose class is none of the four listed
	 * classes changes nothing. With a null row it first builds one for the bean's book and page,
	 * with all six numeric constructor arguments set to 1. For example, a tape write with
	 * paint_empty 0 on a fresh page leaves only tapeEmpty at 0.
	 */
	public RecordsKeepingBean switchTool(ToolboxBaseBean bean, RecordsKeepingBean brkb, int paint_empty){
		if(brkb==null){
            brkb = new RecordsKeepingBean(bean.ebookcode,bean.page,1,1,1,1,1,1);
		}
		if(bean.getClass()==PaintBean.class){
			brkb.paintEmpty = paint_empty;
		} else if(bean.getClass()==NoteBean.class){
			brkb.noteEmpty = paint_empty;
		} else if(bean.getClass()==TapeBean.class){
			brkb.tapeEmpty = paint_empty;
		} else if(bean.getClass()==WhiteboardBean.class){
			brkb.whiteboardEmpty = paint_empty;
		}
		return brkb;
	}
}
