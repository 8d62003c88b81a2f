/*
 * Static helpers shared across the app: screen navigation from either an Activity or a support
 * Fragment, device, package and network queries, video metadata reads, styled text spans, date and
 * salary formatting, and a logout that resets session state. Most helpers that need a Context read
 * it from AppContextHolder rather than taking it as an argument. launchActivityWithParams and
 * getParamMap are two ends of one handoff, both using the "param_map" extra. logout must read the
 * token through getStrippedUserId before it clears the stored tokens.
 */
package com.app.huibo.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.activity.X5WebView;
import com.app.huibo.model.AppContextHolder;
import com.app.huibo.model.StringCallback;
import com.app.huibo.widget.CenteredImageSpan;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds no state of its own; every member is static, and failures are mostly logged through
 * ExceptionLog and turned into an empty or sentinel return value instead of being thrown.
 */
public class CommonUtils {

    /**
     * Empty key and value mean no extra is attached. A requestCode of 0 would start the screen
     * without asking for a result.
     */
    public static void launchActivityForResult(Object view, Class<?> activity, int requestCode) {
        launchActivityWithExtraForResult(view, activity, "", "", requestCode);
    }

    /**
     * Passes requestCode 0, which the shared launcher treats as a plain startActivity with no
     * result expected.
     */
    public static void launchActivity(Object view, Class<?> activity) {
        launchActivityWithExtraForResult(view, activity, "", "", 0);
    }

    public static void launchActivityWithExtra(Object view, Class<?> activity, String key, String value) {
        launchActivityWithExtraForResult(view, activity, key, value, 0);
    }

