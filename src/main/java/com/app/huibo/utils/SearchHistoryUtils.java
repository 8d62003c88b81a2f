/*
 * Keeps three recent-search histories: a comma-joined list of at most three keywords in
 * AppPreferences, a JSON array of job searches in the footprint file, and a JSON array of combined
 * searches with a display summary in the combined history file. Each JSON history is read whole
 * through FileUtils, gets the newest entry at index 0 with an earlier entry of the same key taken
 * out, is passed to JsonUtils.removeAt at index 5 once it grows past five entries, and is written
 * back whole.
 */
package com.app.huibo.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索历史相关的工具类
 */
public class SearchHistoryUtils {

    /**
     * 搜搜历史（快速取用，保存的是字符串，如某某职位,薪资xxxx-xxxx）
     */
    public static void saveKeyword(String keyword) {
        List<String> data = new ArrayList<>();
        data.clear();
        String[] keys;
        String temp = "";
        // The stored value is a comma-separated list, oldest first; an empty value starts a new
        // list.
        temp = AppPreferences.getLastJobId();
        if (!TextUtils.isEmpty(temp)) {
            keys = temp.split(",");
            for (int i = 0; i < keys.length; i++) {
                data.add(keys[i]);
            }
        }
        // With three or more entries, the keyword is appended and the oldest dropped, e.g. a,b,c
        // plus d becomes b,c,d; duplicates are kept, so a,b plus b gives a,b,b.
        if (data.size() >= 3) {
            data.add(keyword);
            data.remove(0);
        } else {
            data.add(keyword);
        }
        String key = "";
        if (!data.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < data.size(); i++) {
                // Only the first three entries are joined, capping the stored list at three.
                if (i < 3) {
                    builder.append(data.get(i)).append(",");
                }
            }
            key = builder.toString();
            if (key.endsWith(",")) {
                key = key.substring(0, key.lastIndexOf(","));
            }
        }
        AppPreferences.setLastJobId(key);
    }

    /**
     * 职位搜索历史
     */
    public static void saveJobSearchHistory(HashMap<String, String> hashParams) {
        try {
            if (null == hashParams || hashParams.size() == 0) {
                return;
            }
            String keyword = hashParams.get("keyword");
            String searchType = hashParams.get("searchtype");
            // Only job searches with a non-empty keyword are recorded; anything else returns
            // without touching the file.
            if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(searchType) || !searchType.equals("job")) {
                return;
            }
            JSONObject dataJSON = JsonUtils.toJSONObject(hashParams);
            if (null == dataJSON) {
                return;
            }
            JSONArray resultArray = new JSONArray();
            // The new search goes first, then stored entries in their order except any with the
            // same keyword, so a repeated keyword moves to the front instead of appearing twice.
            resultArray.put(dataJSON);
            String data = FileUtils.readFile(AppPaths.footprintFile);
            if (!TextUtils.isEmpty(data)) {
                JSONArray dataArray = new JSONArray(data);
                JSONObject adapterJson;
                for (int i = 0; i < dataArray.length(); i++) {
                    adapterJson = dataArray.optJSONObject(i);
                    String temp = adapterJson.optString("keyword");
                    if (!temp.equals(keyword)) {
                        resultArray.put(adapterJson);
                    }
                }
            }
            // Above five entries, removeAt is applied at index 5, the position just past the first
            // five, and its result replaces resultArray.
            if (resultArray.length() > 5) {
                resultArray = JsonUtils.removeAt(resultArray, 5);
            }
            if (null != resultArray) {
                FileUtils.writeFile(AppPaths.footprintFile, resultArray.toString());
            }
        } catch (Exception e) {
            // Any failure, such as stored text that is not a JSON array of objects, is logged and
            // the file is left unchanged.
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * 组合搜索写历史记录
     */
    public static void saveSearchAppendHistory(HashMap<String, String> hashParams, String jobCount) {
        if (null == hashParams || hashParams.size() == 0) {
            return;
        }
        try {
            // This removes the key from the caller's own map, so the caller sees it gone after the
            // call, and keeps it out of the stored JSON.
            hashParams.remove("comeFromThatActivity");
            JSONObject dataJSON = null;
            String keyword = hashParams.get("keyword");
            String salaryMin = hashParams.get("salary_min");
            String salaryMax = hashParams.get("salary_max");
            String areaText = hashParams.get("areatext");
            String jobTypeText = hashParams.get("jobSort_name");
            String timeText = hashParams.get("issuetimetext");
            String appendStr = "";
            // appendStr is both the display summary and the key for duplicates, e.g. keyword Java,
            // salary_min 5000, empty salary_max and areatext 北京 give Java,薪资5000-不限,北京, ending in
            // a comma.
            if (!TextUtils.isEmpty(keyword)) {
                appendStr = appendStr + keyword + ",";
            }

            // 添加薪资的附加数据（如：薪资5000-8000）
            appendStr = appendStr + "薪资" + salaryMin + "-";
            if (!TextUtils.isEmpty(salaryMax)) {
                appendStr = appendStr + salaryMax + ",";
            } else {
                appendStr = appendStr + "不限" + ",";
            }

            // 添加地点的附加数据（如：北京）
            if (!TextUtils.isEmpty(areaText)) {
                appendStr = appendStr + areaText + ",";
            }

            // 添加职位类别的附加数据
            if (!TextUtils.isEmpty(jobTypeText)) {
                appendStr = appendStr + jobTypeText + ",";
            }

            // 添加时间的附加数据（如：一月内）
            if (!TextUtils.isEmpty(timeText)) {
                appendStr = appendStr + timeText + ",";
            }

            // 有附加数据才存
            if (!TextUtils.isEmpty(appendStr)) {
                dataJSON = JsonUtils.toJSONObject(hashParams);
            }
            if (null == dataJSON) {
                return;
            }
            dataJSON.put("appendStr", appendStr);
            String desc;
            // An empty or 0 count is shown as no jobs found, any other value as about N jobs, e.g.
            // 12 gives 约12个职位.
            if (TextUtils.isEmpty(jobCount) || jobCount.equals("0")) {
                desc = "未找到职位";
            } else {
                desc = "约" + jobCount + "个职位";
            }
            dataJSON.put("jobCount", desc);

            Set<Map.Entry<String, String>> entrySet = hashParams.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                // Every param is copied in again, so a param named appendStr or jobCount would
                // replace the values set just above.
                dataJSON.put(entry.getKey(), entry.getValue());
            }
            String data = FileUtils.readFile(AppPaths.combinedSearchHistoryFile);
            // With no stored history, the file becomes a one-element array.
            if (TextUtils.isEmpty(data)) {
                JSONArray resultArray = new JSONArray();
                resultArray.put(dataJSON);
                FileUtils.writeFile(AppPaths.combinedSearchHistoryFile, resultArray.toString());
            } else {
                JSONArray dataArray = new JSONArray(data);
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject tmpObj = dataArray.optJSONObject(i);
                    String tmpAppendStr = tmpObj.optString("appendStr");
                    // Only the first stored entry with the same summary is removed before the new
                    // one is inserted at index 0, so repeating a search does not leave two copies.
                    if (tmpAppendStr.equals(appendStr)) {
                        dataArray = JsonUtils.removeAt(dataArray, i);
                        break;
                    }
                }
                if (null == dataArray) {
                    dataArray = new JSONArray();
                }
                dataArray = JsonUtils.insertAt(0, dataArray, dataJSON);
                // At six or more entries, removeAt is applied at index 5 to hold the list to its
                // first five positions.
                if (dataArray.length() >= 6) {
                    dataArray = JsonUtils.removeAt(dataArray, 5);
                }
                FileUtils.writeFile(AppPaths.combinedSearchHistoryFile, null == dataArray ? "" : dataArray.toString());
            }

        } catch (Exception e) {
            // Any failure, including unparseable stored text, deletes the combined history file,
            // so the next save starts a new list.
            File file = new File(AppPaths.combinedSearchHistoryFile);
            if (file.exists()) {
                file.delete();
            }
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }
}
