package com.app.huibo.utils;

import com.app.huibo.R;
import com.app.huibo.model.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings and the state that screens share while the process lives.
 */
public class AppConfig {

    public static final String wxAppId = "wx0000000000000000";

    /**
     * Base of the WeChat sign-in API, served by the app's server, which keeps the app secret and
     * adds it when it exchanges a login code for a token.
     */
    public static final String wxApiBase = serverAddress() + "wx/";

    /**
     * Request code of the calendar insert started by CalendarEventHelper.
     */
    public static final int CALENDAR_REQUEST_CODE = 2312;

    /**
     * can_refresh of the resume from the server: "0" refreshed today, "1" or "" may refresh.
     */
    public static String canRefresh = "";
    public static String stateStatus = "";

    /**
     * Set after the job intention changed; the home and campus pages reload their job lists once.
     */
    public static boolean needReload = false;
    public static boolean needRefresh = false;

    public static boolean isLogin = false;
    public static boolean networkConnected = true;

    public static Map<String, String> readMarks = new HashMap<>();
    public static Map<String, String> likedGossipMap = new HashMap<>();
    public static Map<String, String> commentedGossips = new HashMap<>();
    public static Map<String, String> commentCounts = new HashMap<>();
    public static Map<String, String> cacheMapD = new HashMap<>();

    /**
     * Unread chats, unread notices, unread gossip replies and new gossip posts: the tab badges.
     */
    public static int unreadCount = 0;
    public static int unreadMessageCount = 0;
    public static int unwatchGossipCount = 0;
    public static int newGossipCount = 0;
    public static int rentRefreshFlag = 0;

    public static String userId = "";
    public static String userKey = "";
    public static int sourceType = 0;
    public static int roleType = 0;
    public static int resumeStatus = 0;
    public static int viewMode = 0;
    public static boolean debugEnabled = false;

    private static String serverAddress() {
        return AppContextHolder.getContext().getString(R.string.server_address);
    }

    /**
     * Server API address with the current token; the caller appends the action and its "&k=v" pairs.
     */
    public static String buildAppUrl() {
        return serverAddress() + "api?token=" + AppPreferences.getTokens() + "&action=";
    }

    /**
     * Mobile web site address with the current token; the caller appends the page.
     */
    public static String buildMobileUrl() {
        return serverAddress() + "m?token=" + AppPreferences.getTokens() + "&page=";
    }
}
