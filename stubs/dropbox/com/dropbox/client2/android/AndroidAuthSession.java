// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, API v1, retired by Dropbox), for
// this project's flip-classroom Dropbox picker. Authentication succeeds at once: there is no
// sign-in page, the "account" is the local folder DropboxAPI.LOCAL_ROOT.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.util.UUID;

public class AndroidAuthSession implements Session {

    /** The result of the last authentication, until unlink(); read by authenticationSuccessful. */
    static AccessTokenPair sAuthResult;

    private final AppKeyPair mAppKeyPair;
    private final AccessType mAccessType;
    private AccessTokenPair mAccessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        this(appKeyPair, type, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        if (appKeyPair == null || type == null) {
            throw new IllegalArgumentException("appKeyPair and type must not be null");
        }
        mAppKeyPair = appKeyPair;
        mAccessType = type;
        mAccessTokenPair = accessTokenPair;
    }

    @Override
    public AccessType getAccessType() {
        return mAccessType;
    }

    /**
     * Signs in at once with a new access token for this app key, and sets the default local
     * folder if DropboxAPI.LOCAL_ROOT is unset. Then it opens AuthActivity, which closes at once,
     * so the calling activity resumes as it would after the sign-in page and can call
     * authenticationSuccessful().
     */
    public void startAuthentication(Context context) {
        if (DropboxAPI.LOCAL_ROOT == null) {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
            File root = new File(dir, "Dropbox");
            root.mkdirs();
            DropboxAPI.LOCAL_ROOT = root.getAbsolutePath();
        }
        // The access token is made up here from the app key, a dash and a random UUID, plus a
        // random UUID as its secret. The Dropbox SDK gets its token from Dropbox's own sign-in
        // flow instead.
        sAuthResult = new AccessTokenPair(mAppKeyPair.key + "-" + UUID.randomUUID().toString(),
                UUID.randomUUID().toString());

        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // AuthActivity is not in the manifest: the sign-in has still succeeded.
        }
    }

    /** Whether an authentication has succeeded (and not been unlinked since). */
    public boolean authenticationSuccessful() {
        return sAuthResult != null;
    }

    /**
     * Takes the access token of the succeeded authentication into this session and returns the
     * user id.
     *
     * @throws IllegalStateException when no authentication has succeeded
     */
    public String finishAuthentication() throws IllegalStateException {
        AccessTokenPair result = sAuthResult;
        if (result == null) {
            throw new IllegalStateException("No authentication has succeeded");
        }
        mAccessTokenPair = result;
        // This stub always returns the fixed user id "local", whereas the SDK returns the id of
        // the Dropbox account that signed in.
        return "local";
    }

    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }

    /** Signs out: forgets the access token and the authentication result. */
    public void unlink() {
        mAccessTokenPair = null;
        sAuthResult = null;
    }
}
