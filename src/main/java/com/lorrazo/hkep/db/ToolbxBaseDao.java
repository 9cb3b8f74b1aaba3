/*
 * Extends the shared DAO so that each insert, update and delete of a toolbox row also calls
 * recordsKeepingDao.updateChange with that object. Lookups go through selectAllByBPL, which picks
 * a page filter or a whiteboard-ID filter by location. The two select wrappers call it, and delete
 * reuses it to choose between flag 0 and 1.
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.lorrazo.hkep.db.bean.RecordsKeepingBean;
import com.lorrazo.hkep.db.bean.ToolboxBaseBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ToolbxBaseDao<T extends ToolboxBaseBean> extends BaseDao<T> {
	
	public RecordsKeepingDao recordsKeepingDao;
	
	public ToolbxBaseDao(Context context){
		super(context);
		recordsKeepingDao=new RecordsKeepingDao(context);
	}
	
	/**
	 * 插入
	 */
	@Override
	public void insert(T object) {
		try {
			dao.create(object);
			recordsKeepingDao.updateChange(object, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Location 0 matches ebookcode and page, and whitebId is then unused. Any other location
	 * matches ebookcode and whitebID and ignores page. Numbers are compared as text, so page 7 is
	 * sent as "7".
	 */
	public List<T> selectAllByBPL(String ebookcode,int page,int location,String whitebId) {
		List<T> ls = null;
		try {
			if(location == 0){
				ls = dao.queryBuilder().where().eq("location", location + "").and().eq("ebookcode", ebookcode).and().eq("page", page + "").query();
			}
			else{
				ls = dao.queryBuilder().where().eq("location", location + "").and().eq("ebookcode", ebookcode).and().eq("whitebID", whitebId).query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A failed query leaves ls null, so callers get an empty list instead.
		return ls==null?new ArrayList<T>():ls;
	}
	
	//获得该ebook这一页的涂鸦
	public List<T> selectByBook(RecordsKeepingBean recordsKeeping) {
		return selectAllByBPL(recordsKeeping.ebookcode,recordsKeeping.page,0,"");
	}
	
	//获得该ebook某个小画板上的涂鸦 
	public List<T> selectByBookWbId(RecordsKeepingBean recordsKeeping,String wbId) {
		// Location 1 takes the whitebID branch, so recordsKeeping.page is passed but not used as a
		// filter.
		return selectAllByBPL(recordsKeeping.ebookcode,recordsKeeping.page,1,wbId);
	}
	
	@Override
	public void update(T object) {
		super.update(object);
		recordsKeepingDao.updateChange(object, 0);
	}
	
	
	@Override
	public void delete(T object) {
		super.delete(object);
		// Runs after the row is removed, so an empty result means nothing else is left for that
		// book, page, location and whiteboard, and flag 1 is passed instead of 0.
		List<T> ls = selectAllByBPL(object.ebookcode,object.page,object.location,object.whitebID);
		if(ls!=null&&ls.size()>0)
		recordsKeepingDao.updateChange(object, 0);
		else
		recordsKeepingDao.updateChange(object, 1);
	}
	
	
	public void deleteByEbookcode(String ebookcode) {
		try {
			// Matches on ebookcode alone across the whole table and does not call updateChange.
			List<T> ls = dao.queryBuilder().where().eq(RecordsKeepingBean.COLUMNNAME_EBOOKCODE, ebookcode).query();
			if(ls!=null&&ls.size()>0)
				dao.delete(ls);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	
}
