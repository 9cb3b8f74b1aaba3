/*
 * Shows two lists, the classes and the groups from the by-member requests, and hands a tapped
 * entry to the hosting FlipShareActivity as the share target. onCreate first fills both lists from
 * JSON cached by SharedPreferencesHandler, then requests fresh lists through DataLoader on every
 * create. taskFinished replaces each list, writes it back to the cache and refreshes that list's
 * adapter. The loading dialog is shown only when either cache is missing or cannot be parsed. The
 * host must be a FlipShareActivity, because the click handlers cast mActivity to it.
 */
package com.lorrazo.hkep.filpclassroom;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskType;
import com.util.ContentAdapter;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.AuthGetClassesByMember;
import com.lorrazo.hkep.db.bean.response.AuthGetGroupsByMember;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentShareClassGroup extends BaseFragment {
	
	ListView 			mListViewClass;
	ListView 			mListViewGroup;
	
	/**
	 * Both adapters read these arrays directly. A list is refreshed by reassigning its field and
	 * then calling notifyDataSetChanged. Each field is null until a cache or a reply supplies it.
	 */
	JSONArray 			mClassList;
	JSONArray 			mGroupList;
	
	ContentAdapter		mAdapterClass;
	ContentAdapter		mAdapterGroup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
				
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity,
				R.layout.fragment_share_student_classgroup, null);
		
		// initListView looks the list views up in mMainLayout, so it has to run after the inflate
		// above.
		initListView();
		
		String classListJson = SharedPreferencesHandler.getClassList(mActivity);
		String groupListJson = SharedPreferencesHandler.getGroupList(mActivity);	
		
		// A cached string that fails to parse is ignored and leaves its field null, which makes
		// the dialog below appear.
		if (!Utils.isTextEmpty(classListJson)) {
			try {
				mClassList = new JSONArray(classListJson);
			} catch (Exception e) {
			}
		}
		
		if (!Utils.isTextEmpty(groupListJson)) {
			try {
				mGroupList = new JSONArray(groupListJson);
			} catch (Exception e) {
			}
		}		
		
		// Cached lists are shown at once. The dialog only covers the case where either list has
		// nothing cached to show.
		if (mClassList == null || mGroupList == null) {
			showDialogCustom();
		} else {
			if (mAdapterClass != null ) {
				mAdapterClass.notifyDataSetChanged();
			}
						
			if (mAdapterGroup != null ) {
				mAdapterGroup.notifyDataSetChanged();
			}
		}
		// Both requests run even when the cache is valid. Their results come back through
		// taskFinished, keyed by TaskType.
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthGetclassesbymember, AuthGetClassesByMember.url, DataLoader.getInstance().getAuthGetclassesbymemberParams(), this);
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthGetgroupsbymember, AuthGetGroupsByMember.url, DataLoader.getInstance().getAuthGetgroupsbymemberParams(), this);
		
	}	
	
	private void initListView()
	{		
		mListViewClass = (ListView) mMainLayout.findViewById(R.id.listview_class );
		mListViewGroup = (ListView) mMainLayout.findViewById(R.id.listview_group );
		mAdapterClass = new ContentAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				
				if(view == null){
					view = ViewGroup.inflate(mActivity,
							R.layout.listcell_student_class, null);
					
					AbsListView.LayoutParams param = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, 
							Utils.dipToPixels(mActivity, 60.0F));
					view.setLayoutParams(param);
				}
				
				// optJSONObject gives null for an entry that is not an object, and then the cell
				// is returned without its text being set.
				JSONObject classObject = mClassList.optJSONObject(position);
				if (classObject == null) {
					return view;
				}
				
				String className;
				// The language decides which field is shown: classnamezh for Chinese, classnameen
				// otherwise.
				if (Defines.isLanguageZh(mActivity)) {
					className = "classnamezh";
				} else {
					className = "classnameen";
				}
				
				TextView textViewClassName = (TextView) view.findViewById(R.id.textview_name);
				textViewClassName.setText( classObject.optString(className) );
				
				return view;
			}
			
			@Override
			public int getCount() {
				// A null list, with nothing cached or loaded yet, counts as empty.
				if ( mClassList == null || mClassList.length()<=0 ) {
					return 0;
				} else {
					return mClassList.length();
				}
			}
		};
		
		mAdapterGroup = new ContentAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				
				if(view == null){
					view = ViewGroup.inflate(mActivity,
							R.layout.listcell_student_group, null);
					
					AbsListView.LayoutParams param = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, 
							Utils.dipToPixels(mActivity, 60.0F));
					view.setLayoutParams(param);
				}
				
				JSONObject groupObject = mGroupList.optJSONObject(position);
				if (groupObject == null) {
					return view;
				}
				
				String groupName;
				if (Defines.isLanguageZh(mActivity)) {
					groupName = "groupnamezh";
				} else {
					groupName = "groupnameen";
				}
				
				TextView textViewGroupName = (TextView) view.findViewById(R.id.textview_groupname);
				textViewGroupName.setText( groupObject.optString(groupName));
				
				return view;
			}
			
			@Override
			public int getCount() {				
				if ( mGroupList == null || mGroupList.length()<=0) {
					return 0;
				} else {
					return mGroupList.length();
				}
			}
		};
		
		mListViewClass.setAdapter( mAdapterClass );
		mListViewGroup.setAdapter( mAdapterGroup );
		
		mListViewClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mClassList == null || mClassList.length() == 0) {
					return;
				}
								
				JSONObject object = mClassList.optJSONObject(position);
				if ( object == null ) {
					return;
				}
				
				// Class and group targets share one shape: type, id, namezh and nameen. optString
				// turns any missing field into an empty string.
				JSONObject transObj = new JSONObject();
				try {
					transObj.put("type", "class");
					transObj.put("id", object.optString("classid"));
					transObj.put("namezh", object.optString("classnamezh"));
					transObj.put("nameen", object.optString("classnameen"));
					
					((FlipShareActivity)mActivity).setTarget(transObj.toString());
					
				} catch (Exception e) {
				}
				
				// Only class taps set the bar title. Class taps pass 10011 and group taps pass
				// 10012, the codes FragmentShareStudentSelect.setParentData maps to classid and
				// groupid.
				String className;
				if (Defines.isLanguageZh(mActivity)) {
					className = "classnamezh";
				} else {
					className = "classnameen";
				}
				
				((FlipShareActivity)mActivity).setStudentBarTitle( object.optString(className));
				((FlipShareActivity)mActivity).turnSelectFragment( object, 10011 );
			}
		});
		
		mListViewGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mGroupList == null || mGroupList.length() == 0) {
					return;
				}
								
				JSONObject object = mGroupList.optJSONObject(position);
				if ( object == null ) {
					return;
				}
				
				JSONObject transObj = new JSONObject();
				try {
					transObj.put("type", "group");
					transObj.put("id", object.optString("groupid"));
					transObj.put("namezh", object.optString("groupnamezh"));
					transObj.put("nameen", object.optString("groupnameen"));
					
					((FlipShareActivity)mActivity).setTarget(transObj.toString());
					
				} catch (Exception e) {
				}
				
				((FlipShareActivity)mActivity).turnSelectFragment( object, 10012 );
			}
		});
	}
	
	public void taskFinished(TaskType task, Object JSONData) {
		// A null reply only closes the dialog. Whatever lists are already shown stay on screen.
		if ( JSONData == null ) { 
			
			removeDialogCustom();
			
			return;
		}
		
		// An Error reply is shown in a message dialog and leaves both lists unchanged.
		if ( JSONData instanceof Error ) {
			
			removeDialogCustom();
			
			Defines.showMsgDialog(mActivity, ((Error)JSONData).getMessage());
			return;
		}
		
		switch (task) {
		// Only the groups reply closes the dialog, so the class reply leaves it up.
		case TaskOrMethod_AuthGetclassesbymember:
			if ( JSONData instanceof JSONObject ) {
				JSONObject result = (JSONObject) JSONData;
				// A reply without a classes key keeps the old list. A reply with it replaces the
				// list and overwrites the cache that onCreate reads.
				if ( result.has("classes") ) {
					mClassList = result.optJSONArray("classes");
					
					SharedPreferencesHandler.saveClassList(mActivity, mClassList.toString());
				}
			}
			
			if ( mAdapterClass != null ) {
				mAdapterClass.notifyDataSetChanged();
			}
			
			break;	
		case TaskOrMethod_AuthGetgroupsbymember:
			
			removeDialogCustom();
			
			if ( JSONData instanceof JSONObject ) {
				JSONObject result = (JSONObject) JSONData;
				// Same rule as for classes: the groups key replaces the list and the cache, and
				// its absence keeps the old list.
				if ( result.has("groups") ) {
					mGroupList = result.optJSONArray("groups");
					
					SharedPreferencesHandler.saveGroupList(mActivity, mGroupList.toString());
				}
			}
			
			if ( mAdapterGroup != null ) {
				mAdapterGroup.notifyDataSetChanged();
			}
			
			break;	
		default:
			break;
		}
	}
	
}
