/*
 * Stores and reads the app's small persistent settings as key/value pairs in the default
 * SharedPreferences of the context returned by AppContextHolder.getContext(). Most getters read
 * one key and return a fixed fallback when it is absent. Setters open an editor, put one value and
 * call apply(), which updates the in-memory copy at once and writes to disk in the background.
 * saveLoginData and applyUserInfoJson spread one login result over many of these keys. The
 * refresh-time and user-scoped pairs build their keys from CommonUtils.getStrippedUserId(), and
 * the user-scoped pair acts only while the tokens key is non-empty.
 */
package com.app.huibo.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.app.huibo.activity.RentalHouseActivity;
import com.app.huibo.model.AppContextHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class has no fields, so the preference file is the only state
 * callers share. A key must be read with the type it was written with, because the typed
 * SharedPreferences getters throw ClassCastException on a mismatch.
 */
public class AppPreferences {


    /**
     * The "tokens" value gates setUserScopedData and getUserScopedData: while it is empty, the
     * first skips its write and the second returns "" without reading.
     */
    public static void setTokens(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("tokens", value);
        editor.apply();
    }

    /**
     * Returns "" when no token has been saved.
     */
    public static String getTokens() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("tokens", "");
    }


    /**
     * Reads as false on a fresh install until setGuideFlag(true) is called.
     */
    public static void setGuideFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("guideFlag", value);
        editor.apply();
    }

    public static boolean getGuideFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("guideFlag", false);
    }

    /**
     * Written both by saveLoginData from the login result and by direct calls; the getter defaults
     * to false.
     */
    public static void setResumeFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("resumeFlag", value);
        editor.apply();
    }

    public static boolean getResumeFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("resumeFlag", false);
    }

    /**
     * Returns "" when unset. This key is separate from resumeUserName, which applyUserInfoJson
     * fills from user_name.
     */
    public static String getUsername() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("username", "");
    }

    public static  void setUsername(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", value);
        editor.apply();
    }


    /**
     * Stores a complete login result by calling the single-key setters in turn and then handing
     * userInfoJson to applyUserInfoJson. Every argument is written unconditionally, so an empty
     * phone or email replaces the saved one rather than leaving it in place.
     */
    public static void saveLoginData(String token, boolean resumeFlag, boolean resumeSwitch,
                                     String phone, String email, String imUserId, String imUserSig,
                                     String userInfoJson) {
        // Seeds the key with the text of an empty JSONObject, "{}", only when it is empty, so
        // content saved in an earlier session survives a new login.
        if (TextUtils.isEmpty(AppPreferences.getGuideRecommendData())) {
            AppPreferences.setGuideRecommendData(new JSONObject().toString());
        }
        // Each setter applies its own editor, so these are separate apply() calls rather than one
        // atomic commit.
        AppPreferences.setTokens(token);
        AppPreferences.setResumeFlag(resumeFlag);
        AppPreferences.setResumeSwitch(resumeSwitch);
        AppPreferences.setPhone(phone);
        AppPreferences.setEmail(email);
        AppPreferences.setTencentIMUserId(imUserId);
        AppPreferences.setTencentIMUserSig(imUserSig);
        // Runs last, so a missing or malformed user-info string cannot stop the fields above from
        // being saved.
        applyUserInfoJson(userInfoJson);
    }

    /**
     * Copies selected fields of a user-info JSON object into their keys and into one static field.
     * It returns without writing anything when data is null or empty.
     */
    public static void applyUserInfoJson(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            // Only this constructor can throw here, and only for text that is not a JSON object;
            // the catch then prints the trace and none of the keys below change.
            JSONObject jsonObj = new JSONObject(data);
            // optString gives "" for a missing field, so an absent field clears the stored value
            // instead of keeping it. Note that user_name lands in resumeUserName, not in username.
            AppPreferences.setResumeUserName(jsonObj.optString("user_name"));
            AppPreferences.setUserHead(jsonObj.optString("photo_display"));
            AppPreferences.setPersonalOrIntermediary(jsonObj.optString("recruit_type"));

            // The phone list is stored as the array's JSON text: an array of 111 and 222 is saved
            // as the string [111,222]. When mobile_phones is missing or not an array, optJSONArray
            // returns null and the key is reset to "", so an older list does not survive a new
            // response.
            JSONArray array = jsonObj.optJSONArray("mobile_phones");
            String zufang_phone = "";
            if (array != null) {
                zufang_phone = array.toString();
            }
            AppPreferences.setZufangPhone(zufang_phone);

            // JSON field names and preference keys differ here: idcard_status is stored under
            // RentalSourceStatus, while can_update_agent keeps its own name.
            AppPreferences.setRentalSourceStatus(jsonObj.optString("idcard_status"));
            AppPreferences.setCanUpdateAgent(jsonObj.optString("can_update_agent"));
            // Packs two fields into one comma-joined string. can_pub_num 3 and house_out 1 are
            // stored as "3,1". A missing field leaves its side empty, so a response without
            // can_pub_num but with house_out 1 stores ",1".
            AppPreferences.setReleaseCount(jsonObj.optString("can_pub_num") + "," + jsonObj.optString("house_out"));
            // This value is not persisted. It goes into a static field of RentalHouseActivity, so
            // it lasts only while the process lives and is absent after a restart until this
            // method runs again.
            RentalHouseActivity.rejectReason = jsonObj.optString("idcard_fail_reason");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike most string keys here, this one defaults to "0" rather than "" when unset.
     */
    public static String getCanUpdateAgent() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("can_update_agent", "0");
    }

    public static void setCanUpdateAgent(String data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("can_update_agent", data);
        editor.apply();
    }

    public static String getLastJobId() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("lastJobId", "");
    }

    public static  void setLastJobId(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastJobId", value);
        editor.apply();
    }


    /**
     * Reads as false until true is stored.
     */
    public static void setChange(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("change", value);
        editor.apply();
    }

    public static boolean getChange() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("change", false);
    }


    /**
     * Stored with putInt and read with getInt, which returns 0 when nothing was saved.
     */
    public static void setVersionCode(int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("versionCode", value);
        editor.apply();
    }

    public static int getVersionCode() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getInt("versionCode", 0);
    }


    /**
     * Filled by saveLoginData; returns "" when unset.
     */
    public static  String getPhone() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("phone", "");

    }


    public static void setPhone(String phone) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("phone", phone);
        editor.apply();
    }

    public static void setShowHouseSource(String data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("showHouseSource", data);
        editor.apply();
    }

    /**
     * Defaults to "0" when unset, as can_update_agent does.
     */
    public static String getShowHouseSource() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("showHouseSource", "0");
    }


    public static  String getEmail() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("email", "");
    }


    public static void setEmail(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("email", value);
        editor.apply();
    }


    public static void setFirstApply(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("first_apply", value);
        editor.apply();
    }

    /**
     * Defaults to true, the reverse of most flags here, so a key that was never written reads as
     * true until a caller stores false.
     */
    public static boolean getFirstApply() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("first_apply", true);
    } 


    public static void setFirstInBlueFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("firstInBlueFlag", value);
        editor.apply();
    }

    /**
     * Also defaults to true when the key is absent.
     */
    public static  boolean getFirstInBlueFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("firstInBlueFlag", true);
    }

    /**
     * Holds the JSON array text that applyUserInfoJson writes, or "" when the last response had no
     * mobile_phones array. Callers that need the numbers must parse it as a JSONArray.
     */
    public static  String getZufangPhone() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("zufang_phone", "");
    }

    public static void setZufangPhone(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("zufang_phone", value);
        editor.apply();
    }


    /**
     * Holds the recruit_type string copied by applyUserInfoJson; it is "" when unset or when the
     * response lacked the field.
     */
    public static  String getPersonalOrIntermediary() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("personalOrIntermediary", "");
    }


    public static  void setPersonalOrIntermediary(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("personalOrIntermediary", value);
        editor.apply();
    }



    /**
     * This key can only be written from inside this class: its setter is private, and
     * applyUserInfoJson is its only caller, passing the idcard_status field.
     */
    public static  String getRentalSourceStatus() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("RentalSourceStatus", "");
    }


    private  static void setRentalSourceStatus(String str) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("RentalSourceStatus", str);
        editor.apply();
    }


    /**
     * Returns the "can_pub_num,house_out" pair built in applyUserInfoJson, for example "3,1", or
     * "" if that method has never stored it.
     */
    public static String getReleaseCount() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("release_count", "");
    }

    public static void setReleaseCount(String data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("release_count", data);
        editor.apply();
    }

    /**
     * Holds the imUserId passed to saveLoginData; "" when unset.
     */
    public static  String getTencentIMUserId() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("tencentIMUserId", "");
    }


    public static  void setTencentIMUserId(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("tencentIMUserId", value);
        editor.apply();
    }

    /**
     * Defaults to false when the key has never been written.
     */
    public static  boolean getFlag433Update() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("flag_433_update", false);
    }

    public static  void setFlag433Update(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("flag_433_update", value);
        editor.apply();
    }

    /**
     * Written by applyUserInfoJson from the user_name field, which overwrites it with "" when that
     * field is missing.
     */
    public static void setResumeUserName(String data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("resumeUserName", data);
        editor.apply();
    }

    public static String getResumeUserName() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("resumeUserName", "");
    }

    /**
     * The key is the result of CommonUtils.getStrippedUserId() followed by "refreshTime", so if
     * that call returns 42 the key is "42refreshTime". The value read therefore depends on the id
     * returned at call time, and 0 comes back when that key holds nothing.
     */
    public static long getRefreshTime() {
        String key = com.app.huibo.utils.CommonUtils.getStrippedUserId() + "refreshTime";
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getLong(key, 0);
    }

    /**
     * Builds the key exactly as getRefreshTime does. If the id from getStrippedUserId differs
     * between a write and a read, the two address different entries and the read gives 0.
     */
    public static  void setRefreshTime(long value) {
        String key = com.app.huibo.utils.CommonUtils.getStrippedUserId() + "refreshTime";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Holds photo_display from applyUserInfoJson; "" when unset or missing in the response.
     */
    public static String getUserHead() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("userHead", "");
    }

    public static void setUserHead(String data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userHead", data);
        editor.apply();
    }

    public static  void setChatNotify(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("chatNotify", value);
        editor.apply();
    }

    /**
     * Reads as true until false is stored.
     */
    public static  boolean getChatNotify() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("chatNotify", true);
    }

    public static  void setJobListHideGuide(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("jobListHideGuide", value);
        editor.apply();
    }

    public static  boolean getJobListHideGuide() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("jobListHideGuide", false);
    }

    public static  void setJobDetailScroll(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("jobDetailScroll", value);
        editor.apply();
    }

    public static  boolean getJobDetailScroll() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("jobDetailScroll", false);
    }

    public static  void setShortVideoGuideFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("shortVideoGuideFlag", value);
        editor.apply();
    }


    public static  void setResumeManageGuideFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("resumeManageGuideFlag", value);
        editor.apply();
    }


    /**
     * Holds the imUserSig passed to saveLoginData; "" when unset.
     */
    public static  String getTencentIMUserSig() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("tencentIMUserSig", "");
    }

    public static void setTencentIMUserSig(String str) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("tencentIMUserSig", str);
        editor.apply();
    }

    /**
     * City name and city code are separate keys written by separate calls, so nothing here keeps
     * them in step; each returns "" when unset.
     */
    public static String getHistoryLocationCityName() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("historyLocationCityName", "");
    }


    public static  void setHistoryLocationCityName(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("historyLocationCityName", value);
        editor.apply();
    }

    public static String getHistoryLocationCityCode() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("historyLocationCityCode", "");
    }


    public static void setHistoryLocationCityCode(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("historyLocationCityCode", value);
        editor.apply();
    }


    /**
     * Empty until setGuideRecommendData writes it; saveLoginData seeds it with "{}" when it is
     * still empty at login.
     */
    public static  String getGuideRecommendData() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("guideRecommendData", "");
    }

    public static  void setGuideRecommendData(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("guideRecommendData", value);
        editor.apply();
    }

    public static boolean getResumeSubstituteDelivery() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("ResumeSubstituteDelivery", false);
    }

    public static  void setResumeSubstituteDelivery(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("ResumeSubstituteDelivery", value);
        editor.apply();
    }

    public static  void setFirstEnterShotVideoFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("firstEnterShotVideoFlag", value);
        editor.apply();
    }

    public static  boolean getFirstEnterShotVideoFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("firstEnterShotVideoFlag", false);
    }

    //针对每个人存用户数据
    public static  void setUserScopedData(String value) {
        // Nothing is written unless a token is stored. The key is the stripped user id on its own,
        // with no suffix, so for an id of 42 the value lives under "42", next to "42refreshTime"
        // from setRefreshTime.
        if (TextUtils.isEmpty(AppPreferences.getTokens())) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(com.app.huibo.utils.CommonUtils.getStrippedUserId(), value);
        editor.apply();
    }

    public static String getUserScopedData() {
        // Returns "" without touching the file while tokens is empty. A value written earlier
        // stays stored and becomes readable again once a token is saved and getStrippedUserId
        // returns the same id.
        if (TextUtils.isEmpty(AppPreferences.getTokens())) {
            return "";
        }
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString(com.app.huibo.utils.CommonUtils.getStrippedUserId(), "");
    }


    public static void setHighSearchGuideFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("HighSearchGuideFlag", value);
        editor.apply();
    }

    public static boolean getHighSearchGuideFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("HighSearchGuideFlag", false);
    }

    public static void setResumeSwitch(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("resumeSwitch", value);
        editor.apply();
    }

    /**
     * Written by saveLoginData; defaults to false.
     */
    public static boolean getResumeSwitch() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("resumeSwitch", false);
    }


    public static void setJobDetailResumeNoFullPrompt(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("jobDetailResumeNoFullPrompt", value);
        editor.apply();
    }

    public static boolean getJobDetailResumeNoFullPrompt() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("jobDetailResumeNoFullPrompt", false);
    }

    public static void setResumePreviewFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("resumePreviewFlag", value);
        editor.apply();
    }

    public static boolean getResumePreviewFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("resumePreviewFlag", false);
    }

    /**
     * Reads as false until true is stored.
     */
    public static void setGossipFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("gossipFlag", value);
        editor.apply();
    }

    public static boolean getGossipFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("gossipFlag", false);
    }

    public static  void setRentalHouseFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("RentalHouseFlag", value);
        editor.apply();
    }

    public static  boolean getRentalHouseFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("RentalHouseFlag", false);
    }
    /**
     * Stored as a long with putLong; the getter returns 0 when nothing was saved.
     */
    public static  void setGossipRuleShowTime(long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("GossipRuleShowTime", value);
        editor.apply();
    }

    public static  long getGossipRuleShowTime() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getLong("GossipRuleShowTime", 0);
    }
    public static  void setJobListDeleteGuideTimes(int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("JobListDeleteGuideTimes", value);
        editor.apply();
    }

    /**
     * Returns 3 when nothing was saved, unlike the other int keys here, which default to 0. The
     * int key JobListDeleteGuideTimes and the long key JobListDeleteGuideTime differ only by the
     * final s, so swapping them makes getInt or getLong throw ClassCastException.
     */
    public static  int getJobListDeleteGuideTimes() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getInt("JobListDeleteGuideTimes", 3);
    }

    /**
     * Holds a long, despite its name being one letter short of the int counter above, and reads as
     * 0 when unset.
     */
    public static  void setJobListDeleteGuideTime(long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("JobListDeleteGuideTime", value);
        editor.apply();
    }

    public static  long getJobListDeleteGuideTime() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getLong("JobListDeleteGuideTime", 0);
    }

    /**
     * Defaults to 0L when nothing was saved.
     */
    public static long getChatNotice() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getLong("ChatNotice", 0L);
    }

    public static void setChatNotice(long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("ChatNotice", value);
        editor.apply();
    }

    /**
     * Returns "" when no channel name has been saved.
     */
    public static String getAppChannelName() {
        String value = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getString("appChannelName", "");
        return value;
    }

    public static  void setAppChannelName(String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("appChannelName", value);
        editor.apply();
    }

    public static  void setResumeRecordGuideFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("ResumeRecordGuideFlag", value);
        editor.apply();
    }

    public static  boolean getResumeRecordGuideFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("ResumeRecordGuideFlag", false);
    }

    public static void setCompanyDetailGuideFlag(boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("CompanyDetailGuideFlag", value);
        editor.apply();
    }

    public static boolean getCompanyDetailGuideFlag() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getBoolean("CompanyDetailGuideFlag", false);
    }

    /**
     * Stored as an int and read back with a default of 0.
     */
    public static void setAdvertisementIndex(int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("advertisementIndex", value);
        editor.apply();
    }

    public static int getAdvertisementIndex() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .getInt("advertisementIndex", 0);
    }
}
