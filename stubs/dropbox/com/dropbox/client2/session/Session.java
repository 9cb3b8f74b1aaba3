// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, API v1, retired by Dropbox), for
// this project's flip-classroom Dropbox picker: a session only carries its access type here.
package com.dropbox.client2.session;

/**
 * A Dropbox session. The stand-in has only whole-Dropbox access, which browses the local folder
 * {@link com.dropbox.client2.DropboxAPI#LOCAL_ROOT} from its root "/".
 */
public interface Session {

    enum AccessType {
        /**
         * Only DROPBOX exists in this stub, whereas the SDK's AccessType also offers APP_FOLDER.
         */
        DROPBOX
    }

    AccessType getAccessType();
}
