/*
 * Formats the current local time as text, building a new formatter on each call.
 */
package com.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /** The current time as "yyyy-MM-dd HH:mm:ss". */
    public static String getStringDate() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return formatter.format(new Date());
    }
}
