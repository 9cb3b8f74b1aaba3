/*
 * Plain holder pairing a Smack MultiUserChat with the identifiers and status values tracked for
 * one room.
 */
package com.lorrazo.hkep.xmpp;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class MucBean {
	public String bid;
	public String rjid;
	public String tid;
	public String cid;
	public String ct;
	public MultiUserChat muc;
	public int pgid;
	public int controlSatus;

	/**
	 * <tid>001053</tid>
	 * <bid>4312302</bid>
	 * <ct>2</ct>
	 * <p>
	 * <p>
	 * <cid>02280</cid>
	 * </p>
	 */
	public MucBean() {
		super();
	}

	/**
	 * Other fields keep Java defaults: null strings and zero ints.
	 */
	public MucBean(MultiUserChat muc, String bid, String rjid) {
		super();
		this.muc = muc;
		this.bid = bid;
		this.rjid = rjid;
	}

}
