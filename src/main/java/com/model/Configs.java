package com.model;

import com.lorrazo.hkep.xmpp.XmppConnectionUtils;

/**
 * Process-wide settings shared between screens.
 */
public class Configs {

	/**
	 * Whether the reader shows two pages side by side (set by PDFView).
	 */
	public static boolean isDoublePage = false;

	/**
	 * The admin account's JID, made an owner of every class-room chat room.
	 */
	public static String CHAT_ROOM_ADMIN = "admin@" + XmppConnectionUtils.SERVER_NAME_Y;

	/**
	 * Network signal level 0..5 shown by the signal-lamp views, shared by all of them.
	 */
	public static int signalLamp = 0;
}
