/*
 * Groups a member listing into teachers and students. Teachers are MemberSimpleBean, which repeats
 * Member's fields but does not extend it. Students are StudentBean, which extends Member and adds
 * a login name, student number and a ClassBean. Code that reads both lists therefore handles two
 * unrelated types even though their common fields match. All nested types are non-static inner
 * classes and need an enclosing MemberBean instance when created in code.
 */
package com.lorrazo.hkep.db.bean.toBean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MemberBean {
	/**
	 * Null until set, as is students.
	 */
	public ArrayList<MemberSimpleBean> teachers;

	public ArrayList<MemberSimpleBean> getTeachers() {
		return teachers;
	}

	public void setTeachers(ArrayList<MemberSimpleBean> teachers) {
		this.teachers = teachers;
	}

	public ArrayList<StudentBean> students;

	public ArrayList<StudentBean> getStudents() {
		return students;
	}

	public void setStudents(ArrayList<StudentBean> students) {
		this.students = students;
	}

	/**
	 * Same field set as Member but a separate class, so a teacher entry cannot be passed where a
	 * Member is expected.
	 */
	public class MemberSimpleBean {

		public String membercode;

		public String getMembercode() {
			return membercode;
		}

		public void setMembercode(String membercode) {
			this.membercode = membercode;
		}

		/**
		 * Resolves to the top-level NameZY in this package, since MemberBean declares no nested
		 * NameZY.
		 */
		public NameZY membername;

		public NameZY getMembername() {
			return membername;
		}

		public void setMembername(NameZY membername) {
			this.membername = membername;
		}

		public String membertype;

		public String getMembertype() {
			return membertype;
		}

		public void setMembertype(String membertype) {
			this.membertype = membertype;
		}

		public String memberavatar;

		public String getMemberavatar() {
			return memberavatar;
		}

		public void setMemberavatar(String memberavatar) {
			this.memberavatar = memberavatar;
		}

		public String schoolcode;

		public String getSchoolcode() {
			return schoolcode;
		}

		public void setSchoolcode(String schoolcode) {
			this.schoolcode = schoolcode;
		}

	}

	/**
	 * The overrides below only read or write the inherited fields, so they behave the same as
	 * Member's accessors.
	 */
	public class StudentBean extends Member {
		public String memberloginname;
		public String studentno;
		/**
		 * class is a Java keyword and cannot be a field name, so Gson maps the JSON key "class"
		 * onto clazz for reading and writing.
		 */
		@SerializedName("class")
		public ClassBean clazz;

		@Override
		public String getMembercode() {
			return membercode;
		}

		@Override
		public void setMembercode(String membercode) {
			this.membercode = membercode;
		}

		public String getMemberloginname() {
			return memberloginname;
		}

		public void setMemberloginname(String memberloginname) {
			this.memberloginname = memberloginname;
		}

		@Override
		public NameZY getMembername() {
			return membername;
		}

		@Override
		public void setMembername(NameZY membername) {
			this.membername = membername;
		}

		public String getStudentno() {
			return studentno;
		}

		public void setStudentno(String studentno) {
			this.studentno = studentno;
		}

		@Override
		public String getMembertype() {
			return membertype;
		}

		@Override
		public void setMembertype(String membertype) {
			this.membertype = membertype;
		}

		@Override
		public String getMemberavatar() {
			return memberavatar;
		}

		@Override
		public void setMemberavatar(String memberavatar) {
			this.memberavatar = memberavatar;
		}

		@Override
		public String getSchoolcode() {
			return schoolcode;
		}

		@Override
		public void setSchoolcode(String schoolcode) {
			this.schoolcode = schoolcode;
		}

		public ClassBean getClazz() {
			return clazz;
		}

		public void setClazz(ClassBean clazz) {
			this.clazz = clazz;
		}
	}

	/**
	 * Class id and zh/en names for a student; a separate type from ClassesBean.ClassdetailBean and
	 * carries no grade or subjects.
	 */
	public class ClassBean {

		public String classid;
		public String classnamezh;
		public String classnameen;

		public String getClassid() {
			return classid;
		}

		public void setClassid(String classid) {
			this.classid = classid;
		}

		public String getClassnamezh() {
			return classnamezh;
		}

		public void setClassnamezh(String classnamezh) {
			this.classnamezh = classnamezh;
		}

		public String getClassnameen() {
			return classnameen;
		}

		public void setClassnameen(String classnameen) {
			this.classnameen = classnameen;
		}

	}
}
