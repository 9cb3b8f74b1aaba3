// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, API v1, retired by Dropbox), for
// this project's flip-classroom Dropbox picker.
package com.dropbox.client2.exception;

/**
 * Any failure of a Dropbox call (here: a missing path, a listing over the limit, a read error).
 */
public class DropboxException extends Exception {

    public DropboxException(String detailMessage) {
        super(detailMessage);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
