/*
 * Shows a selectable roster of members from a JSONArray, in a grid or a list, plus a separate
 * selectable list of ex items, inside one inflated layout added to this LinearLayout. The host
 * passes data in through setMemberList and setExList, and each call refreshes the matching
 * adapters. Member taps and the select-all box edit mSelectMap, keyed by membercode; ex taps edit
 * mExSelectMap, keyed by exid. The grid and list adapters read the same mMemberList and
 * mSelectMap, so switching view mode keeps the selection. The host reads results back with
 * getSelectMembers and getExIdSelect, and calls configurationChanged on rotation so the column
 * count and item width are recomputed.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.ImageLoaderConfigs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.GridViewWithHeaderAndFooter;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

//翻轉課堂--分享, 欽點, 加入新成員

public class ViewFlipMemberSelect extends LinearLayout {

	Object mObject;
	Context mContext;
	View mConvertView;
	JSONArray mMemberList;
	View.OnClickListener mTurnClassGroupListener;
	
	/**
	 * When true, the list group is shown and the grid is hidden; when false, the reverse.
	 */
	boolean mIsTypeList = false;
	/**
	 * Mirrors the header check box. The select-all handler and OnItemClick set it, and clearSelect
	 * resets it.
	 */
	boolean mIsAllSelect = false;
	GridViewWithHeaderAndFooter mGridView;
	GridViewWithHeaderAndFooter mListView;
	/**
	 * This default is replaced by getScreenWidth during initConvertView, before either adapter
	 * draws.
	 */
	int mNumColumns = 4;
	/**
	 * Despite its name, this is the display width minus 220dp, not the full screen width.
	 */
	int mScreenWidth;
	int mItemWidth;
	AdapterGrid mAdapterGrid;
	AdapterList mAdapterList;
	
	String mClassName;
	OnClassFilterListener mClassFilterItemClick;
	PopupWindow mPopupWindow;
	View mPopView;
	ListView mPopListView;
	ContentAdapter mPopAdapter;
	ArrayList<String> mClassFilterList;
	/**
	 * Maps membercode to member JSON. Members with the same membercode collapse into one entry.
	 */
	HashMap<String, JSONObject> mSelectMap = new HashMap<>();
	
	
	//欽點
	JSONArray mExList;
	ContentAdapter mExAdapter;
	/**
	 * Maps exid to ex JSON. setExSelectMap can replace it with a map the caller keeps a reference
	 * to, and later taps then change the caller's map.
	 */
	HashMap<String, JSONObject> mExSelectMap = new HashMap<>();
	ListView mExListView;
	ArrayList<String> mExIdList;
	
	/**
	 * Both constructors build the whole view tree at once, so every findViewById on mConvertView
	 * works as soon as the object exists.
	 */
	public ViewFlipMemberSelect(Context context) {
		super(context);
		initConvertView(context);
	}

	public ViewFlipMemberSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		initConvertView(context);
	}
	
	/**
	 * Stores the array by reference and redraws both member adapters. The existing selection in
	 * mSelectMap is not cleared.
	 */
	public void setMemberList(JSONArray list) {
		mMemberList = list;
		setNotifyChange();
	}
	
	public void setExList(JSONArray list) {
		mExList = list;
		setNotifyExList();
	}
	
	public void setExSelectMap(HashMap<String, JSONObject> map) {
		mExSelectMap = map;
	}
	
	public void setParent(Object parent) {
		mObject = parent;
	}
	
	public void setOnTurnClassGroupListener(View.OnClickListener listener) {
		mTurnClassGroupListener = listener;
	}
	
	public void setOnClassFilterItemListener(OnClassFilterListener listener) {
		mClassFilterItemClick = listener;
	}
	
	public void setClassFilterList(ArrayList<String> list) {
		mClassFilterList = list;
	}
	
	/**
	 * mClassFilterList is the same list object passed to setClassFilterList, so this also empties
	 * the caller's list and the popup then shows no rows.
	 */
	public void clearSelect() {
		mIsAllSelect = false;
		mSelectMap.clear();
		if(mClassFilterList != null) {
			mClassFilterList.clear();
		}
		mConvertView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_n);
	}
	
	private void getScreenWidth() {
		// Landscape uses 4 columns and portrait uses 3.
		if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mNumColumns = 4;
		}else {
			mNumColumns = 3;
		}
		if(mGridView != null) {
			mGridView.setNumColumns(mNumColumns);
		}
		// Worked example: at 1280px wide, with 220dp at 440px and 90dp at 180px, mScreenWidth is
		// 840 and mItemWidth is (840-180)/4 = 165 in landscape.
		mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels - Utils.dipToPixels(mContext, 220);
		mItemWidth = (mScreenWidth - Utils.dipToPixels(mContext, 90)) / mNumColumns;
	}
	
	/**
	 * Member type 10013 shows the class filter unless subType is 10011. Type 10014 hides both the
	 * back button and the filter. Any other type leaves visibility unchanged.
	 */
	public void setMemberType(int memberType, int subType) {
		switch(memberType) {
		case 10013:
			if(subType != 10011) {
				mConvertView.findViewById(R.id.group_filter).setVisibility(View.VISIBLE);
			}else {
				mConvertView.findViewById(R.id.group_filter).setVisibility(View.GONE);
			}
			break;
		case 10014:
			mConvertView.findViewById(R.id.view_back_cg).setVisibility(View.GONE);
			mConvertView.findViewById(R.id.group_filter).setVisibility(View.GONE);
			break;
		}
	}
	
	public void setFilterClassName(String name) {
		mClassName = name;
		((TextView)mConvertView.findViewById(R.id.textview_filter)).setText(mClassName);
	}
	
	/**
	 * Forces grid mode and clears both the filter text and the member selection; mIsAllSelect is
	 * left as it is.
	 */
	public void resetChangeType() {
		mIsTypeList = false;
		mConvertView.findViewById(R.id.group_memberlist).setVisibility(mIsTypeList ? View.VISIBLE : View.GONE);
		mGridView.setVisibility(mIsTypeList ? View.GONE : View.VISIBLE);
		((TextView)mConvertView.findViewById(R.id.textview_filter)).setText("");
		mSelectMap.clear();
	}
	
	/**
	 * Returns null when nothing is selected. Otherwise it joins the keys with commas and drops the
	 * trailing comma, so keys a and b give "a,b". Order follows HashMap iteration, not list order.
	 */
	public String getSelectMembers() {
		if(mSelectMap == null || mSelectMap.size() == 0) {
			return null;
		}
		String ids = "";
		Iterator t = mSelectMap.keySet().iterator();
		while(t.hasNext()) {
			ids = ids +(String) t.next()+",";
		}
		if(ids != null && ids.length() > 0) {
			if(ids.contains(",")) {
				ids = ids.substring(0, ids.length()-",".length());
			}
		}
		return ids;
	}

	/**
	 * Returns the live map, so changes made by the caller affect the check marks drawn next.
	 */
	public HashMap<String, JSONObject> getSelectMap() {
		return mSelectMap;
	}
	
	public void configurationChanged(Configuration newConfig) {
		getScreenWidth();
		setNotifyChange();
	}
	
	/**
	 * Header and footer spacers of 20dp pad the top and bottom of both grids. Spacers are added
	 * with isSelectable false, so they ignore taps.
	 */
	@SuppressLint("InflateParams") private void initConvertView(Context context) {
		mContext = context;
		mConvertView = ViewGroup.inflate(mContext, R.layout.view_flip_member_select, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mConvertView, params);
		
		mGridView = (GridViewWithHeaderAndFooter) mConvertView.findViewById(R.id.group_member_gridView);
		mListView = (GridViewWithHeaderAndFooter) mConvertView.findViewById(R.id.group_member_listview);
		
		AbsListView.LayoutParams par = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dipToPixels(mContext, 20));
		View viewSpaceTop = new View(mContext);
		viewSpaceTop.setLayoutParams(par);
		mGridView.addHeaderView(viewSpaceTop, null, false);
		View viewSpace = new View(mContext);
		viewSpace.setLayoutParams(par);
		mGridView.addFooterView(viewSpace, null, false);
		
		View viewSpaceTop2 = new View(mContext);
		viewSpaceTop2.setLayoutParams(par);
		mListView.addHeaderView(viewSpaceTop2, null, false);
		View viewSpace2 = new View(mContext);
		viewSpace2.setLayoutParams(par);
		mListView.addFooterView(viewSpace2, null, false);
		
		// Must run before the adapters are set, because AdapterGrid sizes the avatar from
		// mItemWidth and mNumColumns.
		getScreenWidth();
		mAdapterGrid = new AdapterGrid();
		mAdapterList = new AdapterList();
		
		mGridView.setAdapter(mAdapterGrid);
		mListView.setAdapter(mAdapterList);
		
		// Grid and list share the same click handler logic, so a tap in either view updates one
		// mSelectMap.
		mGridView.setOnItemClickListener(new OnItemClick());
		mListView.setOnItemClickListener(new OnItemClick());
		
		//列表切換
		mConvertView.findViewById(R.id.view_changetype).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only visibility is switched; both adapters stay bound and current, so the other
				// view is up to date when shown.
				mIsTypeList = !mIsTypeList;
				findViewById(R.id.view_changetype).setBackgroundResource(mIsTypeList ? R.drawable.bg_selector_flip_share_thumbnail : R.drawable.bg_selector_flip_share_list);
				mConvertView.findViewById(R.id.group_memberlist).setVisibility(mIsTypeList ? View.VISIBLE : View.GONE);
				mGridView.setVisibility(mIsTypeList ? View.GONE : View.VISIBLE);
			}
		});
		//回上層
		mConvertView.findViewById(R.id.view_back_cg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Throws if setOnTurnClassGroupListener was never called, since the listener is
				// called with no null check.
				mTurnClassGroupListener.onClick(v);
			}
		});
		//新增
		mConvertView.findViewById(R.id.group_addnew).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				// The context must be a FlipShareActivity, because its intent extras are read
				// here. When CreateVideoMember is true, the URL adds the subject, grade and ebook
				// codes from DataLoader and the intent's title; otherwise it carries only videoid.
				if(((FlipShareActivity)mContext).getIntent().getBooleanExtra("CreateVideoMember", false)) {
					intent.putExtra("url", "https://app.example/fc/mobile/filpclassroom/video/ex_add?"
							+ "videoid="+ ((FlipShareActivity)mContext).getIntent().getStringExtra("videoid")
							+ "&"+"subjectcode="+DataLoader.getInstance().openedEbookBean.subjectcode
							+ "&"+"gradecode=" +DataLoader.getInstance().openedEbookBean.ebookusedgradescode
							+ "&"+"ebookcode=" +DataLoader.getInstance().getCurrentEbookcode()
							+ "&"+"title=" +((FlipShareActivity)mContext).getIntent().getStringExtra("title")
							+ "&"+"pub_type=");
				}else {
					intent.putExtra("url", "https://app.example/fc/mobile/filpclassroom/video/ex_add?"
							+ "videoid="+ ((FlipShareActivity)mContext).getIntent().getStringExtra("videoid"));
				}
				((Activity)mContext).startActivityForResult(intent, 10006);
			}
		});
		//全選
		mConvertView.findViewById(R.id.group_check).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no members the tap does nothing, so the box cannot show as checked over an
				// empty roster.
				if(mMemberList == null || mMemberList.length() == 0) {
					return;
				}
				mIsAllSelect = !mIsAllSelect;
				mConvertView.findViewById(R.id.view_check).setBackgroundResource(mIsAllSelect ? R.drawable.check_p : R.drawable.check_n);
				if(!mIsAllSelect) {
					mSelectMap.clear();
				}else {
					// Entries with no JSONObject at their index are skipped, and duplicate
					// membercodes overwrite each other.
					for(int i=0; i<mMemberList.length(); i++) {
						JSONObject json = mMemberList.optJSONObject(i);
						if(json != null) {
							mSelectMap.put(json.optString("membercode"), json);
						}
					}
				}
				setNotifyChange();
			}
		});
		
		mConvertView.findViewById(R.id.group_filter).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The popup is built once, on the first tap, and reused afterwards. Its width is
				// taken from the anchor's width at that first tap.
				if(mPopView == null) {
					mPopView = ViewGroup.inflate(mContext, R.layout.view_member_class_popup, null);
					mPopListView = (ListView) mPopView.findViewById(R.id.listview_classfilter);
					mPopListView.setAdapter(mPopAdapter = new ContentAdapter() {
						@Override
						public int getCount() {
							return (mClassFilterList == null || mClassFilterList.size() <= 0) ? 0 : mClassFilterList.size();
						}
						@SuppressLint("InflateParams") @Override
						public View getView(int position, View convertView, ViewGroup parent) {
							if(convertView == null) {
								convertView = ViewGroup.inflate(mContext, R.layout.listcell_popupview_subcat, null);
								convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dipToPixels(mContext, 35)));
							}
		
							((TextView)convertView.findViewById(R.id.textview)).setText(mClassFilterList.get(position));
							return convertView;
						}
					});
					mPopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The listener does not fire, and the popup stays open, when the name
							// is empty or equals the current mClassName ignoring case.
							if(mClassFilterList == null || mClassFilterList.size() == 0)
								return;
							String name = mClassFilterList.get(position);
							if(Utils.isTextEmpty(name) || mClassName.equalsIgnoreCase(name)) 
								return;
							if(mClassFilterItemClick != null) {
								mClassFilterItemClick.onClick(name);
							}
							if(mPopupWindow != null) {
								mPopupWindow.dismiss();
							}
						}
					});
					// A height of -2 is ViewGroup.LayoutParams.WRAP_CONTENT. Focusable and
					// outside-touchable together let a tap outside dismiss it.
					mPopupWindow = new PopupWindow(mPopView, view.getWidth(), -2);
					mPopupWindow.setFocusable(true);
					mPopupWindow.setOutsideTouchable(true);
					mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_share_white_border));
					mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
						}
					});
				}
				// update() applies the popup's current settings after it is shown.
				mPopupWindow.showAsDropDown(view, 0, 0);
				mPopupWindow.update();
			}
		});
		
		//初始化Ex
		mExListView = (ListView) mConvertView.findViewById(R.id.listview_ex);
		mExListView.setAdapter(mExAdapter = new ContentAdapter() {
			@Override
			public int getCount() {
				return (mExList == null || mExList.length() <= 0) ? 0 : mExList.length();
			}
			@SuppressLint("InflateParams") @Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = ViewGroup.inflate(mContext, R.layout.listcell_flip_share_ex, null);
				}
				
				JSONObject json = mExList.optJSONObject(position);
				if(json != null) {
					// A row counts as checked when its exid is a key in mExSelectMap. Its
					// background is tinted when checked and cleared to transparent otherwise,
					// which also resets recycled rows.
					if(mExSelectMap.containsKey(json.optString("exid"))) {
						convertView.findViewById(R.id.view_ex_check).setBackgroundResource(R.drawable.check_p);
						convertView.setBackgroundColor(Color.parseColor("#e9f0f8"));
					}else {
						convertView.findViewById(R.id.view_ex_check).setBackgroundResource(R.drawable.check_n);
						convertView.setBackgroundColor(0);
					}
					TextView tv = (TextView) convertView.findViewById(R.id.textview_ex_name);
					tv.setText(json.optString("exname"));
				}
				return convertView;
			}
		});
		mExListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mExList == null || mExList.length() == 0)
					return;
				JSONObject json = mExList.optJSONObject(position);
				if(json == null)
					return;
				String exid = json.optString("exid");
				// Toggles the exid in or out of the map, then redraws the list so the check marks
				// match.
				if(mExSelectMap.containsKey(exid)) {
					mExSelectMap.remove(exid);
				}else {
					mExSelectMap.put(exid, json);
				}
				setNotifyExList();
			}
		});
		// Draws the ex list once at construction; getCount returns 0 until setExList supplies
		// data.
		setNotifyExList();
	}
	
	/**
	 * Returns "" when nothing is selected, unlike getSelectMembers, which returns null. Otherwise
	 * it returns a JSON array string of exids, such as ["e1","e2"].
	 */
	public String getExIdSelect() {
		if(mExSelectMap == null || mExSelectMap.size() == 0)
			return "";
		JSONArray list = new JSONArray();
		Iterator<String> t = mExSelectMap.keySet().iterator();
		while(t.hasNext()) {
			String str = (String) t.next();
			list.put(str);
		}
		if(list.length() == 0) {
			return "";
		}else {
			return list.toString();
		}
	}
	
	/**
	 * Both adapters are refreshed together because they share mMemberList and mSelectMap. The null
	 * checks cover calls made before initConvertView has created them.
	 */
	private void setNotifyChange() {
		if(mAdapterGrid != null) {
			mAdapterGrid.notifyDataSetChanged();
		}
		if(mAdapterList != null) {
			mAdapterList.notifyDataSetChanged();
		}
	}
	
	private void setNotifyExList() {
		if(mExAdapter != null) {
			mExAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shared by the grid and the list. Each tap toggles one membercode and keeps mIsAllSelect in
	 * step.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(mMemberList == null || mMemberList.length() == 0)
				return;
			JSONObject json = mMemberList.optJSONObject(position);
			if(json == null) {
				return;
			}
			String memberId = json.optString("membercode");
			if(mSelectMap.containsKey(memberId)) {
				mSelectMap.remove(memberId);
				// Removing any member unchecks select-all.
				mIsAllSelect = false;
			}else {
				mSelectMap.put(memberId, json);
				// Select-all turns on only when the map size reaches the list length. With
				// duplicate membercodes the map stays smaller, so it never turns on by tapping.
				if(mSelectMap.size() == mMemberList.length()) {
					mIsAllSelect = true;
				}
			}
			// The header check box is redrawn from mIsAllSelect on every tap, then both adapters
			// are refreshed so each cell's check mark matches.
			mConvertView.findViewById(R.id.view_check).setBackgroundResource(mIsAllSelect ? R.drawable.check_p : R.drawable.check_n);
			setNotifyChange();
		}
	}
	
	/**
	 * Grid cells show the avatar, student number and localized name. They leave out the class name
	 * that AdapterList shows.
	 */
	class AdapterGrid extends ContentAdapter {
		@Override
		public int getCount() {
			return (mMemberList == null || mMemberList.length() == 0) ? 0 : mMemberList.length();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = ViewGroup.inflate(mContext, R.layout.listcell_classroom_member_grid, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			//隐藏状态区域
			convertView.findViewById(R.id.group_status).setVisibility(View.GONE);
			
			//调整图像高度
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) convertView.findViewById(R.id.imageview_member_avatar).getLayoutParams();
			// The avatar height is the column width minus 10dp for each gap between columns. With
			// mItemWidth 165, 4 columns and 30dp at 60px, the height is 105px.
			layoutParams.height = mItemWidth - Utils.dipToPixels(mContext, 10 * (mNumColumns-1));
			convertView.findViewById(R.id.imageview_member_avatar).setLayoutParams(layoutParams);
			
			JSONObject json = mMemberList.optJSONObject(position);
			if(json != null) {
				// The check mark is set in both branches, so a recycled cell never keeps a stale
				// state.
				if(mSelectMap.containsKey(json.optString("membercode"))) {
					convertView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_p);
				}else {
					convertView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_n);
				}
				
				ImageLoader.getInstance().displayImage(json.optString("memberavatar"), (ImageView) convertView.findViewById(R.id.imageview_member_avatar), ImageLoaderConfigs.displayImageOptionsUserBg);
				String stuNo = json.optString("studentno");
				if(Utils.isTextEmpty(stuNo))
					convertView.findViewById(R.id.textview_member_stuno).setVisibility(GONE);
				else
					convertView.findViewById(R.id.textview_member_stuno).setVisibility(VISIBLE);
				((TextView) convertView.findViewById(R.id.textview_member_stuno)).setText(stuNo);
				// The name comes from the "zh" or "en" key, depending on the app language. When
				// membername is missing, the text view keeps whatever a recycled cell last showed.
				final JSONObject userName = json.optJSONObject("membername");
				if(userName != null) {
					((TextView) convertView.findViewById(R.id.textview_member_name)).setText(userName.optString(Defines.isLanguageZh(mContext) ? "zh" : "en"));
				}
			}
			
			return convertView;
		}
	}
	
	class AdapterList extends ContentAdapter {
		@Override
		public int getCount() {
			return (mMemberList == null || mMemberList.length() == 0) ? 0 : mMemberList.length();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = ViewGroup.inflate(mContext, R.layout.listcell_classroom_member_list, null);
				// List rows have a fixed height of 40dp; grid cells wrap their content.
				convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dipToPixels(mContext, 40)));
			}
			
			//隐藏状态区域
			convertView.findViewById(R.id.group_status).setVisibility(View.GONE);
			
			JSONObject json = mMemberList.optJSONObject(position);
			if(json != null) {
				if(mSelectMap.containsKey(json.optString("membercode"))) {
					convertView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_p);
				}else {
					convertView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_n);
				}
				//班级
				final JSONObject classJson = json.optJSONObject("class");
				if(classJson != null) {
					convertView.findViewById(R.id.textview_member_class).setVisibility(View.VISIBLE);
					((TextView)convertView.findViewById(R.id.textview_member_class)).setText(classJson.optString(Defines.isLanguageZh(mContext)?"classnamezh":"classnameen"));
				}else {
					convertView.findViewById(R.id.textview_member_class).setVisibility(View.GONE);
				}
				//学号
				String stuNo = json.optString("studentno");
				if(Utils.isTextEmpty(stuNo))
					convertView.findViewById(R.id.textview_member_stuno).setVisibility(GONE);
				else
					convertView.findViewById(R.id.textview_member_stuno).setVisibility(VISIBLE);
				((TextView) convertView.findViewById(R.id.textview_member_stuno)).setText(stuNo);
				//图像
				ImageLoader.getInstance().displayImage(json.optString("memberavatar"), (ImageView) convertView.findViewById(R.id.imageview_member_avatar), ImageLoaderConfigs.displayImageOptionsUserBg);
				//姓名
				final JSONObject userName = json.optJSONObject("membername");
				if(userName != null) {
					((TextView) convertView.findViewById(R.id.textview_member_name)).setText(userName.optString(Defines.isLanguageZh(mContext) ? "zh" : "en"));
				}
			}
			
			return convertView;
		}
	}
	
	
	/**
	 * Implemented by the host. It receives the class name picked in the filter popup and is
	 * expected to reload members and call setFilterClassName.
	 */
	public interface OnClassFilterListener {
		void onClick(String className);
	}
	
}
