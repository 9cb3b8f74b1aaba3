/*
 * Runs the flip-classroom home screen. It picks its video-list fragments according to whether the
 * member is a teacher, then swaps them into one container as the side tabs are clicked. Teachers
 * get three fragments whose indexes match tab positions 0 to 2. Other members get only the share
 * fragment at index 0, with the tab panel hidden. A Handler passed to VideoRecordManager refreshes
 * the fragments when message 100001 arrives, and results for two request codes are forwarded to
 * the fragment at index 1.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskType;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.VideoDraftMsgHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

import java.util.ArrayList;
import java.util.Locale;

public class FlipClassroomHomepageActivity extends FlipClassroomBaseActivity {

	FragmentTransaction mFragmentTransaction;
	FragmentManager mFragmentManager;
	/**
	 * This is the position of the highlighted tab: 0 for default, 1 for mine, 2 for share.
	 */
	int mGroupTabPosition = 0;
	/**
	 * The fragments are created once in onCreate and reused on every tab switch, so each one keeps
	 * its instance.
	 */
	Fragment mFragment[];
	Fragment mCurrentFragment;
	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This resets the singleton's user message state before the screen is built.
		VideoDraftMsgHandler.getInstance().resetUserMsg();

		// This call goes through the base override, so the homepage layout is added inside the
		// base layout.
		setContentView(R.layout.activity_flipclassroom_homepage);

		mFragmentManager = getSupportFragmentManager();

		if (DataLoader.getInstance().isMemberTeacher()) {

			mFragment = new Fragment[3];
			mFragment[0] = new FragmentHomeDefault();
			mFragment[1] = new FragmentHomeMine();
			mFragment[2] = new FragmentHomeShare();
		} else {

			// Non-teachers only see the shared videos; the left panel is hidden
			mFragment = new Fragment[1];
			mFragment[0] = new FragmentHomeShare();
			// Position 2 marks the share tab as current, even though the share fragment sits at
			// array index 0.
			mGroupTabPosition = 2;

			findViewById(R.id.group_tab_mine).setBackgroundResource(R.drawable.bg_flipclassroom_tab_secletor);
			findViewById(R.id.view_tab_mine).setBackgroundResource(R.drawable.left_myvideo_on);

			findViewById(R.id.group_tab_default).setVisibility(View.GONE);
			findViewById(R.id.group_tab_share).setVisibility(View.GONE);

			findViewById(R.id.group_left_panel).setVisibility(View.GONE);
			findViewById(R.id.view_left_line).setVisibility(View.GONE);

		}

		// Index 0 is the default fragment for teachers and the only fragment, the share list, for
		// everyone else.
		selectItem(0);

		// The Handler is created on the thread running onCreate, so the fragment refreshes run on
		// that thread.
		VideoRecordManager.getInstance().setHandlerListenner(mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == 100001) {

					// The casts rely on the fragment order set in onCreate, and any exception
					// during a refresh is caught and ignored.
					try {
						if (DataLoader.getInstance().isMemberTeacher()) {

							((FragmentHomeDefault) mFragment[0]).notifyChange();
							((FragmentHomeMine) mFragment[1]).notifyChange();
							((FragmentHomeShare) mFragment[2]).notifyChange();

						} else {
							((FragmentHomeShare) mFragment[0]).notifyChange();

						}

					} catch (Exception e) {
					}

				}
			}
		});

	}

	public void onGroupTabClick(View view) {
		switch (view.getId()) {
		case R.id.group_tab_default:
			// Clicking the tab that is already selected returns before any transaction or
			// background change.
			if (mGroupTabPosition == 0) {
				return;
			}
			mGroupTabPosition = 0;
			break;
		case R.id.group_tab_mine:
			if (mGroupTabPosition == 1) {
				return;
			}
			mGroupTabPosition = 1;
			break;
		case R.id.group_tab_share:
			if (mGroupTabPosition == 2) {
				return;
			}
			mGroupTabPosition = 2;
			break;
		}

		selectItem(mGroupTabPosition);

		// Every tab is reset to the unselected look and then only the current one is highlighted.
		// For example, clicking share from default sets the position to 2, shows the share
		// fragment, clears all tabs and lights the share tab.
		findViewById(R.id.group_tab_default).setBackgroundResource(0);
		findViewById(R.id.group_tab_mine).setBackgroundResource(0);
		findViewById(R.id.group_tab_share).setBackgroundResource(0);

		findViewById(R.id.view_tab_default).setBackgroundResource(R.drawable.left_logo);
		findViewById(R.id.view_tab_mine).setBackgroundResource(R.drawable.left_myvideo);
		findViewById(R.id.view_tab_share).setBackgroundResource(R.drawable.left_other);

		switch (mGroupTabPosition) {
		case 0:
			findViewById(R.id.group_tab_default).setBackgroundResource(R.drawable.bg_flipclassroom_tab_secletor);
			findViewById(R.id.view_tab_default).setBackgroundResource(R.drawable.left_logo_on);
			break;
		case 1:
			findViewById(R.id.group_tab_mine).setBackgroundResource(R.drawable.bg_flipclassroom_tab_secletor);
			findViewById(R.id.view_tab_mine).setBackgroundResource(R.drawable.left_myvideo_on);
			break;
		case 2:
			findViewById(R.id.group_tab_share).setBackgroundResource(R.drawable.bg_flipclassroom_tab_secletor);
			findViewById(R.id.view_tab_share).setBackgroundResource(R.drawable.left_other_on);
			break;
		}

	}

	/**
	 * This list holds the positions whose fragment has already been shown once, and selectItem
	 * uses it to decide back-stack entries.
	 */
	ArrayList<Integer> mIdList = new ArrayList<Integer>();

	private void selectItem(int position) {

		mCurrentFragment = mFragment[position];

		mFragmentTransaction = mFragmentManager.beginTransaction();

		mFragmentTransaction.replace(R.id.group_flipclassroom_fragment, mFragment[position]);

		// Only the first display of each fragment goes onto the back stack
		if (!mIdList.contains(position)) {
			mIdList.add(position);
			// Selecting 0, then 1, then 0 again pushes two entries; the third replace is not
			// added.
			mFragmentTransaction.addToBackStack(null);
		}

		// The commit goes through even after the state has been saved, but the swap may be lost if
		// the activity is restored.
		mFragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void taskFinished(TaskType type, Object result) {

	}

	private void removeLeftPanel() {
		ViewGroup v = (ViewGroup) findViewById(R.id.group_left_panel);
		// Each child is hidden before the panel itself and its divider line.
		for (int i = 0; i < v.getChildCount(); i++) {
			v.getChildAt(i).setVisibility(View.GONE);
		}

		v.setVisibility(View.GONE);
		findViewById(R.id.view_left_line).setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The locale is reapplied as Traditional Chinese (Taiwan) when the current language is
		// Chinese, and as English otherwise.
		Defines.setLanguage(this, Defines.isLanguageZh(this) ? Locale.TAIWAN : Locale.ENGLISH);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10005 is forwarded whatever the result code; request 10004 below is forwarded
		// only on RESULT_OK.
		if (requestCode == 10005) {

			if (mFragment[1] != null) {
				((FragmentHomeMine) mFragment[1]).onActivityResult(requestCode, resultCode, data);
			}

		}

		if (resultCode == RESULT_OK && requestCode == 10004) {

			if (mFragment[1] != null) {
				((FragmentHomeMine) mFragment[1]).onActivityResult(requestCode, resultCode, data);
			}

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// override back key release: close the activity
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// Because the release is consumed here, the activity's own back handling, which would
			// pop the fragment back stack, is never reached.
			finish();
			return true; // key handled here, no other handler will continue
		}
		return super.dispatchKeyEvent(event); // pass other events to the parent to handle
	}

}
