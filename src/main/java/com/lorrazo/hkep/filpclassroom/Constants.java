package com.lorrazo.hkep.filpclassroom;

import com.dropbox.client2.session.Session;

/**
 * Dropbox settings shared by DropBoxManger and FilpClassroomPopup1.
 */
public class Constants {

	/** Whole-Dropbox access: the pickers browse from the root "/". */
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	/** Set by DropBoxManger.setLoggedIn and cleared on unlink; while false, login starts authentication. */
	public static boolean mLoggedIn = false;
}
