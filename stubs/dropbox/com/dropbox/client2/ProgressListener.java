// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, API v1, retired by Dropbox), for
// this project's flip-classroom Dropbox picker.
package com.dropbox.client2;

/**
 * Told how far a copy has got, at most once per progressInterval() ms.
 */
public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);

    public long progressInterval() {
        return 500;
    }
}
