/*
 * Holds a three-level class listing. The top-level classes list holds ClassdetailBean entries,
 * each carrying a grade and a class (id plus zh/en names) and a list of SubjectsBean. Each
 * SubjectsBean holds a subject code and zh/en names, plus a list of ProductBean pairs. All three
 * nested types are non-static inner classes, so creating one in code needs an enclosing instance,
 * as in outer.new ClassdetailBean().
 */
package com.lorrazo.hkep.db.bean.toBean;

import java.util.ArrayList;

public class ClassesBean {

	/**
	 * Null until assigned; nothing here creates an empty list.
	 */
	public ArrayList<ClassdetailBean> classes;

	/**
	 * One class in a grade: the grade and class each carry an id and separate zh and en names, and
	 * the class owns its subject list.
	 */
	public class ClassdetailBean {
		public String gradeid;
		public String gradenamezh;
		public String gradenameen;

		public String classid;
		public String classnamezh;
		public String classnameen;
		public ArrayList<SubjectsBean> subjects;

		public String getGradeid() {
			return gradeid;
		}

		public void setGradeid(String gradeid) {
			this.gradeid = gradeid;
		}

		public String getGradenamezh() {
			return gradenamezh;
		}

		public void setGradenamezh(String gradenamezh) {
			this.gradenamezh = gradenamezh;
		}

		public String getGradenameen() {
			return gradenameen;
		}

		public void setGradenameen(String gradenameen) {
			this.gradenameen = gradenameen;
		}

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

		public ArrayList<SubjectsBean> getSubjects() {
			return subjects;
		}

		public void setSubjects(ArrayList<SubjectsBean> subjects) {
			this.subjects = subjects;
		}
	}

	/**
	 * The field named subjects here is typed ArrayList<ProductBean>, not a list of subjects, so it
	 * is the third level of the tree.
	 */
	public class SubjectsBean {
		public String subjectcode;
		public String subjectnamezh;
		public String subjectnameen;
		public ArrayList<ProductBean> subjects;

		public String getSubjectcode() {
			return subjectcode;
		}

		public void setSubjectcode(String subjectcode) {
			this.subjectcode = subjectcode;
		}

		public String getSubjectnamezh() {
			return subjectnamezh;
		}

		public void setSubjectnamezh(String subjectnamezh) {
			this.subjectnamezh = subjectnamezh;
		}

		public String getSubjectnameen() {
			return subjectnameen;
		}

		public void setSubjectnameen(String subjectnameen) {
			this.subjectnameen = subjectnameen;
		}

		public ArrayList<ProductBean> getSubjects() {
			return subjects;
		}

		public void setSubjects(ArrayList<ProductBean> subjects) {
			this.subjects = subjects;
		}

	}

	/**
	 * Leaf of the tree, holding one product and subproduct string; the getter and setter names
	 * keep the field's spelling pruduct.
	 */
	public class ProductBean {
		public String pruduct;
		public String subproduct;

		public String getPruduct() {
			return pruduct;
		}

		public void setPruduct(String pruduct) {
			this.pruduct = pruduct;
		}

		public String getSubproduct() {
			return subproduct;
		}

		public void setSubproduct(String subproduct) {
			this.subproduct = subproduct;
		}
	}
}
