/*
 * Shows a list of members as a grid or a list, lets the user tick single members or all of them,
 * and offers a drop-down of class names for filtering. Both adapters read the shared mMemberList
 * and mark each row from mSelectMap, which is keyed by membercode. Every selection change updates
 * that map and then calls setNotifyChange so both views redraw. The constructors inflate and wire
 * the whole layout, setMemberList supplies the data, and getSelectMembers reads the ticked codes
 * back as one comma-joined string. The host should call configurationChanged after rotation so the
 * column count and cell sizes are recomputed.
 */
package com.priledor.sidebar;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.model.Defines;
import com.model.ImageLoaderConfigs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.GridViewWithHeaderAndFooter;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.Member;
import com.lorrazo.hkep.db.bean.toBean.MemberBean;
import com.lorrazo.hkep.db.bean.toBean.NameZY;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ViewMemberSelect extends LinearLayout {
	/**
	 * When false the grid is shown; when true the group_memberlist container is shown instead and
	 * the grid is hidden.
	 */
	boolean mIsTypeList = false;
	/**
	 * Mirrors the header check box. It becomes true when the map size reaches the list size, and
	 * any single deselect clears it.
	 */
	boolean mIsAllSelect = false;
	View mPopView;
	ListView mPopListView;
	PopupWindow mPopupWindow;

	Context mContext;
	View mConvertView;
	GridViewWithHeaderAndFooter mGridView, mListView;
	AdapterGrid mAdapterGrid;
	AdapterList mAdapterList;
	/**
	 * Both values are set in getScreenWidth. AdapterGrid uses mItemWidth to size each avatar's
	 * height.
	 */
	int mItemWidth, mScreenWidth;
	/**
	 * When this equals 10013, both adapters cast every member to MemberBean.StudentBean, so the
	 * list must hold only that type in that case.
	 */
	public int type;

	ArrayList<Member> mMemberList;
	ArrayList<String> mClassFilterList;
	/**
	 * Used as a set: each key and its value are the same membercode.
	 */
	HashMap<String, String> mSelectMap = new HashMap<String, String>();
	Object mObject;
	View.OnClickListener mTurnClassGroupListener;
	OnClassFilterListener mClassFilterItemClick;

	String mClassName;
	int mNumColumns = 5;
	ContentAdapter mPopAdapter;

	public ViewMemberSelect(Context context) {
		super(context);
		initConvertView(context);
	}

	public ViewMemberSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		initConvertView(context);
	}

	public interface OnClassFilterListener {
		void onClick(String className);
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so both adapters read that same list
	 * until the next call.
	 */
	public void setMemberList(ArrayList<? extends Member> memberList) {
		this.mMemberList = (ArrayList<Member>) memberList;
		setNotifyChange();
	}

	public void setParent(Object pObject) {
		this.mObject = pObject;
	}

	public void setOnTurnClassGroupListener(View.OnClickListener mListener) {
		this.mTurnClassGroupListener = mListener;
	}

	public void setOnClassFilterItemListener(
			OnClassFilterListener mClassFilterItemClick) {
		this.mClassFilterItemClick = mClassFilterItemClick;
	}

	public void setClassFilterList(ArrayList<String> pClassFilterList) {
		mClassFilterList = pClassFilterList;
	}

	/**
	 * Empties the class filter list in place, and that list is the one handed to
	 * setClassFilterList.
	 */
	public void clearSelect() {
		mIsAllSelect = false;
		mSelectMap.clear();
		if (null != mClassFilterList)
			mClassFilterList.clear();
		mConvertView.findViewById(R.id.view_check).setBackgroundResource( R.drawable.check_n);
	}

	/**
	 * Besides reading the width, this picks 5 columns in landscape and 4 in portrait. It then
	 * splits the width left after a 90dp margin across those columns. Example: 1080 px in
	 * portrait, with 90dp converting to 270 px, gives (1080 - 270) / 4 = 202 px per item.
	 */
	private void getScreenWidth() {
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mNumColumns = 5;
		} else {
			mNumColumns = 4;
		}
		if (null != mGridView) {
			mGridView.setNumColumns(mNumColumns);
		}
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		this.mScreenWidth = displayMetrics.widthPixels;
		this.mItemWidth = (mScreenWidth - Utils.dipToPixels(mContext, 90.0F))/ mNumColumns;
	}

	/**
	 * For 10013 the filter button is hidden only when userType is 10011. 10014 hides both the back
	 * button and the filter. Any other value leaves both views as they are.
	 */
	public void setMemberType(int memberType, int userType) {
		switch (memberType) {
		case 10013:
			if (userType != 10011) {
				mConvertView.findViewById(R.id.group_filter).setVisibility(View.VISIBLE);
			} else {
				mConvertView.findViewById(R.id.group_filter).setVisibility(View.GONE);
			}
			break;
		case 10014:
			mConvertView.findViewById(R.id.view_back_cg).setVisibility(View.GONE);
			mConvertView.findViewById(R.id.group_filter).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * The popup item click compares against mClassName so that picking the current class again
	 * does nothing.
	 */
	public void setFilterClassName(String pClassName) {
		mClassName = pClassName;
		TextView filterText = (TextView) mConvertView.findViewById(R.id.textview_filter);
		filterText.setText(pClassName);
	}

	/**
	 * Forces grid mode and blanks the filter label. It also drops every ticked member so no stale
	 * selection carries over.
	 */
	public void resetChangeType() {
		mIsTypeList = false;
		mConvertView.findViewById(R.id.group_memberlist).setVisibility(mIsTypeList == true ? View.VISIBLE: View.GONE);
		mGridView.setVisibility(mIsTypeList == true ? View.GONE: View.VISIBLE);
		TextView filterText = (TextView) mConvertView.findViewById(R.id.textview_filter);
		filterText.setText("");
		mSelectMap.clear();
	}

	/**
	 * Returns null when nothing is ticked. Otherwise it joins the codes in HashMap key order,
	 * which is not the list order. Example: codes A and B build "A,B," and the trailing comma is
	 * then cut, giving "A,B" or "B,A".
	 */
	public String getSelectMembers() {
		if (mSelectMap == null || mSelectMap.size() == 0) {
			return null;
		}
		String str = "";
		Iterator<String> iterator = mSelectMap.keySet().iterator();
		while (true) {
			if (!iterator.hasNext()) {
				// Any appended code brings a comma, so for a non-empty map the last character is
				// always trimmed.
				if (str == null || str.length() <= 0 || !str.contains(",")) {
					break;
				}
				str = str.substring(0, str.length() - 1);
				break;
			}
			String code = (String) iterator.next();
			str += code + ",";
		}

		return str;
	}

	/**
	 * Shared by the grid and the list. The click position indexes mMemberList directly.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener {
		OnItemClick() {
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if ((mMemberList == null) || (mMemberList.size() == 0)) {
				return;
			}
			Member member = (Member) mMemberList.get(position);
			if (member == null) {
				return;
			}
			String str = member.membercode;
			// Clicking toggles the code. Removing a code always clears the select-all flag, while
			// adding one sets it only when every list entry is now in the map.
			if (mSelectMap.containsKey(str)) {
				mSelectMap.remove(str);
				mIsAllSelect = false;
			} else {
				mSelectMap.put(str, str);
				if (mSelectMap.size() == mMemberList.size())
					mIsAllSelect = true;
			}
			// The header icon is refreshed first, then both adapters redraw so the row check marks
			// match the map.
			mConvertView.findViewById(R.id.view_check).setBackgroundResource( mIsAllSelect == true ? R.drawable.check_p : R.drawable.check_n);
			setNotifyChange();
		}
	}

	/**
	 * Builds fixed 40dp rows and reuses convertView when one is given, so every field is set again
	 * on each bind.
	 */
	class AdapterList extends ContentAdapter {
		AdapterList() {
		}

		@Override
		public int getCount() {
			if (mMemberList == null || mMemberList.size() == 0) {
				return 0;
			}
			return mMemberList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			if (convertView == null) {
				itemView = View.inflate(mContext,R.layout.listcell_classroom_member_list, null);
				itemView.setLayoutParams(new AbsListView.LayoutParams(-1,Utils.dipToPixels(mContext, 40.0F)));
			} else {
				itemView = convertView;
			}
			// The status group is hidden on every row, including reused ones.
			itemView.findViewById(R.id.group_status).setVisibility(View.GONE);
			Member member = (Member) mMemberList.get(position);
			if (member != null) {
				if (mSelectMap.containsKey(member.membercode)) {
					itemView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_p);
				} else {
					itemView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_n);
				}
				// Only for this type are the class name and student number shown. The class name
				// is picked in Chinese or English through Defines.isLanguageZh, and an empty
				// student number hides its view.
				if (type == 10013) {
					MemberBean.StudentBean student = (MemberBean.StudentBean) member;
					MemberBean.ClassBean classBean = student.clazz;
					if (classBean != null) {
						itemView.findViewById(R.id.textview_member_class).setVisibility(View.VISIBLE);
						TextView classText = (TextView) itemView.findViewById(R.id.textview_member_class);
						String str = Defines.isLanguageZh(mContext) == true ? classBean.classnamezh: classBean.classnameen;
						classText.setText(str);
					} else {
						itemView.findViewById(R.id.textview_member_class).setVisibility(View.GONE);
					}
					String stuno = student.studentno;
					if (Utils.isTextEmpty(stuno)) {
						itemView.findViewById(R.id.textview_member_stuno).setVisibility(View.GONE);
					} else {
						itemView.findViewById(R.id.textview_member_stuno).setVisibility(View.VISIBLE);
					}
					((TextView) itemView.findViewById(R.id.textview_member_stuno)).setText(stuno);
				}

				// The avatar comes from memberavatar through the Universal Image Loader singleton
				// with the shared user background options.
				ImageLoader.getInstance().displayImage(
						member.memberavatar,
						(ImageView) itemView.findViewById(R.id.imageview_member_avatar),
						ImageLoaderConfigs.displayImageOptionsUserBg);

				// The name is shown in Chinese or English using the same language check as the
				// class name.
				NameZY name = member.membername;
				if (name != null) {
					TextView nameText = (TextView) itemView.findViewById(R.id.textview_member_name);
					String str = Defines.isLanguageZh(mContext) == true ? name.zh: name.en;
					nameText.setText(str);
				}
			}

			return itemView;
		}
	}

	/**
	 * Grid cells use full width and wrap their height. The avatar height is what makes the cells
	 * square-ish.
	 */
	class AdapterGrid extends ContentAdapter {
		AdapterGrid() {
		}

		@Override
		public int getCount() {
			if (mMemberList == null || mMemberList.size() == 0) {
				return 0;
			}
			return mMemberList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			if (convertView == null) {
				itemView = View.inflate(mContext,R.layout.listcell_classroom_member_grid, null);
				itemView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
			} else {
				itemView = convertView;
			}
			itemView.findViewById(R.id.group_status).setVisibility(View.GONE);

			// The avatar height is the item width minus 10dp for each gap between columns.
			// Example: with 4 columns the gap is 30dp; if that is 90 px and mItemWidth is 202, the
			// height becomes 112 px.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView .findViewById(R.id.imageview_member_avatar).getLayoutParams();
			layoutParams.height = mItemWidth - Utils.dipToPixels(mContext, (mNumColumns - 1) * 10);
			itemView.findViewById(R.id.imageview_member_avatar).setLayoutParams(layoutParams);

			Member member = (Member) mMemberList.get(position);
			if (member != null) {
				if (mSelectMap.containsKey(member.membercode)) {
					itemView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_p);
				} else {
					itemView.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_n);
				}
				ImageLoader.getInstance().displayImage(
						member.memberavatar,
						(ImageView) itemView.findViewById(R.id.imageview_member_avatar),
						ImageLoaderConfigs.displayImageOptionsUserBg);
				// The grid shows only the student number for this type, with no class name.
				if (type == 10013) {
					MemberBean.StudentBean student = (MemberBean.StudentBean) member;
					String stuno = student.studentno;
					if (Utils.isTextEmpty(stuno)) {
						itemView.findViewById(R.id.textview_member_stuno).setVisibility(View.GONE);
					} else {
						itemView.findViewById(R.id.textview_member_stuno).setVisibility(View.VISIBLE);
					}
					((TextView) itemView.findViewById(R.id.textview_member_stuno)).setText(stuno);
				}
				NameZY name = member.membername;
				if (name != null) {
					TextView nameText = (TextView) itemView.findViewById(R.id.textview_member_name);
					String str = Defines.isLanguageZh(mContext) == true ? name.zh: name.en;
					nameText.setText(str);
				}
			}
			return itemView;
		}
	}

	/**
	 * Both adapters are notified because both read the same list and map, and either may be the
	 * visible one.
	 */
	private void setNotifyChange() {
		if (mAdapterGrid != null)
			mAdapterGrid.notifyDataSetChanged();
		if (mAdapterList != null)
			mAdapterList.notifyDataSetChanged();
	}

	/**
	 * Inflates the layout to fill this view, finds both grids and adds 20dp spacers as headers and
	 * footers. The spacers are passed false for the selectable flag.
	 */
	private void initConvertView(Context context) {
		mContext = context;
		mConvertView = View.inflate(context, R.layout.view_member_select, null);
		addView(mConvertView, new LinearLayout.LayoutParams(-1, -1));

		mGridView = (GridViewWithHeaderAndFooter) mConvertView.findViewById(R.id.group_member_gridView);
		mListView = (GridViewWithHeaderAndFooter) mConvertView.findViewById(R.id.group_member_listview);

		AbsListView.LayoutParams spacerParams = new AbsListView.LayoutParams(
				-1, Utils.dipToPixels(mContext, 20.0F));
		View v = new View(mContext);
		v.setLayoutParams(spacerParams);
		mGridView.addHeaderView(v, null, false);

		View v1 = new View(mContext);
		v1.setLayoutParams(spacerParams);
		mGridView.addFooterView(v1, null, false);

		View v2 = new View(mContext);
		v2.setLayoutParams(spacerParams);
		mListView.addHeaderView(v2, null, false);
		View v3 = new View(mContext);
		v3.setLayoutParams(spacerParams);
		mListView.addFooterView(v3, null, false);

		// Must run before the adapters bind any cells, because AdapterGrid reads mItemWidth.
		// mGridView is already found here, so the column count is applied to it.
		getScreenWidth();
		mAdapterGrid = new AdapterGrid();
		mAdapterList = new AdapterList();

		mGridView.setAdapter(mAdapterGrid);
		mListView.setAdapter(mAdapterList);

		// Each view gets its own listener instance, but both toggle the same map.
		mGridView.setOnItemClickListener(new OnItemClick());
		mListView.setOnItemClickListener(new OnItemClick());

		// Flips between grid and list and swaps the button icon to match the mode that was just
		// entered.
		mConvertView.findViewById(R.id.view_changetype).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mIsTypeList = !mIsTypeList;
				findViewById(R.id.view_changetype).setBackgroundResource( mIsTypeList == true ? R.drawable.thumnail_btn_share: R.drawable.listview_btn_share);
				mConvertView.findViewById(R.id.group_memberlist).setVisibility( mIsTypeList == true ? View.VISIBLE : View.GONE);
				mGridView.setVisibility(mIsTypeList == true ? View.GONE : View.VISIBLE);
			}
		});
		// Forwards the back click to the listener given through setOnTurnClassGroupListener.
		mConvertView.findViewById(R.id.view_back_cg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTurnClassGroupListener.onClick(v);
			}
		});

		// Toggles select-all and does nothing on an empty list. Selecting all adds every non-null
		// member's code, and unselecting clears the whole map.
		mConvertView.findViewById(R.id.group_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((mMemberList == null) || (mMemberList.size() == 0)) {
					return;
				}
				mIsAllSelect = !mIsAllSelect;
				mConvertView.findViewById(R.id.view_check).setBackgroundResource(mIsAllSelect == true ? R.drawable.check_p: R.drawable.check_n);
				if (!mIsAllSelect) {
					mSelectMap.clear();
				} else {
					for (int i = 0; i < mMemberList.size(); i++) {
						Member member = (Member) mMemberList.get(i);
						if (member == null) {
							continue;
						}
						mSelectMap.put(member.membercode, member.membercode);
					}
				}
				setNotifyChange();
			}
		});

		// The popup is built on the first click and reused afterwards. Its width is taken from the
		// anchor at creation time.
		mConvertView.findViewById(R.id.group_filter).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View anchor) {
						if (mPopView == null) {
							mPopView = View.inflate(mContext,R.layout.view_member_class_popup, null);

							mPopListView = (ListView) mPopView .findViewById(R.id.listview_classfilter);

							// The adapter reads mClassFilterList on each bind, so it follows
							// whatever list was last set or cleared.
							mPopListView.setAdapter(mPopAdapter = new ContentAdapter() {
								@Override
								public int getCount() {
									if (mClassFilterList == null || mClassFilterList.size() <= 0)
										return 0;
									return mClassFilterList.size();
								}

								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									View itemView;
									if (convertView == null) {
										itemView = View.inflate(mContext, R.layout.listcell_popupview_subcat,
												null);
										itemView.setLayoutParams(new AbsListView.LayoutParams(-1, Utils.dipToPixels(mContext, 35.0F)));
									} else {
										itemView = convertView;
									}
									TextView textView = (TextView) itemView.findViewById(R.id.textview);
									String str = mClassFilterList.get(position);
									textView.setText(str);
									return itemView;
								}
							});

							mPopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// Ignores taps on an empty list.
									if (mClassFilterList == null || mClassFilterList.size() == 0)
										return;
									String str = mClassFilterList.get(position);
									// Skips blank names and the class already shown. Otherwise it
									// reports the chosen name to the listener and then closes the
									// popup.
									if (Utils.isTextEmpty(str) || mClassName .equalsIgnoreCase(str))
										return;
									if (mClassFilterItemClick != null)
										mClassFilterItemClick.onClick(str);
									if (mPopupWindow != null)
										mPopupWindow.dismiss();

								}
							});

							// Width comes from the anchor and height wraps the content. It is made
							// focusable and touchable outside, with a background drawable, so
							// touches outside can close it.
							mPopupWindow = new PopupWindow(mPopView,anchor.getWidth(), -2);
							mPopupWindow.setFocusable(true);
							mPopupWindow.setOutsideTouchable(true);
							mPopupWindow.setBackgroundDrawable(mContext
									.getResources().getDrawable( R.drawable.bg_share_white_border));
							mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
								public void onDismiss() {

								}
							});
						}
						// Opens directly under the filter button with no offset each time it is
						// clicked.
						mPopupWindow.showAsDropDown(anchor, 0, 0);
						mPopupWindow.update();
					}
				});
	}

	/**
	 * Recomputes the column count and item width for the new orientation, then rebinds both
	 * adapters so the avatar heights follow.
	 */
	public void configurationChanged(Configuration newConfig) {
		getScreenWidth();
		setNotifyChange();
	}
}
