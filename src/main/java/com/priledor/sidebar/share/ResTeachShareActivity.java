/*
 * Lets a user pick students or teachers and share an ebook resource with them. A tab bar swaps one
 * container between a class-group list, a student picker and a teacher picker. The three fragments
 * are created once in onCreate and every switch puts one of them in the container and records it
 * in mCurrentFragment. onShareClick and onConfigurationChanged both decide what to do from
 * mCurrentFragment. The ebook and resource beans parsed from the intent feed the share request,
 * and its reply arrives in taskFinished.
 */
package com.priledor.sidebar.share;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.priledor.sidebar.ResShareHost;
import com.priledor.sidebar.StudentClassGroupFragment;
import com.priledor.sidebar.StudentSelectFragment;
import com.priledor.sidebar.TeacherFragment;
import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.TaskType;
import com.galmevia.view.MUPDFReaderView;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.base.BaseFragmentActivity;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetresources;
import com.lorrazo.hkep.db.bean.response.EbookShareresource;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ResTeachShareActivity extends BaseFragmentActivity implements ResShareHost {

	FragmentManager mFragmentManager = null;
	FragmentTransaction mFragmentTransaction = null;
	/**
	 * Fixed slots: 0 is the class-group list, 1 the student picker, 2 the teacher picker; every
	 * tab switch reuses these same instances.
	 */
	Fragment[] mFragment = null;
	Fragment mCurrentFragment = null;
	MUPDFReaderView mReaderView = null;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat mFormatTop = new SimpleDateFormat("yyyy-MM-dd");
	EBookBean mEbookObj = null;
	EbookGetresources.EbookResource mResObj = null;
	/*
	 * 标识，当前是否属于选中学生的二级界面
	 */
	boolean mIsStudentSelectShow = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resshare);
		
    	findViewById(R.id.ll_topbar).setVisibility(View.GONE);
    	
		mFragmentManager = getSupportFragmentManager();
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragment = new Fragment[3];
		mFragment[0] = new StudentClassGroupFragment();
		mFragment[1] = new StudentSelectFragment();
		mFragment[2] = new TeacherFragment();
		// The screen opens on the class-group list, the first view of the student tab.
		mCurrentFragment = mFragment[0];
		mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
		// Each replace in this class is pushed on the back stack, but dispatchKeyEvent finishes
		// the activity on back instead of popping these entries.
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commitAllowingStateLoss();
		
		try {
			// Any parse or cast failure here is swallowed by the empty catch, so the rest of the
			// block is skipped and the remaining fields stay null.
			mEbookObj = AppUtil.jsonObjtoBean(getIntent().getStringExtra("ebook"), EBookBean.class);
			((TeacherFragment)mFragment[2]).setEbookObj(mEbookObj);
			mResObj = AppUtil.jsonObjtoBean(getIntent().getStringExtra("resObj"), EbookGetresources.EbookResource.class);
			((TextView) findViewById(R.id.textview_resname)).setText(getIntent().getStringExtra("ebookresourcename"));
		}
		catch (Exception e) {
		}
		
		
		
		
	}

	public void setReaderView(MUPDFReaderView mReaderView){
		this.mReaderView = mReaderView;
	}
	
	public void OnTopbarClick(View v){
		switch (v.getId()) {
		case R.id.group_back:
		{
			finish();
		}
		break;
		case R.id.textview_teacher:
		{
			// Returning early avoids stacking another replace for the tab that is already shown.
			if(mCurrentFragment instanceof TeacherFragment){
				return;
			}
			else{
				mCurrentFragment = mFragment[2];
			}
			mFragmentTransaction = mFragmentManager.beginTransaction();
			mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
			mFragmentTransaction.addToBackStack(null);
			mFragmentTransaction.commitAllowingStateLoss();
			
			v.setBackgroundResource(R.drawable.tab_onclick_share);
			findViewById(R.id.textview_student).setBackgroundResource(R.drawable.tab_share);
			
			((TextView)v).setTextColor(Color.parseColor("#747786"));
			((TextView)findViewById(R.id.textview_student)).setTextColor(Color.parseColor("#b5b9c4"));
		}
		break;
		case R.id.textview_student:
		{
			// Either student fragment counts as the student tab already showing.
			if((mCurrentFragment instanceof StudentClassGroupFragment)||(mCurrentFragment instanceof StudentSelectFragment)){
				return;
			}
			/*
			 * 根据上次选中状态界面
			 */
			if(!mIsStudentSelectShow){
				// mIsStudentSelectShow reopens the student picker if it was the last student view,
				// otherwise the class-group list.
				mCurrentFragment = mFragment[0];
			}
			else{
				mCurrentFragment = mFragment[1];
			}
			mFragmentTransaction = mFragmentManager.beginTransaction();
			mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
			mFragmentTransaction.addToBackStack(null);
			mFragmentTransaction.commitAllowingStateLoss();
			
			v.setBackgroundResource(R.drawable.tab_onclick_share);
			findViewById(R.id.textview_teacher).setBackgroundResource(R.drawable.tab_share);
			
			((TextView)v).setTextColor(Color.parseColor("#747786"));
			((TextView)findViewById(R.id.textview_teacher)).setTextColor(Color.parseColor("#b5b9c4"));
		}
		break;
		default:
			break;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key release finishes the activity; the key press still goes to the superclass
		// below.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_UP) {
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	public void onShareClick(View v){
		// The class-group list has no member selection, so sharing from it does nothing.
		if(mCurrentFragment instanceof StudentClassGroupFragment)
			return;
		String memberType = "";
		String members = "";
		if(mCurrentFragment instanceof StudentSelectFragment){
			members = ((StudentSelectFragment)mCurrentFragment).getSelectMembers();
			// An empty selection shows a prompt and sends no request; the teacher branch below
			// does the same with its own message.
			if(Utils.isTextEmpty(members)){
				Defines.showMsgDialog(ResTeachShareActivity.this, getResources().getString(R.string.selectmember_select_student));
				return;
			}
			memberType = "student";
		}
		if(mCurrentFragment instanceof TeacherFragment){
			members = ((TeacherFragment)mCurrentFragment).getSelectMembers();
			if(Utils.isTextEmpty(members)){
				Defines.showMsgDialog(ResTeachShareActivity.this, getResources().getString(R.string.selectmember_select_teacher));
				return;
			}
			memberType = "teacher";
		}
		
		// pageNum arrives as a string extra and is forwarded to the request as it is, null if the
		// launcher did not set it.
		String pageNum = getIntent().getStringExtra("pageNum");
		System.out.println("==345=="+pageNum);
		// The request carries the ebook code, page, resource code, "student" or "teacher", the
		// fragment's member string and today's date as yyyy-MM-dd; this activity is the listener,
		// so the reply comes back in taskFinished.
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_EbookShareresource, 
				EbookShareresource.url, EbookShareresource.class, 
				DataLoader.getInstance().getEbookShareresourceParams(mEbookObj.ebookcode, pageNum, mResObj.resourcecode, memberType, members, mFormatTop.format(new Date()), ""), this);
		
	}
	
	@Override
	public boolean taskFinished(TaskType task, BaseResponse response) {
		switch (task) {
		case TaskOrMethod_EbookShareresource:
			// Dismissing the success dialog sends message code 10 through MessageManager, which
			// ResTeachSharedActivity handles by finishing itself, and then closes this activity
			// too.
			Defines.showMsgDialogListener(ResTeachShareActivity.this, Integer.valueOf(R.string.share_successful), false, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Defines.dissmissCustomAlertDialog(ResTeachShareActivity.this);
					MessageManager.getInstance().sendMessage(10, new Object());
					finish();
				}});
			break;
		default:
			break;
		}
		
		return true;
	}
	/*
	 * 界面显示
	 */
	public void setStudentBarTitle(String className){
		// For className "3A" the tab reads share_student followed by "(" + share_class + " 3A)";
		// an empty name leaves share_student alone.
		String strStudent = getResources().getString(R.string.share_student);
		if(!Utils.isTextEmpty(className)){
			strStudent += "(" + getResources().getString(R.string.share_class) + " " + className + ")";
		}	
		((TextView)findViewById(R.id.textview_student)).setText(strStudent);
	}
	/**
	 * Hands the chosen class to the student picker and records it as the last student view, so a
	 * later return to the student tab reopens the picker.
	 */
	public void turnSelectFragment(String parentName, int parentIndex){
		((StudentSelectFragment)mFragment[1]).setParentData(parentName, parentIndex);
		
		mIsStudentSelectShow = true;
		
		mCurrentFragment = mFragment[1];
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commitAllowingStateLoss();
	}
	
	public void turnClassGroupFragment(){
		
		// Clearing the flag makes the next switch to the student tab open the class-group list
		// again.
		mIsStudentSelectShow = false;
		
		mCurrentFragment = mFragment[0];
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commitAllowingStateLoss();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new configuration goes to the student picker while the teacher fragment is current,
		// and to the teacher fragment in every other case.
		if(mCurrentFragment instanceof TeacherFragment)
			((StudentSelectFragment)mFragment[1]).onConfigurationChangedByParent(newConfig);
		else
			((TeacherFragment)mFragment[2]).onConfigurationChangedByParent(newConfig);
	}
}
