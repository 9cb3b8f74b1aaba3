/*
 * Fills the screen with a ZoomDialog view showing the path passed in the "url" extra.
 */
package com.lorrazo.hkep;

import android.app.Activity;
import android.os.Bundle;

import com.galmevia.view.ZoomDialog;

public class ZoomActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String filepath = getIntent().getStringExtra("url");
		ZoomDialog zoomDialog = new ZoomDialog(this);
		zoomDialog.setUrl(filepath);
		setContentView(zoomDialog);
	}

}
