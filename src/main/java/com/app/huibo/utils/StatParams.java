/*
 * Process-wide static map of statistics parameters; reading a missing or empty key gives "" rather
 * than null, and putLocation and putExtra fill fixed numeric keys.
 */
package com.app.huibo.utils;

import android.text.TextUtils;

import java.util.HashMap;

public class StatParams {

    private static HashMap<String, String> values = new HashMap<>();

    public static String get(String p) {
        if (values.size() == 0 || TextUtils.isEmpty(p)) return "";
        String v = values.get(p);

        return v == null ? "" : v;
    }

    public static void put(String p, String v) {
        if (TextUtils.isEmpty(p)) return;
        if (v == null) v = "";
        values.put(p, v);
    }

    /**
     * Stores latitude, longitude, address and the current time in milliseconds under "1" to "4"; a
     * null address becomes the text "null".
     */
    public static void putLocation(double lat, double lng, String add) {

        put("1", String.valueOf(lat));
        put("2", String.valueOf(lng));
        put("3", String.valueOf(add));
        put("4", String.valueOf(System.currentTimeMillis()));

    }

    public static void putExtra(String key, String value) {

        put("9", key);
        put("10", value);

    }

    public static boolean contains(String param) {
        return !TextUtils.isEmpty(param) && !TextUtils.isEmpty(values.get(param));
    }

    /**
     * Stores the parameter as its own value, so contains() reports it as set.
     */
    public static void putFlag(String param) {
        if(!TextUtils.isEmpty(param)){
            values.put(param, param);
        }
    }
}
