/*
 * Splits a URL's query string into a map from raw keys to decoded values.
 */
package com.util;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlParse {

    /**
     * The query parameters of url, values URL-decoded: "http://h/a?n=b%20c&x" gives {n:"b c", x:""}.
     * Empty (never null) when there is no query.
     */
    public static Map<String, String> getUrlParams(String url) {
        Map<String, String> map = new HashMap<String, String>();
        // Only the first ? starts the query.
        if (url == null || url.indexOf("?") < 0) {
            return map;
        }
        String query = url.substring(url.indexOf("?") + 1);
        // The fragment after # is not part of the query.
        if (query.indexOf("#") >= 0) {
            query = query.substring(0, query.indexOf("#"));
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf("=");
            // Keys are kept undecoded, and a repeated key keeps its last value.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder also turns + into a space, and a malformed escape such as %zz throws,
                // so the raw value is kept.
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // keeps the raw value
            }
            map.put(key, value);
        }
        return map;
    }
}
