/*
 * Computes the pixel height of one book-bag item from its JSON book list. The total includes a
 * fixed cover area, an optional publisher logo, one row per book and an extra loading row for each
 * book that is unzipping, caching pages or loading. The result is cached in showItemCount.
 */
package com.lorrazo.hkep.db.bean.toBean;

import android.content.Context;

import com.model.StatusType;
import com.util.Utils;
import com.lorrazo.hkep.home.EBookUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书包item状态bean
 */
public class EBookUnitStateBean {
	public Context context;
	public JSONArray ebooks;


	/**
	 * The heights are in dp and are each converted separately with Utils.dipToPixels before
	 * summing.
	 */
	public int unitImgViewHeight = 137;
	public int ebookItemHeight = 50;
	public int loadingViewHeight = 30;
	public int publisherImgViewHeight = 41;
	public int showItemCount = 0;
	public int unitViewHeight = 0;
	public boolean isShowPublisher;

	/**
	 * Stores the list and context first, then computes the height once so getUnitViewHeight has a
	 * value right after construction.
	 */
	public EBookUnitStateBean(Context context, JSONArray ebooks, boolean isShowPublisher) {
		this.ebooks = ebooks;
		this.context = context;
		countUnitViewHeight(context, ebooks, isShowPublisher);
	}

	/**
	 * 获取item高度
	 */
	public int getUnitViewHeight() {

		// Returns the cached total from the last count; it does not recompute, so call
		// countUnitViewHeight() after book states change.
		return showItemCount;
	}
	/**
	 * 设置是否显示出版商logo
	 */
	public void setIsShowPublisher(boolean isShowPublisher) {

		// Only stores the flag; the cached height keeps the old publisher setting until a count
		// runs again.
		this.isShowPublisher = isShowPublisher;
	}

	/**
	 * Uses the arguments rather than the fields for context and ebooks, but does overwrite
	 * isShowPublisher. Example: two books, publisher shown, one loading gives 137 + 41 + 50 + 50 +
	 * 30 = 308 dp, converted term by term.
	 */
	public void countUnitViewHeight(Context context,JSONArray ebooks,boolean isShowPublisher){
		showItemCount = 0;
		this.isShowPublisher = isShowPublisher;
		showItemCount += Utils.dipToPixels(null,unitImgViewHeight);//添加默认图高度
		if(isShowPublisher){
			showItemCount += Utils.dipToPixels(null,publisherImgViewHeight);//添加出版商logo高度
		}
		for (int i = 0; i < ebooks.length(); i++) {
			showItemCount += Utils.dipToPixels(null,ebookItemHeight);//添加书高度
			if (isShowLodingView(context, ebooks.optJSONObject(i))) {
				showItemCount += Utils.dipToPixels(null,loadingViewHeight);// 添加控件高度;
			}
		}
	}


	/**
	 * Same sum as the three-argument version but from the stored context, ebooks and flag, and
	 * returns the new total.
	 */
	public int countUnitViewHeight() {
		showItemCount = 0;
		showItemCount += Utils.dipToPixels(null,unitImgViewHeight);//添加默认图高度
		if(isShowPublisher){
			showItemCount += Utils.dipToPixels(null,publisherImgViewHeight);//添加出版商logo高度
		}
		for (int i = 0; i < ebooks.length(); i++) {
			showItemCount += Utils.dipToPixels(null,ebookItemHeight);//添加书高度
			if (isShowLodingView(context, ebooks.optJSONObject(i))) {
				showItemCount += Utils.dipToPixels(null,loadingViewHeight);// 添加控件高度;
			}
		}
		return showItemCount;
	}
	
	public boolean isShowLodingView(Context context, JSONObject bookOBJ) {
		boolean isShowLoding;
		StatusType status=EBookUtils.getBookStatus(context, bookOBJ);
		// UnZiping, cachepage and Loading get a loading row; any other status gets none.
		switch (status) {
		case StatusType_UnZiping:
		case StatusType_cachepage:
		case StatusType_Loading:
			isShowLoding = true;
			break;
		default:
			isShowLoding = false;
			break;
		}
		return isShowLoding;
	}
	

}
