// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, API v1, retired by Dropbox), for
// this project's flip-classroom Dropbox picker.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The sign-in page. AndroidAuthSession.startAuthentication has already signed in, so it closes at
 * once and the calling activity resumes. Manifest: com.dropbox.client2.android.AuthActivity
 * (intent scheme "db-" + app key).
 */
public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
