/*
 * Holds the user-info response as plain public fields. StartupActivity takes membercode from it to
 * name the member's database and preferences and to stand in for the account on SSO logins.
 */
package com.lorrazo.hkep.db.bean.toBean;

/**
 * 用户信息 (oa/userinfo). role: "TCHR" teacher, "SDNT" student, empty also a teacher. profile is the
 * avatar URL.
 */
public class UserInfoRespsonseBean {
	public String membercode;
	public String schoolcode;
	public String role;
	public String namezh;
	public String nameen;
	public String profile;
	/**
	 * The school's own code and names arrive here as well as in the top-level schoolcode.
	 */
	public SchoolProfile school_profile;

	public String getMembercode() {
		return membercode;
	}

	public String getSchoolcode() {
		return schoolcode;
	}

	public SchoolProfile getSchool_profile() {
		return school_profile;
	}

	public static class SchoolProfile {
		public String schoolcode;
		public String schoolnamezh;
		public String schoolnameen;
		public AcademicYear academic_year;

		public String getSchoolcode() {
			return schoolcode;
		}
	}

	/**
	 * 学年; only passed along, none of its fields is read.
	 */
	public static class AcademicYear {
	}
}
