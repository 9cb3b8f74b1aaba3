// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, API v1, retired by Dropbox), for
// this project's flip-classroom Dropbox picker.
package com.dropbox.client2.session;

/**
 * The app's key and secret.
 */
public final class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
