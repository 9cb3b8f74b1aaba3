/*
 * Holds the text fields of a video draft, with user, school, grade and ebook details, as a
 * Serializable record. Values arrive through the setters or through refreshUserMsg. getJSONs turns
 * the whole record into a JSONObject whose keys are the field names, such as create_time and
 * pub_type.
 */
package com.lorrazo.hkep.filpclassroom.data;

import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONObject;

public class DataDraftMsg implements Serializable {
    public String pub_type;
    public String create_time;
    public String title;
    public String type;
    public String status;
    public String description;
    public String vurl;
    public String videoid;
    public String old_videoid;

    public String img;

    public String userNameCh;
    public String userNameEn;
    public String gradenamezh;
    public String gradenameen;
    public String schoolcode;
    public String schoolnamezh;
    public String schoolnameen;
    public String academicyearid;
    public String ebookcode;
    public String ebookname;
    public String subjectcode;
    public String gradecode;

    /**
     * Defaults to 0 and, unlike the strings, always appears in the JSON output, because Gson
     * writes primitive fields even when they are zero.
     */
    public int localType=0;



    /**
     * Gson skips fields that are still null, so unset strings are missing as keys rather than
     * present with null values; a failed conversion yields null.
     */
    public JSONObject getJSONs(){
        JSONObject obj = null;
        try{
            Gson gson = new Gson();
            obj = new JSONObject(gson.toJson(this));
        }catch (Exception e){

        }
        return  obj;
    }


    /**
     * Fills the user fields from nested JSON: membername.zh and membername.en, the first entry of
     * grades, the school object, acadmeicyear.academicyearid, and the ebook keys, where the grade
     * code comes from ebookusedgradescode. The steps run in this order and any exception ends the
     * method, so fields after the failing step keep their earlier values.
     */
    public void refreshUserMsg() {
        //...get key and value
        final String KEY_MEMBERNAME = "membername";
        final String KEY_MEMBERNAME_ZH = "zh";
        final String KEY_MEMBERNAME_EN = "en";
        final String KEY_SCHOOL = "school";
        final String KEY_SCHOOLCODE = "schoolcode";
        final String KEY_SCHOOLNAME_ZH = "schoolnamezh";
        final String KEY_SCHOOLNAME_EN = "schoolnameen";
        final String KEY_ACADMEICYEAR = "acadmeicyear";
        final String KEY_ACADMEICYEARID = "academicyearid";
        final String KEY_EBOOKCODE = "ebookcode";
        final String KEY_EBOOKNAME = "ebookname";
        final String KEY_SUBJECTCODE = "subjectcode";
        final String KEY_GRADECODE = "ebookusedgradescode";
        final String KEY_GRADES = "grades";
        final String KEY_GRADENAME_ZH = "gradenamezh";
        final String KEY_GRADENAME_EN = "gradenameen";



        JSONObject obj_userInfo = new JSONObject();
        try {
            JSONObject jo_memberName = obj_userInfo.optJSONObject(KEY_MEMBERNAME);
            userNameCh = jo_memberName.optString(KEY_MEMBERNAME_ZH);
            userNameEn = jo_memberName.optString(KEY_MEMBERNAME_EN);

            // Only the first grade in the array is read; an absent array makes this line throw,
            // and an empty one leaves jo_grade null so the next line throws.
            JSONObject jo_grade = obj_userInfo.optJSONArray(KEY_GRADES).optJSONObject(0);
            gradenamezh = jo_grade.optString(KEY_GRADENAME_ZH);
            gradenameen = jo_grade.optString(KEY_GRADENAME_EN);

            JSONObject jo_school = obj_userInfo.optJSONObject(KEY_SCHOOL);
            schoolcode = jo_school.optString(KEY_SCHOOLCODE);
            schoolnamezh = jo_school.optString(KEY_SCHOOLNAME_ZH);
            schoolnameen = jo_school.optString(KEY_SCHOOLNAME_EN);

            JSONObject jo_acadmeicYear = obj_userInfo.optJSONObject(KEY_ACADMEICYEAR);
            academicyearid = jo_acadmeicYear.optString(KEY_ACADMEICYEARID);

            JSONObject jo_ebook = new JSONObject();
            ebookcode = jo_ebook.optString(KEY_EBOOKCODE);
            ebookname = jo_ebook.optString(KEY_EBOOKNAME);
            subjectcode = jo_ebook.optString(KEY_SUBJECTCODE);
            gradecode = jo_ebook.optString(KEY_GRADECODE);

        } catch (Exception e) {

        }

    }

    public DataDraftMsg() {

    }

    /**
     * Stores the value in create_time, the key used by getJSONs.
     */
    public void setCreatetime(String updateDate) {
        this.create_time = updateDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVurl(String vurl) {
        this.vurl = vurl;
    }

    /**
     * Stores the value in pub_type, the key used by getJSONs.
     */
    public void setPubtype(String pubishType) {
        this.pub_type = pubishType;
    }

    public void setVideoid(String videoid) {
        this.videoid = videoid;
    }

    public void setOldVideoid(String videoid) {
        this.old_videoid = videoid;
    }

    public void setImg(String img) {
        this.img = img;
    }


    public  void setLocalType(int localType){
        this.localType = localType;
    }


}
