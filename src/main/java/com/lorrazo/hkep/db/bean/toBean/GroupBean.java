/*
 * Holds one group: an id, Chinese and English names, a separate groupsid, a description and a
 * total member count. All values, including the count, are kept as strings and passed through
 * unchanged.
 */
package com.lorrazo.hkep.db.bean.toBean;

public class GroupBean {

	public String groupid;
	public String groupnamezh;
	public String groupnameen;

	public String groupsid;
	public String desc;

	/**
	 * A string, so any numeric use needs parsing by the caller; nothing here checks its format.
	 */
	public String totalno;// 总人数

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getGroupnamezh() {
		return groupnamezh;
	}

	public void setGroupnamezh(String groupnamezh) {
		this.groupnamezh = groupnamezh;
	}

	public String getGroupnameen() {
		return groupnameen;
	}

	public void setGroupnameen(String groupnameen) {
		this.groupnameen = groupnameen;
	}

	public String getGroupsid() {
		return groupsid;
	}

	public void setGroupsid(String groupsid) {
		this.groupsid = groupsid;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTotalno() {
		return totalno;
	}

	public void setTotalno(String totalno) {
		this.totalno = totalno;
	}
}
