/*
 * Lists the teachers for an ebook's subject in a ViewFlipMemberSelect so the user can pick some,
 * and the host reads the picks back through the getters. setEbookObj must run before onCreate,
 * which sends the teacher request with that object's subjectcode. taskFinished puts the teachers
 * array into the view. Without the object no request is made, and the list stays empty.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskType;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.AuthGetteachersbymember;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentShareTeacher extends BaseFragment {
		
	ListView 	 		mListView;
	ViewFlipMemberSelect mViewFlipMemberSelect;
	
	JSONArray 			mMemberList;
	
	JSONObject 			mEbookObj;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_flip_member_select, null);
		
		mViewFlipMemberSelect = (ViewFlipMemberSelect) mMainLayout.findViewById(R.id.view_flip_memberselect);
		// The view gets type 10014 with 0, where FragmentShareStudentSelect uses 10013 with the
		// class or group code.
		mViewFlipMemberSelect.setMemberType(10014, 0);
		
		// The host's existing ExSelectMap and ExList are passed in before any request.
		// refreshExList sends them again later.
		mViewFlipMemberSelect.setExSelectMap(((FlipShareActivity)mActivity).getExSelectMap());
		mViewFlipMemberSelect.setExList(((FlipShareActivity)mActivity).getExList());
		
		if (mEbookObj == null) {
			return;
		}
		
		// The dialog appears only when a request goes out.
		showDialogCustom();
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthGetteachersbymember, AuthGetteachersbymember.url,
				DataLoader.getInstance().getAuthGetteachersbymemberParams(mEbookObj.optString("subjectcode")), this);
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
	
	public void setEbookObj( JSONObject ebookObj ) {
		mEbookObj = ebookObj;
		
	}
	
	public String getSelectMembers() {
		if ( mViewFlipMemberSelect == null ) {
			return null;
		}
		
		return mViewFlipMemberSelect.getSelectMembers();
	}
	
	public HashMap<String ,JSONObject> getSelectMembersMap() {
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
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onConfigurationChangedByParent(Configuration newConfig) {
		if ( mViewFlipMemberSelect != null ) {
			mViewFlipMemberSelect.configurationChanged(newConfig);
		}
	}
	
	public void taskFinished(TaskType task, Object JSONData) {
		// The dialog is closed before any check, so null, Error and Exception replies all end
		// loading. Only an Error is shown to the user.
		removeDialogCustom();
		
		if ( JSONData == null ) {
			return;
		}
		
		if ( JSONData instanceof Error ) {
			Defines.showMsgDialog(mActivity, ((Error)JSONData).getMessage());
			return;
		}
		
		if ( JSONData instanceof Exception ) {
			return;
		}
		
		switch (task) {
		case TaskOrMethod_AuthGetteachersbymember:
			// A reply without a teachers key gives null, and that null is passed on to the view.
			mMemberList = ((JSONObject) JSONData).optJSONArray("teachers");
			mViewFlipMemberSelect.setMemberList( mMemberList );
			break;
		default:
			break;
		}
		
	}
}
