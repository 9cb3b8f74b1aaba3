/*
 * Hands MD5 hashing of a string to MD5Util and returns its result unchanged.
 */
package com.util;

import com.zalveto.decrypt.MD5Util;

public class MD5 {

    /**
     * 32 hex digits of the MD5 of str (UTF-8); the digest is MD5Util's.
     */
    public static String getStringMD5String(String str) {
        return MD5Util.encrypt(str);
    }
}
