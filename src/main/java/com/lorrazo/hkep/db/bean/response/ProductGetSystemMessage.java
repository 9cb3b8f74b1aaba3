/*
 * Response type for system messages. Each message has a type string, and its texts reuse
 * ProductGetSystemMessageVersion.TypeMessage, so both responses parse language texts the same way.
 */
package com.lorrazo.hkep.db.bean.response;

import java.util.List;

/**
 * 获取系统消息 (维护、消息、授权续期); the body is an array of SystemMessage.
 */
public class ProductGetSystemMessage extends BaseResponse {
    public static String url = "https://api.publisher.example/member/zh/product/getsystemmessage";

    public static class SystemMessage {
        /**
         * "maintence", "message" or "license_renewal".
         */
        public String type;
        /**
         * One text per language: index 0 zh, index 1 en.
         */
        public List<ProductGetSystemMessageVersion.TypeMessage> msg;

        public String getType() {
            return type;
        }
    }
}
