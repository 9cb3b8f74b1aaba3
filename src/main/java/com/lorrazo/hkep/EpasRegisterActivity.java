/*
 * Activity that shows the EPAS registration layout; its TaskListener callbacks are all empty, so
 * task events are ignored.
 */
package com.lorrazo.hkep;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.model.TaskListener;
import com.model.TaskType;

public class EpasRegisterActivity extends Activity implements TaskListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_epas_register);
	}

	/**
	 * Closes this screen, returning to the previous activity.
	 */
	public void onBackHomeClick(View v){
		finish();
	}
	
	@Override
	public void taskFinished(TaskType type, Object result) {

	}

	@Override
	public void taskProgress(TaskType type, int progress, int total) {

	}

	@Override
	public void taskIsCanceled(TaskType type) {

	}

	@Override
	public void taskStarted(TaskType type) {

	}
	
}
