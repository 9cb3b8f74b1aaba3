/*
 * Stores text boxes that belong to whiteboards. Their position, box size and font size are divided
 * by a deviation rate before writing, and the text itself is stored unchanged. insert writes the
 * row with raw SQL and reads the new ID back. Each update method changes one group of columns for
 * the row whose id matches, then calls recordsKeepingDao.updateChange(bean, 0).
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.util.LogUtil;
import com.lorrazo.hkep.db.bean.WhiteboardTextBean;

import java.sql.SQLException;

public class WhiteboardTextDao extends ToolbxBaseDao<WhiteboardTextBean>{
	/**
	 * TAG and ISLOG are passed to every LogUtil.e call in this class.
	 */
	private String TAG="WhiteboardTextDao";
	private boolean ISLOG=true;
	
	public WhiteboardTextDao(Context context) {
		super(context);
	}
	
	/**
	 * Size values are divided too: a fontsize of 24 with rate 2 is stored as "12.0". textX and
	 * textY are filled from the scaled iconX and iconY and not from the bean's own text
	 * coordinates.
	 */
	public void insert(WhiteboardTextBean object,float deviationRate) {
		try {
			int count = dao.executeRaw("INSERT INTO whiteboardtext (ebookcode, page,location,whitebID,name,iconX,iconY,"
				+"textWidth,textHeight,fontsize,"
					+"textContent,textX,textY"+
				")\t\t\t\tVALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",		   
				object.ebookcode, object.page+"", object.location+"",object.whitebID,object.name,
				object.iconX/deviationRate+"",object.iconY/deviationRate+"",object.textWidth/deviationRate+"",object.textHeight/deviationRate+"",
				object.fontsize/deviationRate+"",object.textContent,object.iconX/deviationRate+"",object.iconY/deviationRate+"");
			// The new ID is read only when executeRaw reports at least one affected row. Otherwise
			// the bean is logged and its id stays as it was, but updateChange still runs.
			if(count>0){
				LogUtil.e(TAG, "count"+count,ISLOG);
				GenericRawResults<String[]> rawRes = dao.queryRaw(" select last_insert_rowid() from whiteboardtext");
				if (rawRes != null) {
					String[] result = rawRes.getFirstResult();
				    LogUtil.e(TAG, "result[0]"+result[0],ISLOG);
				    object.id=Integer.parseInt(result[0]);
				}
			}else{
			  LogUtil.e(TAG,object.toString(),ISLOG);
			}
			recordsKeepingDao.updateChange(object, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same scaling as insert. textX and textY, where the box is placed on loading, follow the
	 * icon position as in insert.
	 */
	public void updateXY(WhiteboardTextBean textBean,float deviationRate) {
		try {
			 UpdateBuilder<WhiteboardTextBean, ?> updateBuilder = dao.updateBuilder();
			 updateBuilder.updateColumnValue("iconX", textBean.iconX/deviationRate+"")
			 .updateColumnValue("iconY", textBean.iconY/deviationRate+"")
			 .updateColumnValue("textX", textBean.iconX/deviationRate+"")
			 .updateColumnValue("textY", textBean.iconY/deviationRate+"")
			 .where().eq("id", textBean.id+"");
			 updateBuilder.update();
			
			recordsKeepingDao.updateChange(textBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The text is stored without scaling, and position and size are left untouched.
	 */
	public void updateContent(WhiteboardTextBean textBean) {
		try {
			 UpdateBuilder<WhiteboardTextBean, ?> updateBuilder = dao.updateBuilder();
			 updateBuilder.updateColumnValue("textContent", textBean.textContent)
						 .where().eq("id", textBean.id+"");
			 updateBuilder.update();
			
			recordsKeepingDao.updateChange(textBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All three values use the same divisor as insert, so text that was inserted and later resized
	 * stays in one scale.
	 */
	public void updateContentSize(WhiteboardTextBean textBean,float deviationRate) {
		try {			
			UpdateBuilder<WhiteboardTextBean, ?> updateBuilder = dao.updateBuilder();
			updateBuilder.updateColumnValue("textWidth", textBean.textWidth/deviationRate+"")
			.updateColumnValue("textHeight", textBean.textHeight/deviationRate+"")
			.updateColumnValue("fontsize", textBean.fontsize/deviationRate+"")
			.where().eq("id", textBean.id+"");
			updateBuilder.update();
			
			
			recordsKeepingDao.updateChange(textBean, 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
}
