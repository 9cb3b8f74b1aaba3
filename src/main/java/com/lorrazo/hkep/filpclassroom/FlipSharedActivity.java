/*
 * Shows the share report for one video. The caller passes the video's id, name, type and an
 * exercise flag in the intent; onCreate fills the header and requests the report, and taskFinished
 * turns the returned records into teacher and student rows. Records are grouped by member type and
 * by localized member name, so a member seen several times becomes one row whose start and end
 * times are stacked line by line. languageType, set once in onCreate, picks the zh or en entry of
 * every localized name the rows show. A handler registered with MessageManager closes the screen
 * on message 53 and is removed in onDestroy.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priledor.CollapsibleTextView2;
import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.TaskType;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlipSharedActivity extends FlipClassroomBaseActivity{
	
	Handler mHandler;
	JSONArray datas;
	
	/**
	 * Containers that the per-member rows are appended to; their current child counts decide the
	 * row striping.
	 */
	LinearLayout teacherLinearLayout,studentLinearLayout;
	String languageType;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flipclassroom_shared);
		
		findViewById(R.id.group_share).setVisibility(View.VISIBLE);
		
		teacherLinearLayout = (LinearLayout)findViewById(R.id.linearlayout_teacher);
		studentLinearLayout = (LinearLayout)findViewById(R.id.linearlayout_student);
		
		// The report button shows only when the caller passed hasEx as true; a missing extra keeps
		// it hidden.
		findViewById(R.id.btn_report).setVisibility(getIntent().getBooleanExtra("hasEx", false)?View.VISIBLE:View.GONE);
		
		String name = getIntent().getStringExtra("videoName");
		((TextView)findViewById(R.id.tv_video_name)).setText(name);	
		// A type of 2 labels the rate as online viewing; any other value, including a missing
		// extra that defaults to 1, labels it as download.
		if (getIntent().getIntExtra("type", 1)==2) {
			((TextView)findViewById(R.id.tv_read_view_rate)).setText(R.string.flipshared_videoonlinerate);
		}else {
			((TextView)findViewById(R.id.tv_read_view_rate)).setText(R.string.flipshared_videoDownloadRate);
		}
		
		// The progress dialog stays up until taskFinished removes it, whatever the result.
		this.showDialogCustom();
		// Requests the share report for the intent's video id; the answer arrives in taskFinished.
		DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoShare_report, DataLoader.FLIP_VIDEO_URL + "share_report",
				DataLoader.getInstance().getVideoShareReportParams(getIntent().getStringExtra("videoid")), this);
		
		// Chooses the zh or en key that is used to read every localized name in the response.
		languageType =  Defines.isLanguageZh(this)?"zh":"en"; 
		
		findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the exercise report in the in-app web view, with the video id appended as
				// a query parameter.
				Intent intent = new Intent(FlipSharedActivity.this,WebViewActivity.class);
				String str = "https://app.example/fc/mobile/filpclassroom/video/ex_report?videoid="+getIntent().getStringExtra("videoid");
				intent.putExtra("url", str);
		        startActivity(intent);
				
			}
		});
		
		// Finishes this activity when a message with code 53 arrives; every other code is ignored.
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				if(msg.what == 53){
					finish();
				}
			}
			
		};
		// Must be matched by removeHandlerListenner in onDestroy.
		MessageManager.getInstance().setHandlerListenner(mHandler);
		
	}
	
	/**
	 * Shows or hides the teacher title, header row and list together, so the section never appears
	 * partly; visible takes a View visibility constant.
	 */
	private void setTeacherVisible(int visible){		
		findViewById(R.id.tv_teacher).setVisibility(visible);
		findViewById(R.id.group_teacher_top).setVisibility(visible);
		findViewById(R.id.linearlayout_teacher).setVisibility(visible);
	}
	
	/**
	 * Student counterpart of setTeacherVisible, switching the same three kinds of view together.
	 */
	private void setStudentVisible(int visible){			
		findViewById(R.id.tv_student).setVisibility(visible);
		findViewById(R.id.group_student_top).setVisibility(visible);
		findViewById(R.id.linearlayout_student).setVisibility(visible);
	}
	
	@Override
	public void onShareClick(View view) {
		super.onShareClick(view);
		
		Intent intent = new Intent(this,FlipShareActivity.class);
		intent.putExtra("videoid", getIntent().getStringExtra("videoid"));
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters the handler that onCreate added.
		MessageManager.getInstance().removeHandlerListenner(mHandler);
	}

	@Override
	public void taskFinished(TaskType tasktype, Object obj) {
		super.taskFinished(tasktype, obj);
		this.removeDialogCustom();
		
		if(obj == null){
			return;
		}else if(obj instanceof Error){
			Defines.showMsgDialog(this, ((Error)obj).getMessage());
			return;
		}
		
		boolean isJsonObj = obj instanceof JSONObject;
		
		if (isJsonObj){
			JSONObject data = (JSONObject)obj;
			
			if(!data.has("data")){
				return;
			}
			
			datas = data.optJSONArray("data");
			// A missing, non-array or empty data field leaves both sections as laid out.
			if (datas == null || datas.length() == 0) {
				return;
			}
			// Keyed by the trimmed localized member name, so two members with the same name in the
			// current language share one row.
			HashMap<String, JSONObject> students = new HashMap<String, JSONObject>();
			HashMap<String, JSONObject> teachers = new HashMap<String, JSONObject>();
			
			// records of the same member are merged, their times joined line by line
			for (int i = 0; i < datas.length(); i++) {		
				
				JSONObject item = datas.optJSONObject(i);
				// Records without a membertype, or with an empty one, are skipped; types other
				// than teacher and student are also ignored.
				if(!item.has("membertype")){
					continue;
				}
				
				String membertype = item.optString("membertype");
				if (membertype==null || membertype.equals("")) {
					continue;
				}
				
				if (membertype.equals("teacher")) {
					if (!item.has("membername")) {
						continue;
					}
					// Trimming makes names that differ only by surrounding spaces merge into one
					// row.
					String name = item.optJSONObject("membername").optString(languageType).trim();
					JSONObject temp = teachers.get(name);
					if (temp == null) {
						teachers.put(name, item);
					}else {
						try {
							// Earlier times come first: a stored starttime of 08:00 and a new one
							// of 09:30 give 08:00, a newline, then 09:30. The newer record then
							// replaces the stored one, so every other field shown comes from the
							// last record with that name.
							item.put("starttime", temp.optString("starttime")+"\n"+item.optString("starttime"));
							item.put("endtime", temp.optString("endtime")+"\n"+item.optString("endtime"));
							teachers.put(name, item);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}else if (membertype.equals("student")) {
					if (!item.has("membername")) {
						continue;
					}
					String name = item.optJSONObject("membername").optString(languageType).trim();
					JSONObject temp = students.get(name);
					if (temp == null) {
						students.put(name, item);
					}else {
						try {
							item.put("starttime", temp.optString("starttime")+"\n"+item.optString("starttime"));
							item.put("endtime", temp.optString("endtime")+"\n"+item.optString("endtime"));
							students.put(name, item);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}

			}
			// HashMap iteration order is unspecified, so rows do not follow response order; all
			// student rows are added before the teacher rows.
			Iterator<JSONObject> iter = students.values().iterator();
			while (iter.hasNext()) {
				initStudentsView(iter.next());
			}
			
			iter = teachers.values().iterator();
			while (iter.hasNext()) {
				initTeacherView(iter.next());
			}
			
			
			try {
				findViewById(R.id.group_list).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				
			}
			
			// A section with no members is hidden entirely, including its title and header row.
			if (students.size() != 0) {
				setStudentVisible(View.VISIBLE);
			}else{
				setStudentVisible(View.GONE);
			}
			
			if (teachers.size() != 0) {				
				setTeacherVisible(View.VISIBLE);
			}else {
				setTeacherVisible(View.GONE);
			}
			
			// Each counter is set only when the response carries it; otherwise the layout's text
			// stays.
			if (isJsonObj&&data.has("download_num")) {
				((TextView)findViewById(R.id.tv_downloadRate)).setText(data.optString("download_num"));
			}
			
			if(isJsonObj&&data.has("read_num")){
				((TextView)findViewById(R.id.tv_numOfReaded)).setText(data.optString("read_num"));
			}
			
			if(isJsonObj&&data.has("like_num")){
				((TextView)findViewById(R.id.tv_like)).setText(data.optString("like_num"));
			}

			
		}
	}
	
	/**
	 * Inflates one student row, fills each column whose key is present, and appends the row to
	 * studentLinearLayout. Localized fields read the languageType entry of a nested object.
	 */
	private void initStudentsView(JSONObject obj){
		LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listcell_flip_share_student_content, null);
		
		TextView grade = (TextView)linearLayout.findViewById(R.id.flipshared_student_column_level);
		TextView className = (TextView)linearLayout.findViewById(R.id.flipshared_student_column_class);
		TextView classNO = (TextView)linearLayout.findViewById(R.id.flipshared_student_column_class_number);
		TextView name = (TextView)linearLayout.findViewById(R.id.flipshared_student_column_name);
		
		CollapsibleTextView2 time1 = (CollapsibleTextView2)linearLayout.findViewById(R.id.flipshared_student_column_first);
		CollapsibleTextView2 time2 = (CollapsibleTextView2)linearLayout.findViewById(R.id.flipshared_student_column_last);
		
		ImageView resourcestatus = (ImageView)linearLayout.findViewById(R.id.flipshared_student_column_status_resource);
		ImageView like = (ImageView)linearLayout.findViewById(R.id.flipshared_student_column_like);
		
		TextView complete = (TextView)linearLayout.findViewById(R.id.flipshared_student_column_status_finished);
		TextView undone = (TextView)linearLayout.findViewById(R.id.flipshared_student_column_status_unfinished);

		
		if(obj.has("gradename")){
			String gradeString = obj.optJSONObject("gradename").optString(languageType);
			if(gradeString != null){
				grade.setText(gradeString);
			}
			
		}
		if(obj.has("classname")){
			String classNameString = obj.optJSONObject("classname").optString(languageType);
			if(classNameString != null){
				className.setText(classNameString);
			}
		}
		if(obj.has("studentno")){
			String classNOString = obj.optString("studentno");
			if(classNOString != null){
				classNO.setText(classNOString);
			}
		}
		if(obj.has("membername")){
			String nameString = obj.optJSONObject("membername").optString(languageType);
			if (nameString != null) {
				name.setText(nameString);
			}
		}
		if (obj.has("starttime")) {
			String time1String = obj.optString("starttime");
			if (time1String != null) {
				time1.setText(time1String,false);
			}
		}
		if (obj.has("endtime")) {
			String time2String = obj.optString("endtime");
			if (time2String != null) {
				time2.setText(time2String,false);
			}
		}
		if(obj.has("likes")){
			String likeString = obj.optString("likes");
			// Only the string 1 turns the like icon on; any other value keeps the layout's default
			// image.
			if (likeString != null && likeString.equals("1")) {
				like.setImageResource(R.drawable.box_like_on);
			}
		}
		
		if (obj.has("ex_complete")) {
			String completeString = obj.optString("ex_complete");
			if (completeString != null) {
				complete.setText(completeString);
			}
		}
		if(obj.has("ex_undone")){
			String undoneString = obj.optString("ex_undone");
			if(undoneString != null){
				undone.setText(undoneString);
			}
		}
		
		if (obj.has("resourcestatus")) {
			String str = obj.optString("resourcestatus");
			// As with likes, only the string 1 shows the tick; other values keep the default.
			if (str!=null && str.equals("1")) {
				resourcestatus.setImageResource(R.drawable.small_tcik);
			}
		}
		
		// The child count before adding is this row's index, so rows at odd indexes get the
		// alternate background. With 3 rows already present, the new row is index 3 and is
		// coloured.
		if (studentLinearLayout.getChildCount() %2 == 1) {
			linearLayout.setBackgroundColor(getResources().getColor(R.color.flipshared_line_double));
		}
		
		studentLinearLayout.addView(linearLayout);
	}
	
	/**
	 * Builds a teacher row the same way, reading classname into the group column and adding the
	 * subject; it has no exercise or resource columns.
	 */
	private void initTeacherView(JSONObject obj){
		LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listcell_filp_share_teacher_content, null);
		
		TextView grade = (TextView)linearLayout.findViewById(R.id.flipshared_teacher_column_level);
		TextView group = (TextView)linearLayout.findViewById(R.id.flipshared_teacher_column_group);
		TextView subject = (TextView)linearLayout.findViewById(R.id.flipshared_teacher_column_subject);
		CollapsibleTextView2 time1 = (CollapsibleTextView2)linearLayout.findViewById(R.id.flipshared_teacher_column_first);
		CollapsibleTextView2 time2 = (CollapsibleTextView2)linearLayout.findViewById(R.id.flipshared_teacher_column_last);
		TextView teacher = (TextView)linearLayout.findViewById(R.id.flipshared_teacher_column_teacher);
		ImageView like = (ImageView)linearLayout.findViewById(R.id.flipshared_teacher_column_like);
		
		if(obj.has("gradename")){
			String gradeString = obj.optJSONObject("gradename").optString(languageType);
			if(gradeString != null){
				grade.setText(gradeString);
			}
		}
		if(obj.has("classname")){
			String groupString = obj.optJSONObject("classname").optString(languageType);
			if(groupString != null){
				group.setText(groupString);
			}
		}
		if(obj.has("subjectname")){
			String subjectString = obj.optJSONObject("subjectname").optString(languageType);
			if(subjectString != null){
				subject.setText(subjectString);
			}
		}
		if(obj.has("membername")){
			String teacherString = obj.optJSONObject("membername").optString(languageType);
			if(teacherString != null){
				teacher.setText(teacherString);
			}
		}
		if(obj.has("starttime")){
			String time1String = obj.optString("starttime");
			if(time1String != null){
				time1.setText(time1String,false);
			}
		}
		if(obj.has("endtime")){
			String time2String = obj.optString("endtime");
			if(time2String != null){
				time2.setText(time2String,false);
			}
		}
		if(obj.has("likes")){
			String likeString = obj.optString("likes");
			if(likeString != null && likeString.equals("1")){
				like.setImageResource(R.drawable.box_like_on);
			}
		}
		
		// Uses the same odd-index striping as student rows, counted within the teacher list.
		if (teacherLinearLayout.getChildCount() %2 == 1) {
			linearLayout.setBackgroundColor(getResources().getColor(R.color.flipshared_line_double));
		}
		
		teacherLinearLayout.addView(linearLayout);
	}
	
}
