// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, API v1, retired by Dropbox), for
// this project's flip-classroom Dropbox picker.
package com.dropbox.client2.exception;

/**
 * The local storage ran out of space while a file was copied.
 */
public class DropboxLocalStorageFullException extends DropboxException {

    public DropboxLocalStorageFullException() {
        super("Local storage is full");
    }
}
