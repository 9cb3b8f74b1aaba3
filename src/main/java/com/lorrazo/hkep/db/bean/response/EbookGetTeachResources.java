/*
 * Response with a static endpoint address and a resourcelist of EbookResource entries. Each entry
 * describes one resource by code, name, extension, address, type and a boolean status.
 * EbookResource is a static nested class, so it can be created without an enclosing response.
 */
package com.lorrazo.hkep.db.bean.response;

import java.util.ArrayList;

public class EbookGetTeachResources extends BaseResponse {

    public static String url = "https://api.publisher.example/member/zh/ebook/resource/list";

    public ArrayList<EbookResource> resourcelist;


    /**
     * Static nested type with public fields and matching accessors. Each field can be read
     * directly or through its getter.
     */
    public static class EbookResource {
        public String resourcecode;
        public String resourcename;
        public String resourceext;
        public String resourceurl;
        /**
         * A primitive boolean, so an absent value leaves it false, the Java default.
         */
        public boolean resourcestatus;
        public String resourcetype;

        public String getResourcename() {
            return resourcename;
        }

        public void setResourcename(String resourcename) {
            this.resourcename = resourcename;
        }

        public String getResourcecode() {
            return resourcecode;
        }

        public void setResourcecode(String resourcecode) {
            this.resourcecode = resourcecode;
        }

        public String getResourceext() {
            return resourceext;
        }

        public void setResourceext(String resourceext) {
            this.resourceext = resourceext;
        }

        public String getResourceurl() {
            return resourceurl;
        }

        public void setResourceurl(String resourceurl) {
            this.resourceurl = resourceurl;
        }

        /**
         * Uses the is prefix as a boolean getter, so bean-style tools see the property as
         * resourcestatus.
         */
        public boolean isResourcestatus() {
            return resourcestatus;
        }

        public void setResourcestatus(boolean resourcestatus) {
            this.resourcestatus = resourcestatus;
        }

        public String getResourcetype() {
            return resourcetype;
        }

        public void setResourcetype(String resourcetype) {
            this.resourcetype = resourcetype;
        }
    }


}
