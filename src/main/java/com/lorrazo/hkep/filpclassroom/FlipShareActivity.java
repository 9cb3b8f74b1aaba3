/*
 * Lets the user pick students and teachers to share a video with, plus exercises to attach, and
 * then either sends the share request or hands the selection back to the caller. Three fragments
 * take turns in one container: a class/group list, a student picker and a teacher picker. The tab
 * handlers, turnSelectFragment and turnClassGroupFragment switch between them, and
 * mCurrentFragment tracks which one is showing. The exercise list for the intent's video id is
 * loaded on create; taskFinished stores it in mExList for the fragments to read. Share and Done
 * both rebuild mRegroupStudentList and mRegroupTeacherList from the pickers' selections through
 * regroupShareMemberObj.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.priledor.sidebar.StudentClassGroupFragment;
import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.TaskType;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlipShareActivity extends FlipClassroomBaseActivity {

	/**
	 * Mode values for regroupShareMemberObj that choose which list a member is converted into.
	 */
	final static int Regroup_Student = 0;
	final static int Regroup_Teacher = 1;

	FragmentManager mFragmentManager = null;
	FragmentTransaction mFragmentTransaction = null;
	/**
	 * Fixed slots: 0 is the class/group list, 1 the student picker, 2 the teacher picker; the code
	 * casts by index, so this order must not change.
	 */
	Fragment[] mFragment;
	/**
	 * Tab clicks check this fragment's type so they do not replace a fragment with one of the same
	 * side.
	 */
	Fragment mCurrentFragment;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat mFormatTop = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * True makes the student tab reopen the student picker, false the class/group list; set by
	 * turnSelectFragment and turnClassGroupFragment.
	 */
	boolean mIsStudentSelectShow = false;
	
	/**
	 * Set before the exercise list is fetched again so that taskFinished pushes the new list into
	 * the fragments; cleared on failed results and once that refresh is done.
	 */
	boolean mIsRefreshExList = false;
	/**
	 * The server's "data" array; stays null until a load succeeds.
	 */
	public JSONArray mExList;
	/**
	 * Exercise selection shared with the fragments through getExSelectMap; cleared whenever the
	 * list is reloaded.
	 */
	HashMap<String, JSONObject> mExSelectMap = new HashMap<String, JSONObject>();
	/**
	 * Rebuilt on every Share or Done from the current selection, and always non-null by the time
	 * it is sent or returned.
	 */
	JSONArray mRegroupStudentList;
	JSONArray mRegroupTeacherList;
	/**
	 * Empty unless setTarget is called; sent with the share request and returned as the "target"
	 * extra.
	 */
	String mTargets = "";

	JSONObject mEbookObj;
	
	JSONObject mResObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flip_share);

		// When the caller passes CreateVideoMember, the selection is returned to it through Done
		// instead of being shared here.
		if (!getIntent().getBooleanExtra("CreateVideoMember", false)) {
			findViewById(R.id.group_share).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.group_done).setVisibility(View.VISIBLE);
		}
		
		mFragmentManager = getSupportFragmentManager();
		mFragmentTransaction = mFragmentManager.beginTransaction();

		// All three fragments are created once and kept, so the same instances can be read for
		// selections at share time even when they are not on screen.
		mFragment = new Fragment[3];
		mFragment[0] = new FragmentShareClassGroup();
		mFragment[1] = new FragmentShareStudentSelect();
		mFragment[2] = new FragmentShareTeacher();

		mCurrentFragment = mFragment[0];
		mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);

		mFragmentTransaction.addToBackStack(null);
		// Unlike commit, commitAllowingStateLoss does not throw once state is saved, but the
		// change can be lost if the activity is restored.
		mFragmentTransaction.commitAllowingStateLoss();
		
		// If encoding fails, the error is ignored and the teacher fragment never receives the
		// ebook object.
		try{
			mEbookObj = new JSONObject(AppUtil.encodeToJson(DataLoader.getInstance().openedEbookBean));
			((FragmentShareTeacher) mFragment[2]).setEbookObj(mEbookObj);
		}catch (Exception e) {
		}
		// The result arrives in taskFinished as FlipClassroom_VideoEx_list.
		getExList(getIntent().getStringExtra("videoid"));
		
	}

	/** The exercises that can go with the video. **/
	private void getExList(String videoId) {
		// Runs asynchronously and reports back to this activity's taskFinished.
		DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoEx_list, DataLoader.FLIP_VIDEO_URL + "ex_list", DataLoader.getInstance().getVideoExListParams(videoId), this);
	}
	
	public void OnTopbarClick(View view){
		switch (view.getId()){
		case R.id.group_back:{
			finish();
		}
			break;
		// Ignored while a student-side fragment is already showing; otherwise it restores
		// whichever student view was last active.
		case R.id.textview_student:{
			
			if (mCurrentFragment instanceof FragmentShareClassGroup
					|| mCurrentFragment instanceof FragmentShareStudentSelect) {
				return;
			}
			if (!mIsStudentSelectShow) {
				mCurrentFragment = mFragment[0];
			} else {
				mCurrentFragment = mFragment[1];
			}
			mFragmentTransaction = mFragmentManager.beginTransaction();
			mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
			mFragmentTransaction.addToBackStack(null);
			mFragmentTransaction.commitAllowingStateLoss();

			// Highlights the clicked tab and dims the other, both background and text colour.
			view.setBackgroundResource(R.drawable.tab_onclick_share);
			findViewById(R.id.textview_teacher).setBackgroundResource(R.drawable.tab_share);

			((TextView) view).setTextColor(Color.parseColor("#747786"));
			((TextView) findViewById(R.id.textview_teacher)).setTextColor(Color.parseColor("#b5b9c4"));
		}
		break;
		// Ignored while the teacher picker is already showing.
		case R.id.textview_teacher:{
			if (mCurrentFragment instanceof FragmentShareTeacher) {
				return;
			}
			mCurrentFragment = mFragment[2];

			mFragmentTransaction = mFragmentManager.beginTransaction();
			mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
			mFragmentTransaction.addToBackStack(null);
			mFragmentTransaction.commitAllowingStateLoss();
			view.setBackgroundResource(R.drawable.tab_onclick_share);
			findViewById(R.id.textview_student).setBackgroundResource(R.drawable.tab_share);

			 ((TextView) view).setTextColor(Color.parseColor("#747786"));
			((TextView)findViewById(R.id.textview_student)).setTextColor(Color.parseColor("#b5b9c4"));
		}
		break;
		default:
			break;
		}
		
		
	}

	@Override
	public void onShareClick(View view) {
		super.onShareClick(view);
		if (null != mCurrentFragment && mCurrentFragment instanceof StudentClassGroupFragment)
			return;
		
		// Exercise ids come from the student picker first; the teacher picker's are used only when
		// that text is empty, and an empty result is sent as "[]".
		String exIDs = ((FragmentShareStudentSelect) mFragment[1]).getExIdSelect();
		if (Utils.isTextEmpty(exIDs)) {
			exIDs = ((FragmentShareTeacher) mFragment[2]).getExIdSelect();
		}
		
		HashMap<String, JSONObject> studentMap = ((FragmentShareStudentSelect) mFragment[1]).getSelectMembersMap();
		HashMap<String, JSONObject> teacherMap = ((FragmentShareTeacher) mFragment[2]).getSelectMembersMap();

		// At least one student or teacher must be selected; a null map counts as empty.
		if ((null == studentMap || studentMap.size() == 0)
				&& (null == teacherMap || teacherMap.size() == 0)) {
			Defines.showMsgDialog(FlipShareActivity.this, getResources().getString(R.string.selectmember_select_student_teacher));
			return;
		}
		// Each attempt sends only the members selected now.
		mRegroupStudentList = null;
		mRegroupTeacherList = null;
		
		// Each selected value is converted and appended; the keys serve only to look the values
		// up.
		if (null != studentMap && studentMap.size() > 0) {
			Iterator<String> iterator = studentMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject obj = studentMap.get(key);

				regroupShareMemberObj(Regroup_Student, obj);
			}
		}

		if (null != teacherMap && teacherMap.size() > 0) {
			Iterator<String> iterator = teacherMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject obj = teacherMap.get(key);
				regroupShareMemberObj(Regroup_Teacher, obj);
			}
		}
		
		// A list stays null if no member was converted, so both default to empty arrays before
		// toString.
		if (null == mRegroupStudentList)
			mRegroupStudentList = new JSONArray();
		if (null == mRegroupTeacherList)
			mRegroupTeacherList = new JSONArray();
		
		Intent intent = new Intent();
		intent.putExtra("student", mRegroupStudentList.toString());
		intent.putExtra("teacher", mRegroupTeacherList.toString());
		// The progress dialog is removed in taskFinished.
		showDialogCustom();
		// The reply comes to taskFinished as FlipClassroom_VideoShare.
		DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoShare, DataLoader.FLIP_VIDEO_URL + "share",
				DataLoader.getInstance().getVideoShareParams(getIntent().getStringExtra("videoid"), mRegroupTeacherList.toString(), mRegroupStudentList.toString(), mTargets, Utils.isTextEmpty(exIDs) ? "[]" : exIDs), this);
	}
	
	public void setTarget(String target){
		mTargets = target;
	}
	
	@Override
	public void onDoneClick(View view) {
		super.onDoneClick(view);
		if (null != mCurrentFragment && mCurrentFragment instanceof StudentClassGroupFragment)
			return;
		
		showDialogCustom();
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			
			@Override
			protected void onPostExecute(final Object obj) {
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						removeDialogCustom();
						if ((Boolean) obj) {
							String exIDs = ((FragmentShareStudentSelect) mFragment[1]).getExIdSelect();
							if (Utils.isTextEmpty(exIDs)) {
								exIDs = ((FragmentShareTeacher) mFragment[2]).getExIdSelect();
							}
							if (Utils.isTextEmpty(exIDs)) {
								exIDs = "[]";
							}
							
							Intent intent = new Intent();
							intent.putExtra("student", mRegroupStudentList.toString());
							intent.putExtra("teacher", mRegroupTeacherList.toString());
							intent.putExtra("target", mTargets);
							intent.putExtra("exids", exIDs);
							
							setResult(RESULT_OK, intent);
							finish();
						}
						
					}
				}, 500);
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				
				HashMap<String, JSONObject> studentMap = ((FragmentShareStudentSelect) mFragment[1]).getSelectMembersMap();
				HashMap<String, JSONObject> teacherMap = ((FragmentShareTeacher) mFragment[2]).getSelectMembersMap();
				
				if ((null == studentMap || studentMap.size() == 0) && (null == teacherMap || teacherMap.size() == 0)) {
					// The dialog must be shown on the UI thread, not on this background thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Defines.showMsgDialog(FlipShareActivity.this, getResources().getString(R.string.selectmember_select_student));
						}
					});
					return false;
				}
				mRegroupStudentList = null;
				mRegroupTeacherList = null;
				
				if (null != studentMap && studentMap.size() > 0) {
					Iterator<String> iterator = studentMap.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONObject obj = studentMap.get(key);
						regroupShareMemberObj(Regroup_Student, obj);
					}
				}
				
				if (null != teacherMap && teacherMap.size() > 0) {
					Iterator<String> iterator = teacherMap.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONObject obj = teacherMap.get(key);
						regroupShareMemberObj(Regroup_Teacher, obj);
					}
				}
				
				if (null == mRegroupStudentList)
					mRegroupStudentList = new JSONArray();
				if (null == mRegroupTeacherList)
					mRegroupTeacherList = new JSONArray();
				
				return true;
			}
		};
		// executeOnExecutor exists only from API 11; the thread pool lets this task run alongside
		// other AsyncTasks instead of in the default serial queue.
		if (Utils.getAndroidSDKVersion() >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * For className "3A" the label is the share_student text followed by "(", the share_class
	 * text, " 3A" and ")"; an empty className leaves the plain label.
	 */
	public void setStudentBarTitle(String className) {
		String ret = "";
		ret = getResources().getString(R.string.share_student);
		if (!Utils.isTextEmpty(className)) {
			ret += "(" + getResources().getString(R.string.share_class) + " " + className + ")";
		}
		((TextView) findViewById(R.id.textview_student)).setText(ret);
	}
	
	/**
	 * A null obj is ignored. Otherwise obj and type are handed to the student picker, which is
	 * then shown and remembered for the student tab.
	 */
	public void turnSelectFragment(JSONObject obj, int type) {
		if (null == obj)
			return;
		((FragmentShareStudentSelect) mFragment[1]).setParentData(obj, type);

		mIsStudentSelectShow = true;
		mCurrentFragment = mFragment[1];
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commitAllowingStateLoss();
		// Keeps Done visible in CreateVideoMember mode after the fragment switch.
		if (getIntent().getBooleanExtra("CreateVideoMember", false)) {
			findViewById(R.id.group_done).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Shows the class/group list again and makes the student tab reopen it.
	 */
	public void turnClassGroupFragment() {
		mIsStudentSelectShow = false;
		mCurrentFragment = mFragment[0];
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commitAllowingStateLoss();
		if (getIntent().getBooleanExtra("CreateVideoMember", false)) {
			findViewById(R.id.group_done).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Appends one converted member to the list for mode, creating the list on first use. Any
	 * exception drops just that member; for example, a student with no "grade" object throws on
	 * optString and is not added.
	 */
	public void regroupShareMemberObj(int mode, JSONObject obj) {
		switch (mode) {
		case Regroup_Student: {

			if (null == mRegroupStudentList)
				mRegroupStudentList = new JSONArray();

			try {
				JSONObject studentObj = new JSONObject();
				// membercode is sent as user_id. membername is copied as an object, and org.json's
				// put with a null value leaves the key out.
				studentObj.put("user_id", obj.optString("membercode"));
				studentObj.put("studentno", obj.optString("studentno"));
				studentObj.put("membername", obj.optJSONObject("membername"));

				JSONObject gradeObj = new JSONObject();
				// Grade and class names each become an object with "zh" and "en" keys.
				gradeObj.put("zh", obj.optJSONObject("grade").optString("gradenamezh"));
				gradeObj.put("en", obj.optJSONObject("grade").optString("gradenameen"));
				studentObj.put("gradename", gradeObj);

				JSONObject classObj = new JSONObject();
				classObj.put("zh", obj.optJSONObject("class").optString("classnamezh"));
				classObj.put("en", obj.optJSONObject("class").optString("classnameen"));
				studentObj.put("classname", classObj);

				mRegroupStudentList.put(studentObj);

			} catch (Exception e) {
			}
		}
			break;
		case Regroup_Teacher: {
			if (null == mRegroupTeacherList)
				mRegroupTeacherList = new JSONArray();

			try {
				JSONObject teacherObj = new JSONObject();
				teacherObj.put("user_id", obj.optString("membercode"));
				teacherObj.put("membername", obj.optJSONObject("membername"));

				String classnameZH = "";
				String classnameEN = "";
				String gradenameZH = "";
				String gradenameEN = "";
				String subjectnameZH = "";
				String subjectnameEN = "";

				// Walks grades, then their classes, then those classes' subjects, joining the
				// names per language with commas. Grade G1 with class A (Math) and class B (Math,
				// Art) gives gradename G1, classname A,B and subjectname Math,Math,Art, since
				// repeats are kept.
				JSONArray gradesArray = obj.optJSONArray("grades");
				if (null != gradesArray && gradesArray.length() > 0) {
					
					for (int i = 0; i < gradesArray.length(); i++) {
						// optJSONObject gives null for a non-object entry, so that entry throws
						// and the outer catch drops the whole teacher.
						JSONObject gradeObj = gradesArray.optJSONObject(i);
						
						gradenameZH += gradeObj.optString("gradenamezh") + ",";
						gradenameEN += gradeObj.optString("gradenameen") + ",";
						
						JSONArray classesArray = gradeObj.optJSONArray("classes");
						if (null != classesArray && classesArray.length() > 0) {
							
							for (int j = 0; j < classesArray.length(); j++) {
								JSONObject classnameObj = classesArray.optJSONObject(j);
								classnameZH += classnameObj.optString("classnamezh") + ",";
								classnameEN += classnameObj.optString("classnameen") + ",";
								
								JSONArray subjectsArray = classnameObj.optJSONArray("subjects");
								if (null != subjectsArray && subjectsArray.length() > 0) {
									
									for (int index = 0; index < subjectsArray.length(); index++) {
										JSONObject subjectObj = subjectsArray.optJSONObject(index);
										subjectnameZH += subjectObj.optString("subjectnamezh") + ",";
										subjectnameEN += subjectObj.optString("subjectnameen") + ",";
									}
								}
								
							}
						}
						
						
					}
				}
				// Drop the trailing comma
				if (gradenameZH.contains(",")){
					// Any comma means at least one name was appended, and each append ends with a
					// comma, so the last character is always that comma.
					gradenameZH = gradenameZH.substring(0,gradenameZH.length()-1);
				}
				if (gradenameEN.contains(",")){
					gradenameEN = gradenameEN.substring(0,gradenameEN.length()-1);
				}
				if (classnameZH.contains(",")){
					classnameZH = classnameZH.substring(0,classnameZH.length()-1);
				}
				if (classnameEN.contains(",")){
					classnameEN = classnameEN.substring(0,classnameEN.length()-1);
				}
				if (subjectnameZH.contains(",")){
					subjectnameZH = subjectnameZH.substring(0,subjectnameZH.length()-1);
				}
				if (subjectnameEN.contains(",")){
					subjectnameEN = subjectnameEN.substring(0,subjectnameEN.length()-1);
				}
				
				// A failure here still lets the teacher be added, just without some name fields.
				try{
					
					JSONObject gradeTempObj = new JSONObject();
					gradeTempObj.put("zh", gradenameZH);
					gradeTempObj.put("en", gradenameEN);
					teacherObj.put("gradename", gradeTempObj);

					JSONObject classTempObj = new JSONObject();
					classTempObj.put("zh", classnameZH);
					classTempObj.put("en", classnameEN);
					teacherObj.put("classname", classTempObj);

					JSONObject subjectTempObj = new JSONObject();
					subjectTempObj.put("zh", subjectnameZH);
					subjectTempObj.put("en", subjectnameEN);
					teacherObj.put("subjectname", subjectTempObj);
					
				}catch(Exception e){}
				
				mRegroupTeacherList.put(teacherObj);

			} catch (Exception e) {
			}
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Read by the fragments; it may still be null before the first load.
	 */
	public JSONArray getExList() {
		return mExList;
	}
	
	public HashMap<String, JSONObject> getExSelectMap() {
		return mExSelectMap;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10006) {
			mIsRefreshExList = true;
			getExSelectMap().clear();
			showDialogCustom();
			getExList(getIntent().getStringExtra("videoid"));
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Finishes on key release instead of popping the back stack, which every fragment switch
		// has added an entry to.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void taskFinished(TaskType type, Object object) {
		removeDialogCustom();
		if (null == object) {
			mIsRefreshExList = false;
			return;
		}
		if (object instanceof java.lang.Error) {
			mIsRefreshExList = false;
			Defines.showMsgDialog(FlipShareActivity.this, getResources().getString(R.string.flipcr_share_fail));
			return;
		}
		if (object instanceof java.lang.Exception) {
			mIsRefreshExList = false;
			return;
		}
		switch (type) {
		case FlipClassroom_VideoEx_list:
			if (object instanceof JSONObject) {
				JSONObject obj = (JSONObject) object;
				// If "data" is absent, the previous list is kept.
				if (obj.has("data"))
					mExList = obj.optJSONArray("data");
			}
			
			// Only a reload after request 10006 pushes the list into the pickers; the first load
			// leaves them to read mExList themselves.
			if (mIsRefreshExList) {
				mIsRefreshExList = false;
				if (null != mFragment[1]) {
					((FragmentShareStudentSelect) mFragment[1]).refreshExList();
				}
				
				if (null != mFragment[2]) {
					((FragmentShareTeacher) mFragment[2]).refreshExList();
				}
			}			
			break;
		case FlipClassroom_VideoShare:
			// After a successful share, tapping OK closes the dialog, sends message 53 through
			// MessageManager and finishes.
			Defines.showMsgDialogListener(this, R.string.flipcr_share_success, false, 
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Defines.dissmissCustomAlertDialog(FlipShareActivity.this);
							MessageManager.getInstance().sendMessage(53, new Object());
							finish();
						}
					});
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