    /**
     * view may be an Activity or a support Fragment; anything else, or a Fragment not yet
     * attached, yields no host Activity and nothing is launched. The extra is added only when both
     * key and value are non-empty. A non-zero requestCode is routed through the Fragment when one
     * is given, so the result comes back to that Fragment's onActivityResult instead of its
     * host's.
     */
    public static void launchActivityWithExtraForResult(Object view, Class<?> activity, String key, String value, int requestCode) {
        Activity activity2 = getActivity(view);
        if (activity2 == null) {
            return;
        }
        Intent intent = new Intent(activity2, activity);
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            intent.putExtra(key, value);
        }
        if (requestCode == 0) {
            activity2.startActivity(intent);
        } else if (view instanceof Fragment) {
            ((Fragment) view).startActivityForResult(intent, requestCode);
        } else if (view instanceof Activity) {
            activity2.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Packs the whole map into one serializable extra; the opened screen reads it back with
     * getParamMap.
     */
    public static void launchActivityWithParams(Object view, Class<?> activity, HashMap<String, String> paramMap) {
        launchActivityWithParamsForResult(view, activity, paramMap, 0);
    }

    /**
     * Same routing as launchActivityWithExtraForResult: requestCode 0 starts without a result,
     * otherwise the Fragment or Activity that was passed starts it. The map is stored under
     * "param_map", the key getParamMap reads.
     */
    public static void launchActivityWithParamsForResult(Object view, Class<?> activity, HashMap<String, String> paramMap, int requestCode) {
        Activity activity2 = getActivity(view);
        if (activity2 == null) {
            return;
        }
        Intent intent = new Intent(activity2, activity);
        intent.putExtra("param_map", paramMap);
        if (requestCode == 0) {
            activity2.startActivity(intent);
        } else if (view instanceof Fragment) {
            ((Fragment) view).startActivityForResult(intent, requestCode);
        } else if (view instanceof Activity) {
            activity2.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * showTopLayout is sent as a String extra named "show_top" next to "url"; the target screen
     * decides how to read both.
     */
    public static void openX5WebView(Activity activity, String url, String showTopLayout) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, X5WebView.class);
        intent.putExtra("url", url);
        intent.putExtra("show_top", showTopLayout);
        activity.startActivity(intent);
    }

    /**
     * Resolves the host Activity for the launch helpers. A Fragment returns its current Activity,
     * which is null while detached; null or any other type also returns null.
     */
    public static Activity getActivity(Object view) {
        if (view == null) {
            return null;
        }
        if (view instanceof Activity) {
            return (Activity) view;
        } else if (view instanceof Fragment) {
            return ((Fragment) view).getActivity();
        }
        return null;
    }

    /**
     * Unlike the launch helpers, passing 0 here still calls startActivityForResult, and objects
     * that are neither an Activity nor a Fragment are ignored without any error.
     */
    public static void startIntentForResult(Object fragmentOrActivity, Intent intent, int requestCode) {
        if (fragmentOrActivity instanceof Activity) {
            ((Activity) fragmentOrActivity).startActivityForResult(intent, requestCode);
        } else if (fragmentOrActivity instanceof Fragment) {
            ((Fragment) fragmentOrActivity).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Returns "" instead of null when storage is not mounted or the state query throws, so callers
     * can concatenate paths without a null check.
     */
    public static String getExternalStoragePath() {
        String sdDir = null;
        try {
            boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (sdCardExist) {
                //获取根目录
                sdDir = Environment.getExternalStorageDirectory().getPath();
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
            return "";
        }
        return sdDir == null ? "" : sdDir;
    }

    /**
     * Concatenates the ANDROID_ID setting string with Build.SERIAL; the result is whatever those
     * two calls return, joined with no separator.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        Context context = AppContextHolder.getContext();
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
    }

    /**
     * Returns "" when the package lookup throws.
     */
    public static String getAppVersionName() {
        String versionName = "";
        Context context = AppContextHolder.getContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return versionName;
    }

    /**
     * -1 marks a failed lookup, since a real versionCode is positive.
     */
    public static int getAppVersionCode() {
        int code = -1;
        try {
            Context context = AppContextHolder.getContext();
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return code;
    }

    /**
     * Treats the device as online if any network reported by getAllNetworkInfo is in the CONNECTED
     * state, not only the active one.
     */
    public static boolean isNetworkConnected() {
        Context context = AppContextHolder.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo[] info = connectivityManager
                    .getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo anInfo : info) {
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the active network: returns true when it exists and is of TYPE_WIFI, false
     * when there is none or it is mobile data.
     */
    public static boolean isWifiConnected() {
        Context context = AppContextHolder.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            return false;
        }
    }

    /**
     * 解析视频的角度值，失败时返回"-11"
     *
     * @param path 要解析的视频文件
     */
    public static String getVideoRotation(String path) {
        // "-11" is the sentinel for any failure; it is not a valid rotation value, which is
        // normally 0, 90, 180 or 270.
        MediaMetadataRetriever retriever;
        String rotation = "-11";
        try {
            retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                Log.i("getVideoRotation", "rotation:" + rotation);
            } finally {
                retriever.release();
            }
            // extractMetadata can return null when the file has no rotation key, so a missing
            // value also becomes "-11".
            if (TextUtils.isEmpty(rotation)) {
                rotation = "-11";
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
            rotation = "-11";
        }
        return rotation;
    }

    /**
     * Returns the duration in milliseconds as stored in the file's metadata, or 0 when the file is
     * missing or the read fails.
     */
    public static long getVideoDuration(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return 0;
            }
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            String durationString;
            try {
                mediaMetadataRetriever.setDataSource(path);
                durationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                mediaMetadataRetriever.release();
            }
            // A null or non-numeric duration string makes Long.valueOf throw, which the catch
            // below turns into 0.
            return Long.valueOf(durationString);
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
            return 0;
        }
    }

    /**
     * Reads the map written by launchActivityWithParams. Returns null when activity is null or the
     * screen was started without a "param_map" extra; the cast is unchecked.
     */
    public static HashMap<String, String> getParamMap(Activity activity) {
        if (activity == null) {
            return null;
        }
        Intent intent = activity.getIntent();
        return (HashMap<String, String>) intent.getSerializableExtra("param_map");
    }

    /**
     * getPackageInfo throws when the package is absent, so the catch is the normal "not installed"
     * path and is logged like any other failure.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            Context context = AppContextHolder.getContext();
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
            return true;
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Matching is case-sensitive, so only all-lower or all-upper extensions pass: "a.JPG" is true
     * but "a.Jpg" is false.
     */
    public static boolean isImageFile(String filePathName) {
        return !TextUtils.isEmpty(filePathName) && (filePathName.endsWith(".png") ||
                filePathName.endsWith(".PNG") || filePathName.endsWith(".jpg") || filePathName.endsWith(".JPG") ||
                filePathName.endsWith(".jpeg") || filePathName.endsWith(".JPEG"));
    }

    /**
     * 去掉tokens最后5个字符
     */
    public static String getStrippedUserId() {
        String tokens = AppPreferences.getTokens();
        if (!TextUtils.isEmpty(tokens) && tokens.length() > 5) {
            return tokens.substring(0, tokens.length() - 5);
        }
        return "";
    }

    public static String getFirstFourChars(String text) {
        return truncate(text, 4);
    }

    public static String getFirstSevenChars(String text) {
        return truncate(text, 7);
    }

    /**
     * Returns at most index characters and "" for null or empty text. Example:
     * truncate("HelloWorld", 4) gives "Hell", and truncate("Hi", 4) gives "Hi" unchanged.
     */
    private static String truncate(String text, int index) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (text.length() > index) {
            return text.substring(0, index);
        }
        return text.substring(0, text.length());
    }

    /**
     * Collapses a null map, a missing key and an empty value all to "", so callers never see null.
     */
    public static String getMapValue(HashMap<String, String> map, String mKey) {
        if (map == null || TextUtils.isEmpty(map.get(mKey))) {
            return "";
        }
        return map.get(mKey);
    }

    /**
     * The single space is a placeholder that the image span replaces. The bounds shift the
     * drawable right by paddingLeft while keeping its intrinsic width: with width 30 and padding
     * 6, left is 6 and right is 36.
     */
    public static SpannableString createDrawableSpan(Activity activity, int drawableResId, int paddingLeft) {
        SpannableString drawableSpan = new SpannableString(" ");
        Drawable drawable = activity.getResources().getDrawable(drawableResId);
        drawable.setBounds(paddingLeft, 0,
                drawable.getIntrinsicWidth() + paddingLeft,
                drawable.getIntrinsicHeight());
        CenteredImageSpan imageSpan = new CenteredImageSpan(drawable);
        drawableSpan.setSpan(imageSpan, 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return drawableSpan;
    }

    /**
     * Each optString returns "" for a missing key, so every filter field is present. Paging is
     * always reset to page 1 with 15 items, and updateflag is always blank. A null object gives an
     * empty map.
     */
    public static HashMap<String, String> parseSearchParams(JSONObject parseObject) {
        HashMap<String, String> params = new HashMap<>();
        if (parseObject != null) {
            try {
                params.clear();
                params.put("keyword", parseObject.optString("keyword"));
                params.put("is_recommend", parseObject.optString("is_recommend"));
                params.put("area", parseObject.optString("area"));
                params.put("salary_min", parseObject.optString("salary_min"));
                params.put("salary_max", parseObject.optString("salary_max"));
                params.put("is_no_salary_show", parseObject.optString("is_no_salary_show"));
                params.put("com_rewards", parseObject.optString("com_rewards"));
                params.put("calling_ids", parseObject.optString("calling_ids"));
                params.put("com_size", parseObject.optString("com_size"));
                params.put("property", parseObject.optString("property"));
                params.put("workyear", parseObject.optString("workyear"));
                params.put("issuetime", parseObject.optString("issuetime"));
                params.put("re_apply_type", parseObject.optString("re_apply_type"));
                params.put("page_pageno", "1");
                params.put("page_pagesize", "15");
                params.put("last_update_time", parseObject.optString("last_update_time"));
                params.put("sorttype", parseObject.optString("sorttype"));
                params.put("searchtype", parseObject.optString("searchtype"));
                params.put("updateflag", "");
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
        return params;
    }

    /**
     * Counts any object whose text is longer than two characters as valid, so an empty object "{}"
     * fails. dataObject must not be null.
     */
    public static boolean isJsonValid(JSONObject dataObject) {
        return !TextUtils.isEmpty(dataObject.toString()) && dataObject.toString().length() > 2;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: density 2.75 and 10dp give 27.5 +
     * 0.5 = 28.
     */
    public static int dpToPx(float dpValue) {
        Context context = AppContextHolder.getContext();
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Uses scaledDensity, which includes the user's font-size setting, with the same rounding as
     * dpToPx.
     */
    public static int spToPx(float spValue) {
        Context context = AppContextHolder.getContext();
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * Fills the metrics from the Activity's default display; activity must not be null.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        return metrics;
    }

    public static int getResourceImageWidth(Activity activity, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeResource read only the dimensions into options, without
        // allocating a bitmap.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeResource(activity.getResources(), resId, options);
        return options.outWidth;
    }

    /**
     * Marks the last character with a TagSpan and colours everything from tagTextLength to the
     * end. If tagTextLength is out of range, setSpan throws and the method returns null; it also
     * returns null for empty text. Example: "Name*" with tagTextLength 4 colours only "*".
     */
    public static SpannableString createColoredText(String originalText, int color, int tagTextLength) {
        try {
            if (!TextUtils.isEmpty(originalText)) {
                SpannableString spannableString = new SpannableString(originalText);
                spannableString.setSpan(new TagSpan("2"), originalText.length() - 1, originalText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 设置tag标签
                spannableString.setSpan(new ForegroundColorSpan(color), tagTextLength, originalText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 设置颜色
                return spannableString;
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return null;
    }

    /**
     * Adds a TagSpan to the hint's last character. A missing hint makes toString throw, which
     * leaves the field unchanged.
     */
    public static void decorateHint(EditText editText) {
        try {
            String text = editText.getHint().toString();
            if (!TextUtils.isEmpty(text)) {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new TagSpan("2"), text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                editText.setHint(spannableString);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * Same as decorateHint, applied to the view's current text instead of its hint.
     */
    public static void decorateText(TextView fullNameView) {
        try {
            String text = fullNameView.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new TagSpan("2"), text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                fullNameView.setText(spannableString);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * Uses the default locale; an invalid pattern throws IllegalArgumentException to the caller,
     * because no catch is present.
     */
    public static String formatDate(String pattern, long date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(date));
    }

    /**
     * Returns 0 for an empty date and for any text the pattern cannot parse.
     */
    public static long parseDateToMillis(String pattern, String date) {
        long millis = 0;
        try {
            if (TextUtils.isEmpty(date)) {
                return 0;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            return format.parse(date).getTime();
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return millis;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1. Single-digit months are zero-padded, so a MONTH
     * value of 2 produces "year-03".
     */
    public static String getCurrentYearMonth() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        if (month < 10) {
            return year + "-0" + month;
        }
        return year + "-" + month;
    }

    public static boolean isValidEmail(String string) {
        String expression = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        CharSequence inputStr = string;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
     * call.
     */
    public static void dialPhone(Activity activity, String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber) && activity != null) {
            Uri uri = Uri.parse("tel:" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            activity.startActivity(intent);
        }
    }

    /**
     * Lets the system choose an app for the URL through ACTION_VIEW; nothing happens when the URL
     * is empty or the activity is null.
     */
    public static void openUrlInBrowser(String url, Activity activity) {
        if (!TextUtils.isEmpty(url) && activity != null) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);
            activity.startActivity(intent);
        }
    }

    /**
     * Empty patterns and patterns SimpleDateFormat rejects both give "".
     */
    public static String formatCurrentDate(String pattern) {
        if (TextUtils.isEmpty(pattern))
            return "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            return sdf.format(new Date());
        } catch (Exception ex) {
            ExceptionLog.logMessage(ex.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Both bounds give "3000-5000元/月"; only one gives that value with the unit; both empty keep
     * the default "面议".
     */
    public static String formatSalaryRange(String minSalary, String maxSalary) {
        String salaryTxt = "面议";
        if (!TextUtils.isEmpty(minSalary) && !TextUtils.isEmpty(maxSalary)) {
            salaryTxt = minSalary + "-" + maxSalary + "元/月";
        } else if (!TextUtils.isEmpty(minSalary) && TextUtils.isEmpty(maxSalary)) {
            salaryTxt = minSalary + "元/月";
        } else if (TextUtils.isEmpty(minSalary) && !TextUtils.isEmpty(maxSalary)) {
            salaryTxt = maxSalary + "元/月";
        }
        return salaryTxt;
    }

    /**
     * Expects the tag to be a String; any other tag type makes the cast throw ClassCastException.
     * A null view, a null tag or an empty tag all return "".
     */
    public static String getViewTag(View view) {
        if (view == null || view.getTag() == null || TextUtils.isEmpty((String) view.getTag())) {
            return "";
        } else {
            return (String) view.getTag();
        }
    }

    /**
     * From API 24 the flags overload is used, and FROM_HTML_MODE_LEGACY keeps the same output as
     * the single-argument form used on older versions.
     */
    public static CharSequence parseHtml(String sourceString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(sourceString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(sourceString);
        }
    }

    /**
     * 登出IM并清除本地登录信息
     */
    public static void logout() {
        // The IM logout and the server logout are both asynchronous and their results are ignored;
        // local state is cleared right away without waiting for either.
        try {
            TIMManager.getInstance().logout(new TIMCallBack() {
                //接口返回了错误
                @Override
                public void onError(int code, String desc) {
                }

                //logout成功
                @Override
                public void onSuccess() {
                }
            });
            // Must run before the tokens are cleared below, because getStrippedUserId derives the
            // push alias from the stored tokens.
            PushHelper.unsetAlias(AppContextHolder.getContext(), CommonUtils.getStrippedUserId());
            // The callback is required by the request method but does nothing, so the server
            // outcome has no effect here.
            ApiClient.request(null, "logout", null, new StringCallback() {
                @Override
                public void onResult(String result) {
                    // do nothing
                }
            });
            AppPreferences.setTokens("");
            ChatConversationManager.getInstance().setLoggedIn(false);
            AppPreferences.setEmail("");
            AppPreferences.setPhone("");
            AppPreferences.setTencentIMUserId("");
            AppPreferences.setTencentIMUserSig("");
            AppPreferences.setTokens("");
            AppPreferences.setZufangPhone("");
            AppPreferences.setPersonalOrIntermediary("");
            AppPreferences.setReleaseCount("");
            AppPreferences.setResumeFlag(false);
            // Resets the in-memory session fields in AppConfig so the rest of the app sees a
            // logged-out user without re-reading preferences.
            AppConfig.userId = "";
            AppConfig.userKey = "";
            AppConfig.sourceType = 0;
            AppConfig.roleType = 0;
            AppConfig.resumeStatus = 0;
            AppConfig.viewMode = 0;
            AppConfig.debugEnabled = false;
            MainActivity.createResumeNoticeShown = true;
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }

    }
}
