/*
 * Builds the text shown for server system messages at login and for a book, choosing either the
 * Chinese or the other-language entry of each message. A blocking message type (maintenance at
 * login, license renewal for a book) replaces everything else. Otherwise all plain "message"
 * entries are joined, each followed by a newline.
 */
package com.util;

import android.content.Context;

import com.model.Defines;
import com.lorrazo.hkep.db.bean.response.ProductGetSystemMessage;

import java.util.ArrayList;

public class ShowSystemmessageUtils {


    /**
     * Static and rewritten on every loginSystemmessage call, so it reflects only the latest login
     * check; it becomes true only when a "maintence" entry is found.
     */
    public static boolean isMaintenceMessage = false;

    //login
    public static String loginSystemmessage(Context context, ArrayList<ProductGetSystemMessage.SystemMessage> systemMessages) {
        isMaintenceMessage = false;
        String str = "";
        if (systemMessages == null || systemMessages.size() == 0) {
            return str;
        }
        for (ProductGetSystemMessage.SystemMessage systemMessage : systemMessages) {
            // Type names are compared ignoring case. The first maintenance entry wins and is
            // returned alone: for types [message A, maintence B] the result is "B\n". Each msg
            // list needs index 0 for Chinese and index 1 for the other language.
            if ("maintence".equalsIgnoreCase(systemMessage.getType())) {
                isMaintenceMessage = true;
                str = systemMessage.msg.get(Defines.isLanguageZh(context) ? 0 : 1).getTxt() + "\n";
                return str;
            }
        }
        // Reached only when no maintenance entry exists. Two "message" entries X and Y give
        // "X\nY\n", and no match gives "".
        for (ProductGetSystemMessage.SystemMessage systemMessage : systemMessages) {
            if ("message".equalsIgnoreCase(systemMessage.getType())) {
                str = str + systemMessage.msg.get(Defines.isLanguageZh(context) ? 0 : 1).getTxt() + "\n";
            }
        }
        return str;
    }

    //book 。license renewal
    public static String bookSystemmessage(Context context, ArrayList<ProductGetSystemMessage.SystemMessage> systemMessages) {
        String str = "";
        if (systemMessages == null || systemMessages.size() == 0) {
            return str;
        }
        for (ProductGetSystemMessage.SystemMessage systemMessage : systemMessages) {
            // Applies the same rule as at login, with license_renewal as the overriding type, but
            // no flag is set.
            if ("license_renewal".equalsIgnoreCase(systemMessage.getType())) {
                str = systemMessage.msg.get(Defines.isLanguageZh(context) ? 0 : 1).getTxt() + "\n";
                return str;
            }
        }
        for (ProductGetSystemMessage.SystemMessage systemMessage : systemMessages) {
            if ("message".equalsIgnoreCase(systemMessage.getType())) {
                str = str + systemMessage.msg.get(Defines.isLanguageZh(context) ? 0 : 1).getTxt() + "\n";
            }
        }
        return str;
    }


}
