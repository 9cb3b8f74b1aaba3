/*
 * Response whose data field, hiding the inherited one, is a SeytemVersion carrying productversion
 * and producturl strings, along with a static endpoint address.
 */
package com.lorrazo.hkep.db.bean.response;

/**
 * 获取客户端软件升级信息
 */
public class ProductGetSystemVersion extends BaseResponse {
    public static String url = "https://api.publisher.example/member/zh/product/getsystemversion";

    public SeytemVersion data;

    public class SeytemVersion {
        public String productversion;
        /**
         * Starts as an empty string rather than null, while productversion has no initial value
         * and can be null.
         */
        public String producturl = "";

        public String getProductversion() {
            return productversion;
        }

        public void setProductversion(String productversion) {
            this.productversion = productversion;
        }

        public String getProducturl() {
            return producturl;
        }

        public void setProducturl(String producturl) {
            this.producturl = producturl;
        }
    }

}
