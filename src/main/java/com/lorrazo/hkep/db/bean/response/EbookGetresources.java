/*
 * Response with a static endpoint address and a resourcelist of EbookResource entries. Each entry
 * describes one resource by code, name, extension, address, type and a boolean status. The
 * accessors simply read or write the matching public fields.
 */
package com.lorrazo.hkep.db.bean.response;

import java.util.ArrayList;

public class EbookGetresources extends BaseResponse {

    public static String url = "https://api.publisher.example/member/zh/ebook/getresources";

    public ArrayList<EbookResource> resourcelist;


    /**
     * Has the same fields as EbookGetTeachResources.EbookResource but is a separate type, so a
     * value of one cannot be assigned to the other without copying.
     */
    public static class EbookResource {
        public String resourcecode;
        public String resourcename;
        public String resourceext;
        public String resourceurl;
        /**
         * A primitive boolean, so an absent value leaves it false.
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
