/*
 * Common base for server replies: an error block, plus a raw JSON data element that subclasses
 * either hide with a typed field or leave for the caller to parse. ResponseError gathers several
 * error formats in one object. getError folds them into one message, preferring error_description,
 * then error, then the message matching the app language.
 */
package com.lorrazo.hkep.db.bean.response;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.model.Defines;
import com.lorrazo.hkep.HKEPEbookApp;

/**
 * 返回对象基类
 */
public class BaseResponse {

    public ResponseError error;

    /**
     * Kept as a JsonElement so data of any shape can be held. A subclass field of the same name
     * hides this one.
     */
    public JsonElement data;

    public static class ResponseError {

        /**
         * Empty-string defaults mean getError sees empty rather than null for keys never set.
         * task, tiem, rep_code and rsp_msg have no default and stay null.
         */
        public  String errorcode = "";
        public  String errormessagezh = "";
        public  String errormessageen = "";

        public  String error ="";
        public  String error_description ="";
        public  String error_uri = "";
        public  String task ;
        public  String tiem;

        public String rep_code;
        public String rsp_msg;


        public String getErrorcode() {
            return errorcode;
        }

        public void setErrorcode(String errorcode) {
            this.errorcode = errorcode;
        }

        public String getErrormessagezh() {
            return errormessagezh;
        }

        public void setErrormessagezh(String errormessagezh) {
            this.errormessagezh = errormessagezh;
        }

        public String getErrormessageen() {
            return errormessageen;
        }

        public void setErrormessageen(String errormessageen) {
            this.errormessageen = errormessageen;
        }

        /**
         * Not a plain getter: it overwrites error, so the chosen message sticks for later calls.
         * Example: error_description "bad token" replaces any error. With both empty and
         * Defines.isLanguageZh true, error becomes errormessagezh, and if that is empty too, an
         * empty string is returned. The language check needs HKEPEbookApp.HKEPEbookAppInstance to
         * be set.
         */
        public String getError() {
            if(!TextUtils.isEmpty(error_description)){
                error = error_description;
            }
            if(TextUtils.isEmpty(error)){
                error = Defines.isLanguageZh(HKEPEbookApp.HKEPEbookAppInstance)?errormessagezh:errormessageen;
            }
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getError_description() {
            return error_description;
        }

        public void setError_description(String error_description) {
            this.error_description = error_description;
        }

        public String getError_uri() {
            return error_uri;
        }

        public void setError_uri(String error_uri) {
            this.error_uri = error_uri;
        }

        public String getTask() {
            return task;
        }

        public void setTask(String task) {
            this.task = task;
        }

        public String getTiem() {
            return tiem;
        }

        public void setTiem(String tiem) {
            this.tiem = tiem;
        }

        public String getRep_code() {
            return rep_code;
        }

        public void setRep_code(String rep_code) {
            this.rep_code = rep_code;
        }

        public String getRsp_msg() {
            return rsp_msg;
        }

        public void setRsp_msg(String rsp_msg) {
            this.rsp_msg = rsp_msg;
        }
    }

}
