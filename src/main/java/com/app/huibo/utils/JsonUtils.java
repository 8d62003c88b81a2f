/*
 * Static helpers that edit org.json arrays and convert between a JSONObject and a HashMap of
 * strings. The array edits branch on API level 19, where JSONArray.remove is available. From 19
 * on, the given array is changed in place and returned. Below 19, a new array is built from
 * optJSONObject copies, so elements that are not objects come out as null. Bad input generally
 * yields null rather than an exception.
 */
package com.app.huibo.utils;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Returns null for a null array or a position outside 0..length-1. Callers must use the
     * returned array, since below API 19 the original is left unchanged.
     */
    public static JSONArray removeAt(final JSONArray jsonArray, final int position) {
        if (position < 0 || jsonArray == null || position >= jsonArray.length()) {
            return null;
        }
        final int count = Build.VERSION.SDK_INT;
        JSONArray jArray = null;
        boolean delete = false;
        if (count >= 19) {
            delete = true;
            jsonArray.remove(position);
        }
        else {
            jArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); ++i) {
                if (i != position) {
                    jArray.put(jsonArray.optJSONObject(i));
                }
            }
        }
        if (delete) {
            return jsonArray;
        }
        return jArray;
    }

    /**
     * On API 19 and above, only the first element whose key string equals value is removed, and
     * the loop then stops. Below 19, every match is left out of the copy. Returns null for a null
     * array or an empty key or value.
     */
    public static JSONArray removeByKey(final JSONArray jsonArray, final String key, final String value) {
        if (jsonArray != null && jsonArray.length() >= 0 && !TextUtils.isEmpty((CharSequence)key) && !TextUtils.isEmpty((CharSequence)value)) {
            JSONObject jsonObject = null;
            JSONArray jArray = null;
            final boolean canDelete = Build.VERSION.SDK_INT >= 19;
            if (!canDelete) {
                jArray = new JSONArray();
            }
            for (int i = 0; i < jsonArray.length(); ++i) {
                jsonObject = jsonArray.optJSONObject(i);
                final boolean isMatch = jsonObject.optString(key).equals(value);
                if (Build.VERSION.SDK_INT >= 19) {
                    if (isMatch) {
                        jsonArray.remove(i);
                        break;
                    }
                }
                else if (!isMatch) {
                    jArray.put((Object)jsonObject);
                }
            }
            if (canDelete) {
                return jsonArray;
            }
            return jArray;
        }
        return null;
    }

    /**
     * An index at or past the end appends to the given array and returns it. Otherwise a new array
     * gets the object just before the element at jsonIndex, so [a, b, c] at 1 becomes [a, x, b,
     * c]. A null array gives null.
     */
    public static JSONArray insertAt(final int jsonIndex, final JSONArray jsonArray, final JSONObject jsonObject) {
        JSONArray jArray = null;
        try {
            if (jsonIndex >= jsonArray.length()) {
                jArray = jsonArray.put((Object)jsonObject);
            }
            else {
                jArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if (i == jsonIndex) {
                        jArray.put((Object)jsonObject);
                    }
                    jArray.put((Object)jsonArray.optJSONObject(i));
                }
            }
        }
        catch (Exception ex) {
            ex.getLocalizedMessage();
        }
        return jArray;
    }

    /**
     * Builds two joined strings from the same elements. With keys n and c and joiners "," and "|",
     * [{n:"A",c:"1"},{n:"B",c:"2"}] returns {"A,B", "1|2"}. Any element lacking either key makes
     * getString throw, which is logged and gives null.
     */
    public static String[] joinFields(final JSONArray jsonArray, final String joinStr1, final String keyName1, final String joinStr2, final String keyName2) {
        JSONObject jsonObject = null;
        try {
            if (jsonArray == null || jsonArray.length() <= 0 || TextUtils.isEmpty((CharSequence)keyName1) || TextUtils.isEmpty((CharSequence)keyName2)) {
                return null;
            }
            String s1 = "";
            String s2 = "";
            for (int i = 0; i < jsonArray.length(); ++i) {
                jsonObject = jsonArray.getJSONObject(i);
                final String name = jsonObject.getString(keyName1);
                final String code = jsonObject.getString(keyName2);
                if (i == jsonArray.length() - 1) {
                    s1 = s1 + name;
                    s2 = s2 + code;
                }
                else {
                    s1 = s1 + name + joinStr1;
                    s2 = s2 + code + joinStr2;
                }
            }
            return new String[] { s1, s2 };
        }
        catch (Exception ex) {
            ExceptionLog.logMessage(ex.getLocalizedMessage());
            return null;
        }
    }

    public static HashMap<String, String> toHashMap(final JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                final HashMap<String, String> map = new HashMap<String, String>();
                final Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    // optString turns non-string values into text, so a number 5 becomes "5" and a
                    // nested object becomes its JSON text.
                    final String value = jsonObject.optString(key);
                    map.put(key, value);
                }
                return map;
            }
            catch (Exception ex) {
                ExceptionLog.logMessage(ex.getLocalizedMessage());
                return null;
            }
        }
        return null;
    }

    public static JSONObject toJSONObject(final HashMap<String, String> hashMap) {
        // An empty map returns null rather than an empty JSONObject.
        if (hashMap == null || hashMap.size() == 0) {
            return null;
        }
        try {
            final JSONObject jsonObject = new JSONObject();
            for (final Map.Entry<String, String> entry : hashMap.entrySet()) {
                jsonObject.put(entry.getKey(), (Object)entry.getValue());
            }
            return jsonObject;
        }
        catch (Exception ex) {
            ExceptionLog.logMessage(ex.getLocalizedMessage());
            return null;
        }
    }
}
