/*
 * Holds one member's code, avatar, type, school code and bilingual name. MemberBean.StudentBean
 * extends this class, adding login, student number and class data, so these fields are shared by
 * student entries.
 */
package com.lorrazo.hkep.db.bean.toBean;

public class Member {
	public String membercode;

	public String getMembercode() {
		return membercode;
	}

	public void setMembercode(String membercode) {
		this.membercode = membercode;
	}

	public String memberavatar;

	public String getMemberavatar() {
		return memberavatar;
	}

	public void setMemberavatar(String memberavatar) {
		this.memberavatar = memberavatar;
	}

	public String membertype;

	public String getMembertype() {
		return membertype;
	}

	public void setMembertype(String membertype) {
		this.membertype = membertype;
	}

	public String schoolcode;

	public String getSchoolcode() {
		return schoolcode;
	}

	public void setSchoolcode(String schoolcode) {
		this.schoolcode = schoolcode;
	}

	/**
	 * The top-level NameZY, the same type the response beans' members use.
	 */
	public NameZY membername;

	public NameZY getMembername() {
		return membername;
	}

	public void setMembername(NameZY membername) {
		this.membername = membername;
	}
}
