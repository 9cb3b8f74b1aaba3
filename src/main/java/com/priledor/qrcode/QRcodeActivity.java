/*
 * There is no layout: onCreate launches the scanner, and onActivityResult acts on the scanned text
 * and finishes, so the activity lives only while the scanner is open.
 */
package com.priledor.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Scans a QR code with the scanner app installed on the device (ZXing's SCAN intent) and opens
 * what it reads: a web address in the browser, other text is shown as a message. Finishes when
 * done, when cancelled, or when no scanner app is installed. The caller expects no result.
 */
public class QRcodeActivity extends Activity {
	private static final int REQUEST_SCAN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the scan has already been started and its result still arrives in
		// onActivityResult, so it is not launched a second time.
		if (savedInstanceState != null)
			return;
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(intent, REQUEST_SCAN);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No QR code scanner is installed", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
			String contents = data.getStringExtra("SCAN_RESULT");
			// Only text starting with http or https is opened as a link; if no app can view it,
			// the text is shown in a toast instead.
			if (contents != null && (contents.startsWith("http://") || contents.startsWith("https://"))) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contents)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, contents, Toast.LENGTH_LONG).show();
				}
			} else if (contents != null) {
				Toast.makeText(this, contents, Toast.LENGTH_LONG).show();
			}
		}
		// Every result reaches this call, including cancel, other request codes and a missing
		// result, so the activity never stays open.
		finish();
	}
}
