/*
 * Turns a pipe-separated parameter string into a map, rewriting relative resource paths against
 * the base path given to the constructor. The input is URL-decoded and stripped of carriage
 * returns, then split on '|'. Each key=value segment is handled according to its key: path-like
 * keys get the base path prefixed, list keys become String arrays, and all other keys are stored
 * as raw strings.
 */
package com.galmevia.view;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * URL解析器。
 */
public class UrlParser {
    /**
     * Map key under which the scheme-like prefix of the first segment is stored.
     */
    public static final String TAGGING_TYPE = "tagging_type";
    /**
     * Base path prepended to relative values, adding one '/' only when the value lacks it: base
     * "/sd/book" with "a.png" or "/a.png" both give "/sd/book/a.png".
     */
    public String mPath;

    public UrlParser(String path) {
        this.mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Returns null for null or empty input, otherwise a new, possibly empty, map. A later segment
     * with the same key overwrites an earlier one. A segment that throws is printed and skipped
     * without stopping the loop. Keys keep their case, except image/images and slides, which are
     * stored as "images" and "slides".
     */
    public HashMap<String, Object> parser(String url) {
        System.out.println("urlparser===" + url);
        if (url == null || url.length() == 0) {
            return null;
        }
        url = URLDecoder.decode(url);
        url = url.replaceAll("\r", "");
        HashMap<String, Object> map = new HashMap<String, Object>();
        String[] paras = url.split("\\|");
        int index = 0;
        for (String keyValue : paras) {
            try {
                if (index == 0 && keyValue.indexOf(":") != -1) {// tagging_type
                    map.put(TAGGING_TYPE, keyValue.substring(0, keyValue.indexOf(":")));
                    keyValue = keyValue.substring(keyValue.indexOf(":") + 3);
                }
                String[] pair = keyValue.split("=");
                // tmp keeps everything after the first '=', so "url=a.html?x=1" yields
                // "a.html?x=1" rather than the split piece "a.html?x". A segment such as "key="
                // splits into one part and is ignored.
                String tmp = keyValue.substring(keyValue.indexOf("=") + 1);
                if (pair.length >= 2) {// url,xxxxx
                    pair[1] = tmp;
                    if (pair[0].equalsIgnoreCase("icon")) {
                        if (pair[1].startsWith("/")) {
                            pair[1] = mPath + pair[1];
                        } else {
                            pair[1] = mPath + "/" + pair[1];
                        }
                        map.put(pair[0], pair[1]);
                    } else if (pair[0].equalsIgnoreCase("icons")) {
                        // Each icon is prefixed and followed by a comma, and the last comma is
                        // trimmed afterwards, so "a.png,/b.png" becomes "base/a.png,base/b.png" as
                        // one string.
                        String[] icons = pair[1].split(",");
                        int length = icons.length;
                        String iconStr = "";
                        for (int i = 0; i < length; i++) {
                            String icon = icons[i];
                            if (icon.startsWith("/")) {
                                icon = mPath + icon + ",";
                            } else {
                                icon = mPath + "/" + icon + ",";
                            }
                            iconStr += icon;
                        }
                        if (iconStr.endsWith(",")) {
                            iconStr = iconStr.substring(0, iconStr.length() - 1);
                        }
                        map.put(pair[0], iconStr);
                    } else if (pair[0].equalsIgnoreCase("url") || pair[0].equalsIgnoreCase("res") || pair[0].equalsIgnoreCase("tres") || pair[0].equalsIgnoreCase("sres") || pair[0].equalsIgnoreCase("surl") || pair[0].equalsIgnoreCase("turl")) {
                        // 解析这些
                        if (url.toLowerCase().contains("|u=1")) {
                            pair[1] = pair[1] + "|u=1";
                        }
                        if (url.toLowerCase().contains("|off_hide=1")) {
                            pair[1] = pair[1] + "|off_hide=1";
                        }
                        if (url.contains("|isDictionary=1")) {
                            pair[1] = pair[1] + "|isDictionary=1";
                        }
                        if (url.contains("|needNaviBtn=1")) {
                            pair[1] = pair[1] + "|needNaviBtn=1";
                        }
                        // Values starting with "http" in any case are kept unchanged; all others
                        // are prefixed with the base path.
                        if (pair[1].toLowerCase().startsWith("http")) {
                            map.put(pair[0], pair[1]);
                        } else {
                            if (pair[1].startsWith("/")) {
                                pair[1] = mPath + pair[1];
                            } else {
                                pair[1] = mPath + "/" + pair[1];
                            }
                            map.put(pair[0], pair[1]);
                        }
                    } else if (pair[0].equalsIgnoreCase("images") || pair[0].equalsIgnoreCase("image")) {// images=/a.png,/b.png
                        String[] tempb = pair[1].split(",");
                        for (int i = 0; i < tempb.length; i++) {
                            if (tempb[i].startsWith("/")) {
                                // Entries that already contain the base path are left alone, which
                                // prevents double prefixing; slides are always prefixed.
                                if (!tempb[i].contains(mPath)) {
                                    tempb[i] = mPath + tempb[i];
                                }
                            } else if (!tempb[i].contains(mPath)) {
                                tempb[i] = mPath + "/" + tempb[i];
                            }
                        }
                        map.put("images", tempb);
                    } else if (pair[0].equalsIgnoreCase("slides")) {// slides=a.png,b.png
                        String[] temp = pair[1].split(",");
                        for (int i = 0; i < temp.length; i++) {
                            if (temp[i].startsWith("/")) {
                                temp[i] = mPath + temp[i];
                            } else {
                                temp[i] = mPath + "/" + temp[i];
                            }
                        }
                        map.put("slides", temp);
                    } else if (pair[0].equalsIgnoreCase("controlLevel") || pair[0].equalsIgnoreCase("targetRectId") || pair[0].equalsIgnoreCase("ids")) {
                        // Stored as String arrays split on commas, with no path rewriting.
                        map.put(pair[0], pair[1].split(","));
                    } else {
                        map.put(pair[0], pair[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            index++;
        }
        return map;
    }
}
