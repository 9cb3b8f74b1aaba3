// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, API v1, retired by Dropbox), for
// this project's flip-classroom Dropbox picker.
package com.dropbox.client2.exception;

/**
 * The file ended before its announced length; expected is the number of bytes actually read.
 */
public class DropboxPartialFileException extends DropboxException {
    public final long expected;

    public DropboxPartialFileException(long expected) {
        super("Partial file, " + expected + " bytes read");
        this.expected = expected;
    }
}
