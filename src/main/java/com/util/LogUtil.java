/*
 * Wraps error-level android.util.Log output behind a flag.
 */
package com.util;

import android.util.Log;

public class LogUtil {

    /**
     * Logs msg at error level only when isLog is set (callers pass their ISLOG switch).
     */
    public static void e(String tag, String msg, boolean isLog) {
        if (isLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * This form always logs.
     */
    public static void e(String tag, String msg) {
        e(tag, msg, true);
    }
}
