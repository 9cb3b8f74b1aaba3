/*
 * Holds the version response. Each SystemMessage has a version, a date and per-language texts, and
 * TypeMessage is the lang and txt pair that the system message response also uses.
 */
package com.lorrazo.hkep.db.bean.response;

import java.util.List;

/**
 * 获取版本信息, requested with ProductGetSystemMessage.url and msgtype=version.
 */
public class ProductGetSystemMessageVersion extends BaseResponse {

    public static class SystemMessage {
        public String version;
        public String date;
        public List<TypeMessage> msg;
    }

    public static class TypeMessage {
        public String lang;
        public String txt;

        public String getTxt() {
            return txt;
        }
    }
}
