/*
 * Lists the students of one class or group chosen in FragmentShareClassGroup, so the user can pick
 * some in a ViewFlipMemberSelect. The host reads the picks back through the getters. setParentData
 * stores the unit id and type. onCreate, or a later setParentData once the view exists, requests
 * that unit's members, and taskFinished fills the view. For a group, members are also split by
 * class name into filters plus an "all" filter, and tapping a filter swaps in the stored subset
 * without a new request. The host's ExSelectMap and ExList are copied into the view on create and
 * again by refreshExList.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskType;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.AuthGetMembersByClassGroup;
import com.lorrazo.hkep.db.bean.response.BaseResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentShareStudentSelect extends BaseFragment {	
	
	ViewFlipMemberSelect mViewFlipMemberSelect;
	
	JSONArray mMemberList;
	
	JSONObject mTransmitObj;
	String mUnitcode;
	String mUnittype;
	
	/**
	 * Built by filterGroup. The map holds, for each class name, the members of that class, and the
	 * localized "all" string maps to every member that was placed in a class.
	 */
	ArrayList<String> mClassFilterList = null;
	HashMap<String, JSONArray> mClassFilterMap = new HashMap<String , JSONArray> ();

	/**
	 * Set by setParentData. 10011 loads by classid and 10012 by groupid, and filterGroup does no
	 * splitting for 10011. The value stays 10011 until setParentData sets it.
	 */
	int mShareStudentType = 10011;
	
	/**
	 * Cleared in onCreate. After that, setParentData reloads by itself; before it, setParentData
	 * only stores the unit for onCreate's request.
	 */
	boolean mIsFirstOpen = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIsFirstOpen = false;
		
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_flip_member_select, null);
		
		mViewFlipMemberSelect = (ViewFlipMemberSelect) mMainLayout.findViewById(R.id.view_flip_memberselect);
		mViewFlipMemberSelect.setMemberType(10013, mShareStudentType );
		mViewFlipMemberSelect.setParent(this);
		// Going back to the class and group list first clears the selection and the bar title.
		mViewFlipMemberSelect.setOnTurnClassGroupListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mViewFlipMemberSelect.clearSelect();
				
				((FlipShareActivity)mActivity).setStudentBarTitle("");
				((FlipShareActivity)mActivity).turnClassGroupFragment();
			}
		});
		mViewFlipMemberSelect.setOnClassFilterItemListener( new ViewFlipMemberSelect.OnClassFilterListener() {
					
					@Override
					public void onClick(String filterText) {
						// An empty key is ignored. Otherwise the shown list becomes the stored
						// subset for that key.
						if ( Utils.isTextEmpty( filterText ) ) {
							return;
						}
						
						mMemberList = mClassFilterMap.get( filterText );
						
						mViewFlipMemberSelect.setFilterClassName(filterText);
						mViewFlipMemberSelect.setMemberList( mMemberList );
					}
				});
		
		mViewFlipMemberSelect.setExSelectMap(((FlipShareActivity)mActivity).getExSelectMap());
		mViewFlipMemberSelect.setExList(((FlipShareActivity)mActivity).getExList());
		
		// The request uses mUnitcode and mUnittype, so setParentData has to run before onCreate
		// for the right unit to load.
		showDialogCustom();
		DataLoader.getInstance().startTaskForResult( TaskType.TaskOrMethod_AuthGetmembersbyclassgroup, 
				AuthGetMembersByClassGroup.url, 
				AuthGetMembersByClassGroup.class, 
				DataLoader.getInstance().getAuthGetmembersbyclassgroupParams( mUnitcode, mUnittype ),
				this );
	}
	
	public void refreshExList() {
		if ( mViewFlipMemberSelect == null ) {
			return;
		}
		
		try {
			mViewFlipMemberSelect.setExSelectMap(((FlipShareActivity)mActivity).getExSelectMap());
			mViewFlipMemberSelect.setExList(((FlipShareActivity)mActivity).getExList());
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * All three getters return null until onCreate has built the view.
	 */
	public String getSelectMembers() {
		if ( mViewFlipMemberSelect == null ) {
			return null;
		}
		
		return mViewFlipMemberSelect.getSelectMembers();
	}
	
	public HashMap<String,JSONObject> getSelectMembersMap() {
		if ( mViewFlipMemberSelect == null ) {
			return null;
		}
		
		return mViewFlipMemberSelect.getSelectMap();
	}
	
	public String getExIdSelect() {
		
		if ( mViewFlipMemberSelect == null ) {
			return null;
		}
		
		return mViewFlipMemberSelect.getExIdSelect();
	}
	
	public void setParentData(JSONObject transmitObj, int shareStudentType) {
		mTransmitObj = transmitObj;
		mShareStudentType = shareStudentType;
		
		if ( mTransmitObj == null ) {
			return;
		}
		
		switch ( shareStudentType ) {
		case 10011:
			mUnitcode = transmitObj.optString("classid");
			mUnittype = "class";
			break;
		case 10012:
			mUnitcode = transmitObj.optString("groupid");
			mUnittype = "group";
			break;
		default:
			break;
		}
		
		// When the unit changes on a live view, the list is cleared and the view reset before the
		// new request, so members of the old unit are not shown while loading.
		if ( !mIsFirstOpen && mViewFlipMemberSelect != null ) {
			mViewFlipMemberSelect.setMemberType( 10013, mShareStudentType );
			mViewFlipMemberSelect.setMemberList( null );
			mViewFlipMemberSelect.resetChangeType();
			
			showDialogCustom();
			DataLoader.getInstance().startTaskForResult( TaskType.TaskOrMethod_AuthGetmembersbyclassgroup, 
					AuthGetMembersByClassGroup.url, 
					AuthGetMembersByClassGroup.class, 
					DataLoader.getInstance().getAuthGetmembersbyclassgroupParams( mUnitcode, mUnittype ),
					this );
		}
		
	}
	
	private void filterGroup() {
		
		if ( mShareStudentType==10011 ) {
			return;
		}
		
		// The map is cleared before the empty check, so an empty reply also drops the old filters.
		mClassFilterMap.clear();
		
		if ( mMemberList == null || mMemberList.length() == 0 ) {
			return;
		}
		
		final JSONArray ALL_ARRAY = new JSONArray();
		
		String className;
		if( Defines.isLanguageZh( mActivity) ){
			className = "classnamezh";
		} else {
			className = "classnameen";
		}
		
		//student list
		for (int i=0; i<mMemberList.length(); i++) {
			JSONObject memberObj = mMemberList.optJSONObject(i);
			
			if ( memberObj == null ) {
				continue;
			}
			
			// A member without a class object, or without a name in the current language, is left
			// out of every filter, including "all". For example, m1 and m2 in class A, m3 in B and
			// m4 with no class give A:[m1,m2], B:[m3] and all:[m1,m2,m3].
			if ( !memberObj.has("class") ) {
				continue;
			}
			
			JSONObject classObj = memberObj.optJSONObject("class");
			
			if ( classObj==null  || !classObj.has(className) ) {
				continue;
			}
			
			String classNameFilter = classObj.optString(className);
			
			JSONArray memberArray;
			
			if ( mClassFilterMap.containsKey(classNameFilter)  ) {
				memberArray = mClassFilterMap.get(classNameFilter);
			} else {
				memberArray = new JSONArray();
			}
			
			memberArray.put( memberObj );
			ALL_ARRAY.put( memberObj );
			
			mClassFilterMap.put(classNameFilter, memberArray);
		}
		
		if ( ALL_ARRAY.length() > 0 ) {
			mClassFilterMap.put(mActivity.getResources().getString(R.string.all), ALL_ARRAY );
		}
		
		mClassFilterList = new ArrayList<String>();
		// HashMap iteration order is not defined, so the first key, and with it the initial
		// filter, may be "all" or any one class.
		for ( String key : mClassFilterMap.keySet() ) {
			mClassFilterList.add( key );
		}
		
		if ( mClassFilterList.isEmpty() ) {
			return;
		}
		
		String firstClassName = mClassFilterList.get(0);
		
		mViewFlipMemberSelect.setClassFilterList( mClassFilterList );
		mViewFlipMemberSelect.setFilterClassName(firstClassName);
		
		mMemberList = mClassFilterMap.get( firstClassName );
		mViewFlipMemberSelect.setMemberList( mMemberList );
		
		
	}
	
	/**
	 * The students of the class or group; a group's are split by class.
	 */
	@Override
	public boolean taskFinished(TaskType task, BaseResponse result) {
		removeDialogCustom();
		try {
			// result.data is parsed again from its string form. Any failure, including a null
			// result or a null data, leaves mMemberList null and the view empty.
			mMemberList = new JSONObject(result.data.toString()).optJSONArray("students");
		} catch (Exception e) {
			mMemberList = null;
		}
		mViewFlipMemberSelect.setMemberList( mMemberList );
		// The full list is shown first. For a group, filterGroup then replaces both the view's
		// list and mMemberList with the first filter's subset.
		filterGroup();
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The host forwards configuration changes here, because onConfigurationChanged only calls the
	 * base class.
	 */
	public void onConfigurationChangedByParent(Configuration newConfig) {
		if ( mViewFlipMemberSelect != null ) {
			mViewFlipMemberSelect.configurationChanged(newConfig);
		}
	}
	
	
}
