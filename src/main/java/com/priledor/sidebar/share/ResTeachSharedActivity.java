/*
 * Shows who an ebook resource has been shared with and how often it is used, and opens the share
 * screen. onCreate parses the ebook and resource beans from the intent, builds the view, then asks
 * the server for the shared list of the resource code. taskFinished splits the entries into
 * student and teacher JSON arrays, hands them to two ResSharedMsgLayout views and fills in the
 * read and use figures. setConfigurationChangedType redraws those layouts and resizes the header
 * columns from the screen width and orientation, both in initView and on every configuration
 * change. A MessageManager handler registered in initView closes the screen on message code 10 and
 * is removed in onDestroy.
 */
package com.priledor.sidebar.share;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priledor.ResSharedMsgLayout;
import com.priledor.sidebar.BaseShareActivity;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.TaskType;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetResourcesShared;
import com.lorrazo.hkep.db.bean.response.EbookGetresources;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResTeachSharedActivity extends BaseShareActivity {
	EbookGetresources.EbookResource mResObj = null;
	/**
	 * These stay null until the shared-list reply arrives, so the first
	 * setConfigurationChangedType call hands null arrays to the layouts.
	 */
	private JSONArray mTeachers,mStudents;
	private int mScreenOrientation;
	private int screen_width;

	private ResSharedMsgLayout mTeacherMsgLayout,mStudentMsgLayout;
	protected ProgressDialog mProgressDialog;
	protected final int Dialog_Normal = 0;
	
	EBookBean mEbookObj = null;

	private JSONObject mResourceObj;
	Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			mEbookObj = AppUtil.jsonObjtoBean(getIntent().getStringExtra("ebook"), EBookBean.class);
			mResObj = AppUtil.jsonObjtoBean(getIntent().getStringExtra("resObj"), EbookGetresources.EbookResource.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		initView();
		// Runs after initView so the layouts exist when the reply reaches taskFinished; a parse
		// failure above leaves mResObj null before this call.
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_EbookGetresourceShared,
				EbookGetResourcesShared.url, EbookGetResourcesShared.class, 
				DataLoader.getInstance().getResourceSharedParams(mResObj.resourcecode), this);
	}

	private void initView() {
		setContentView(R.layout.activity_resshared);
		
		// Width in pixels of the default display, the base for every column width below.
		screen_width = getWindowManager().getDefaultDisplay().getWidth();
		((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("ebookresourcename"));
		this.mTeacherMsgLayout = ((ResSharedMsgLayout)findViewById(R.id.resource_shared_teather_layout));
		this.mStudentMsgLayout = ((ResSharedMsgLayout)findViewById(R.id.resource_shared_student_layout));
		this.mScreenOrientation = getResources().getConfiguration().orientation;
		setConfigurationChangedType();
		
		// Code 10 is the message ResTeachShareActivity sends after a successful share, so a
		// completed share closes this screen as well.
		MessageManager.getInstance().setHandlerListenner(mHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if(msg.what == 10){
					finish();
				}
			}
		});
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The width is read again because a rotation swaps the display's width and height.
		this.screen_width = getWindowManager().getDefaultDisplay().getWidth();
		this.mScreenOrientation = newConfig.orientation;
		setConfigurationChangedType();
	}

	public void setConfigurationChangedType()
	{

		// Orientation is taken from the resources' current configuration, which replaces the value
		// just copied from newConfig.
		Configuration configuration = getResources().getConfiguration();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		getResources().updateConfiguration(configuration, displayMetrics);
		this.mScreenOrientation = configuration.orientation;
		// Both layouts are redrawn with the current arrays at the new width and orientation.
		if(this.mStudentMsgLayout!=null)
		{
			mStudentMsgLayout.initStudentLayout(mStudents, this.screen_width,this.mScreenOrientation);
		}
		if(this.mTeacherMsgLayout!=null)
		{
			mTeacherMsgLayout.initTeacherLayout(mTeachers, this.screen_width,this.mScreenOrientation);
		}
		
		int width = 0;

		// Landscape keeps a 20dp margin and portrait uses the full width; any other orientation
		// leaves width 0, so every column below gets width 0.
		if(this.mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			width = screen_width - Utils.dipToPixels(ResTeachSharedActivity.this,20);
		}else if(this.mScreenOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			width = screen_width ;
		}

		// Gravity 17 is Gravity.CENTER. With width 1240 the first three columns get 124, 137 and
		// 155 pixels.
		LinearLayout.LayoutParams r0 = new android.widget.LinearLayout.LayoutParams(width/10, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		r0.gravity = 17;
		this.findViewById(R.id.resource_top01).setLayoutParams(r0);

		LinearLayout.LayoutParams r1 = new android.widget.LinearLayout.LayoutParams(width/9, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		r1.gravity = 17;
		this.findViewById(R.id.resource_top02).setLayoutParams(r1);

		LinearLayout.LayoutParams r2 = new android.widget.LinearLayout.LayoutParams(width/8, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		r2.gravity = 17;
		this.findViewById(R.id.resource_top03).setLayoutParams(r2);

		// One fifth of the width is shared by three columns, e.g. 248 pixels when width is 1240.
		int r3width3 = (width/5) ;
		LinearLayout.LayoutParams r3 = new android.widget.LinearLayout.LayoutParams(r3width3,	android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		r3.gravity = 17;
		this.findViewById(R.id.resource_top04).setLayoutParams(r3);

		LinearLayout.LayoutParams r4 = new android.widget.LinearLayout.LayoutParams(r3width3, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		r4.gravity = 17;
		this.findViewById(R.id.resource_top05).setLayoutParams(r4);

		LinearLayout.LayoutParams r5 = new android.widget.LinearLayout.LayoutParams(r3width3, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		r5.gravity = 17;
		this.findViewById(R.id.resource_top06).setLayoutParams(r5);

		// The first two columns of the second row are an eleventh of the width less 5dp each; the
		// third keeps the full eleventh with a fixed 70dp height.
		int w = width/11 - Utils.dipToPixels(ResTeachSharedActivity.this,5);
		LinearLayout.LayoutParams t1 = new android.widget.LinearLayout.LayoutParams(w,	android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		t1.gravity = 17;
		this.findViewById(R.id.resource_top1).setLayoutParams(t1);

		LinearLayout.LayoutParams t2 = new android.widget.LinearLayout.LayoutParams(w,android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		t2.gravity = 17;
		this.findViewById(R.id.resource_top2).setLayoutParams(t2);

		LinearLayout.LayoutParams t3 = new android.widget.LinearLayout.LayoutParams(width/11,Utils.dipToPixels(ResTeachSharedActivity.this,70));
		t3.gravity = 17;
		this.findViewById(R.id.resource_top3).setLayoutParams(t3);

		// The remaining columns use the one-fifth width, trimmed by 35dp or 30dp except
		// resource_top5, which keeps it at a fixed 70dp height.
		LinearLayout.LayoutParams t4 = new android.widget.LinearLayout.LayoutParams(r3width3 - Utils.dipToPixels(ResTeachSharedActivity.this,35),android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		t4.gravity = 17;
		this.findViewById(R.id.resource_top4).setLayoutParams(t4);

		LinearLayout.LayoutParams t5 = new android.widget.LinearLayout.LayoutParams(r3width3 , Utils.dipToPixels(ResTeachSharedActivity.this,70));
		t5.gravity = 17;
		this.findViewById(R.id.resource_top5).setLayoutParams(t5);

		LinearLayout.LayoutParams t6 = new android.widget.LinearLayout.LayoutParams(r3width3 - Utils.dipToPixels(ResTeachSharedActivity.this,30),android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		t6.gravity = 17;
		this.findViewById(R.id.resource_top6).setLayoutParams(t6);

		LinearLayout.LayoutParams t7 = new android.widget.LinearLayout.LayoutParams(r3width3 - Utils.dipToPixels(ResTeachSharedActivity.this,30),android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		t7.gravity = 17;
		this.findViewById(R.id.resource_top7).setLayoutParams(t7);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_go_back:
			finish();
			break;

		case R.id.btn_res_share:
			// The share screen gets the same ebook, resource, name and page extras this screen
			// received, re-encoded as JSON for the two beans.
			Intent intent = new Intent(ResTeachSharedActivity.this,ResTeachShareActivity.class);
			intent.putExtra("ebook", AppUtil.encodeToJson(mEbookObj));
			intent.putExtra("resObj", AppUtil.encodeToJson(mResObj));
			intent.putExtra("ebookresourcename", getIntent().getStringExtra("ebookresourcename"));
			intent.putExtra("page", getIntent().getIntExtra("page", 0));
			intent.putExtra("pageNum", getIntent().getStringExtra("pageNum"));
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean taskFinished(TaskType task, BaseResponse response) {
		switch (task) {
		case TaskOrMethod_EbookGetresourceShared:

			ArrayList<EbookGetResourcesShared.SharedInfo> sharedInfos = AppUtil.toJsonArrayObj(response.data, EbookGetResourcesShared.SharedInfo.class);
			mStudents = new JSONArray();
			mTeachers = new JSONArray();
			int shareInfoUseSize = 0,readSharedSize = 0;
			// A null or empty list leaves both arrays empty and skips every view update below.
			if(null != sharedInfos && sharedInfos.size()>0){
				((TextView)findViewById(R.id.tv)).setText(sharedInfos.toString());
				for(int i=0;i<sharedInfos.size();i++){
					EbookGetResourcesShared.SharedInfo sharedInfo = sharedInfos.get(i);
					if(sharedInfo!=null){
						try {
							// An entry with a non-empty studentno goes to the student list and all
							// others to the teacher list; if re-encoding one fails, that entry is
							// left out of the lists but still counted below.
							if(!TextUtils.isEmpty(sharedInfo.studentno))
								mStudents.put(new JSONObject(AppUtil.encodeToJson(sharedInfo)));
							else
								mTeachers.put(new JSONObject(AppUtil.encodeToJson(sharedInfo)));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Both counters go up for the same case-insensitive status "1", so the
						// read and use figures rest on one count.
						if(sharedInfo.resourcestatus.equalsIgnoreCase("1"))
							shareInfoUseSize++;
						if(sharedInfo.resourcestatus.equalsIgnoreCase("1"))
							readSharedSize++;
					}
				}
				if((mStudents!=null)&&(mStudents.length()>0))
					mStudentMsgLayout.initStudentLayout(mStudents, screen_width , mScreenOrientation);
				if((mTeachers!=null)&&(mTeachers.length()>0))
					mTeacherMsgLayout.initTeacherLayout(mTeachers, screen_width ,mScreenOrientation);
				((TextView)findViewById(R.id.readNum)).setText(String.format(getString(R.string.res_share_readnum), readSharedSize+"/"+sharedInfos.size()));

				// With 3 of 4 entries counted the rate is 0.75 × 100 = 75.0, shown as "75.0%".
				double rate = ((double)shareInfoUseSize/(sharedInfos.size()==0?1:sharedInfos.size()))*100;
				((TextView)findViewById(R.id.useNum)).setText(String.format(getString(R.string.res_share_usenum), new DecimalFormat("0.0").format(rate)) +"%");
			}
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the handler stops a later code-10 message from reaching this destroyed
		// activity.
		MessageManager.getInstance().removeHandlerListenner(mHandler);
	}
	
	
}
