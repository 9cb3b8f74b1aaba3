/*
 * Response holding a list of Teacher entries under teachers, plus a static endpoint address.
 * Teacher extends Member and overrides every accessor it declares to read or write the inherited
 * Member field directly.
 */
package com.lorrazo.hkep.db.bean.response;

import com.lorrazo.hkep.db.bean.toBean.Member;
import com.lorrazo.hkep.db.bean.toBean.NameZY;

import java.util.ArrayList;
import java.util.List;

public class AuthGetteachersbymember extends BaseResponse {

    public static String url = "https://api.publisher.example/member/zh/auth/getteachersbymember";

    public ArrayList<Teacher> teachers;

    /**
     * Returns the stored list itself, so callers can change it in place. It is null until set or
     * filled.
     */
    public List<Teacher> getTeachers() {
        return teachers;
    }

    /**
     * Takes an ArrayList, which is narrower than the List the getter returns, so a list from
     * getTeachers needs a cast or copy before it can be passed back.
     */
    public void setTeachers(ArrayList<Teacher> teachers) {
        this.teachers = teachers;
    }

    /**
     * Non-static inner class, so Java code can only create one through an enclosing
     * AuthGetteachersbymember instance.
     */
    public class Teacher extends Member {

        @Override
        public String getMembercode() {
            return membercode;
        }

        @Override
        public void setMembercode(String membercode) {
            this.membercode = membercode;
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

        /**
         * membername is a NameZY object, not a plain string.
         */
        @Override
        public NameZY getMembername() {
            return membername;
        }

        @Override
        public void setMembername(NameZY membername) {
            this.membername = membername;
        }
    }
}
