/*
 * Activity that shows the web view layout and logs its creation, with no other behavior.
 */
package com.lorrazo.hkep;

import android.os.Bundle;
import android.util.Log;

import com.lorrazo.hkep.base.BaseActivity;

public class ViewActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		Log.e(TAG,"ViewActivity");
	}
	
	
}
