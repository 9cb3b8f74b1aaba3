/*
 * Response describing how one item, given by id and type, is shared. share_to splits recipients
 * into students and teachers. Each recipient is a User carrying teacher_info lists of classes,
 * grades and subjects, and student_info class and grade fields. Every scalar value, including
 * counts, flags and dates, is kept as a string.
 */
package com.lorrazo.hkep.db.bean.response;

import java.util.ArrayList;

public class EbookGetTeachResourcesShared extends BaseResponse {

    public static String url = "https://api.publisher.example/member/zh/ebook/resource/status";

    public String id;
    public String type;
    public ShareTo share_to;
    public String is_first_owner;
    public String share_level;


    public class ShareTo {
        public ArrayList<User> students;
        public ArrayList<User> teachers;
    }

    public class User {
        public String user;
        public String user_name;
        public String schoolcode;
        public String schoolname;
        public String userrole;

        public TeacherInfo teacher_info;
        public StudentInfo student_info;
        public String read;
        /**
         * Held as a string, so callers must parse it before doing any arithmetic.
         */
        public String usage_count;
        public String share_start;
        public String share_end;
        public String academic_year;

    }

    public class TeacherInfo {
        public String[] classes;
        public String[] grades;
        public String[] subjects;
    }

    public class StudentInfo {
        public String classid;
        public String class_no;
        public String classname;
        public String grade;
        public String gradename;
    }

}
