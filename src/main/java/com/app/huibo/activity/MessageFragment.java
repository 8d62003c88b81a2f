/*
 * Builds the message tab from two sources: assistant summaries fetched from the
 * interaction_msg_list API and kept in user-scoped preferences plus one file per type, and IM
 * one-to-one conversations from ChatConversationManager. loadData checks the token, reads the
 * cached summaries and calls fetchMessages, which saves new logs through updateSummary,
 * saveSummaryList and addSummary and then always calls loadConversations; that result returns
 * through onConversationsLoaded. mergeAndShow alone rebuilds allMessages from localMessages and
 * imMessages and hands it to the adapter. cachedSummaries is shared working state: read from
 * preferences, merged in memory, persisted, and set to null once mergeAndShow consumes it.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.MessageListAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.ChatConversationManager;
import com.app.huibo.utils.ChatNotifier;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.SListView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment registers itself as the conversation listener in loadConversations and as the
 * new-message listener in onResume, so IM results and incoming messages arrive through
 * onConversationsLoaded and onNewMessage.
 */
public class MessageFragment extends BaseFragment implements ChatConversationManager.ConversationListener,
        ChatNotifier.MessageCallback {

    private View rootView;
    private RelativeLayout openChatNotifyLayout;
    private LinearLayout noLoginLayout;
    private LinearLayout otherNoticeLayout;
    private View whoLookUnreadView, interviewUnreadView;
    private SListView listView;
    private MessageListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private List<JSONObject> allMessages = new ArrayList<>();   // 所有消息的集合
    private List<JSONObject> imMessages = new ArrayList<>();    // 腾讯会话的集合
    private List<JSONObject> localMessages = new ArrayList<>(); // 本地消息的集合
    private JSONArray cachedSummaries = null;                   // 本地消息的summary集合
    private boolean flag = false;

    /**
     * Request codes checked in onActivityResult: a result for requestChat marks one chat as read,
     * and a result for requestRefresh rebuilds the list from the cache without a network call.
     */
    public final int requestChat = 0x103;
    public final int requestRefresh = 0x104;

    /**
     * When false, the next onResume skips loadData once. onActivityResult clears it because
     * Android delivers the result before onResume, and onResume sets it back to true.
     */
    private boolean shouldRefresh = true;

    public MessageFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated and wired once and then reused each time the fragment's view
        // is recreated, so the list and the loaded data survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message, null);
            initViews();
        }
        // A reused view may still be attached to its previous container. It is detached first
        // because a View that has a parent cannot be added to another one.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        initTitleBar(rootView);
        initLoadingFailViews(rootView);
        initLoadingViews(rootView);

        initList();

        noLoginLayout = (LinearLayout) findChildView(rootView, R.id.ll_noLogin);
        otherNoticeLayout = (LinearLayout) findChildView(rootView, R.id.ll_otherNotice);
        openChatNotifyLayout = (RelativeLayout) findChildView(rootView, R.id.rl_openChatNotify);

        whoLookUnreadView = findChildView(rootView, R.id.view_whoLookUnRead);
        interviewUnreadView = findChildView(rootView, R.id.view_interviewUnRead);
        // Unread dots start hidden and are shown only when fetchMessages reports a count above
        // zero.
        whoLookUnreadView.setVisibility(View.GONE);
        interviewUnreadView.setVisibility(View.GONE);
        findChildViewWithClick(rootView, R.id.btn_register, true);
        findChildViewWithClick(rootView, R.id.btn_login, true);
        findChildViewWithClick(rootView, R.id.tv_openChatNotify, true);
        findChildViewWithClick(rootView, R.id.tv_deliverRecord, true);
        findChildViewWithClick(rootView, R.id.tv_interview, true);
        findChildViewWithClick(rootView, R.id.tv_whoLook, true);
    }

    public void loadData() {
        setTitle("消息");
        setRightVisible(false);
        setBackVisible(false);

        // 判断登录状态
        String token = AppPreferences.getTokens();
        // Without a token, state 2 goes through the overridden showLoadingState, which sees no
        // login and shows the login/register panel while hiding the list.
        if (TextUtils.isEmpty(token)) {
            showLoadingState(2);
            return;
        }

        // The loading state appears only when nothing is on screen, so a pull-to-refresh keeps the
        // current list visible.
        if (allMessages == null || allMessages.size() == 0) {
            showLoadingState(1);
        }
        boolean open = AppPreferences.getChatNotify();
        // The enable-notifications bar is hidden once chat notifications are on. The cache read
        // that follows lets mergeAndShow still show the stored summaries when the server reports
        // no new messages.
        openChatNotifyLayout.setVisibility(open ? View.GONE : View.VISIBLE);

        // 读取本地缓存
        loadCachedSummaryArray();

        // 请求最新数据
        fetchMessages();
    }

    private void initList() {
        listView = (SListView) findChildView(rootView, R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) findChildView(rootView, R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(swipeRefreshLayout);
        adapter = new MessageListAdapter(getActivity(), this);
        listView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is switched on here and switched off in the finally block of
                // fetchMessages, so it stops whether the request succeeds or fails.
                swipeRefreshLayout.setRefreshing(true);
                loadData();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                CommonUtils.launchActivity(getActivity(), LoginActivity.class);
                break;
            case R.id.btn_register:
                CommonUtils.launchActivity(getActivity(), RegisterActivity.class);
                break;
            case R.id.tv_openChatNotify:
                // Saving the preference keeps the bar hidden on later loads, because loadData and
                // showLoadingState both read it.
                AppPreferences.setChatNotify(true);
                openChatNotifyLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_deliverRecord:
                MiStatInterface.recordCountEvent("汇博发现投递记录事件", "huibo_click_deliver_record");
                CommonUtils.launchActivity(getActivity(), ResumeDeliveryRecordActivity.class);
                break;
            case R.id.tv_interview:
                // Opening a section clears its unread dot locally without waiting for the server.
                interviewUnreadView.setVisibility(View.GONE);
                CommonUtils.launchActivity(getActivity(), InterviewNoteActivity.class);
                break;
            case R.id.tv_whoLook:
                MiStatInterface.recordCountEvent("汇博发现谁看过我事件", "huibo_click_who_look");
                whoLookUnreadView.setVisibility(View.GONE);
                CommonUtils.launchActivity(getActivity(), WhoLookMyResumeActivity.class);
                break;
        }
        super.onClick(view);
    }

    /**
     * Both branches clear shouldRefresh so the onResume that follows does not refetch everything.
     * Each branch does a narrower update instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == requestChat) {
            if (data != null) {
                // Reads the other user's IM id from the im_targetUserId extra. With no data or no
                // id, shouldRefresh stays true and onResume does a full reload.
                String userId = data.getStringExtra("im_targetUserId");
                if (!TextUtils.isEmpty(userId)) {
                    shouldRefresh = false;
                    markConversationRead(userId);   // 将会话设置为已读
                }
            }
        } else if (requestCode == requestRefresh) {
            shouldRefresh = false;
            // Reloads whatever summaries are now stored in preferences and rebuilds the local part
            // of the list, with no network request.
            loadCachedSummaryArray();
            mergeAndShow(false);
        }
    }

    /**
     * 请求所有的summary数据
     */
    public void fetchMessages() {
        // Sends the request with no parameters. All handling, including failures, happens in the
        // callback.
        ApiClient.request(getActivity(), "interaction_msg_list", null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // getBoolean throws when success is missing, and a missing data object makes
                    // the next line throw. Both cases land in the catch, and the finally block
                    // still runs.
                    if (json.getBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");
                        String countStr = data.optString("msg_count");
                        // Logs are saved only when msg_count is present and is not "0". Otherwise
                        // the cache read in loadData is shown unchanged.
                        if (!TextUtils.isEmpty(countStr) && !countStr.equals("0")) {
                            updateSummary(data);
                        }

                        // 面试通知
                        int interviewUnRead = data.optInt("invite_unread");
                        // The two dots follow the server counts on every successful response, so a
                        // count of 0 hides a dot that was shown earlier.
                        interviewUnreadView.setVisibility(interviewUnRead > 0 ? View.VISIBLE : View.GONE);
                        // 谁看过我
                        int visitCount = data.optInt("visit_count");
                        whoLookUnreadView.setVisibility(visitCount > 0 ? View.VISIBLE : View.GONE);

                    } else if (allMessages != null && allMessages.size() > 0) {
                        // A failure message is toasted only when a list is already shown. On a
                        // first load, the empty or list state set by mergeAndShow is all the user
                        // sees.
                        ToastUtils.showToast(json.getString("msg"));
                    }
                } catch (Exception e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs after success, failure or a parse error, so the refresh spinner always
                    // stops and IM conversations are always loaded and merged.
                    swipeRefreshLayout.setRefreshing(false);
                    loadConversations(false);
                }
            }
        });
    }

    // 加载所有会话
    private void loadConversations(boolean customOnly) {
        // An empty login user means the IM SDK is not logged in. In that case login is started and
        // the list is merged at once with whatever imMessages holds. Otherwise the fragment
        // registers itself and waits for onConversationsLoaded, which calls mergeAndShow with the
        // same customOnly flag.
        String id = TIMManager.getInstance().getLoginUser();
        if (TextUtils.isEmpty(id)) {
            ChatConversationManager.getInstance().login(true);
            mergeAndShow(customOnly);
        } else {
            ChatConversationManager.getInstance().setListener(this);
            ChatConversationManager.getInstance().loadConversations(customOnly);
        }
    }

    /**
     * 存储请求到的消息数据
     */
    private void updateSummary(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            // Reloads the persisted summaries first, so addSummary merges new counts into the
            // stored ones rather than into a null array left by mergeAndShow. Types 1 to 4 are
            // tied to the four server lists and serve as keys for both the summary type and the
            // per-type file.
            loadCachedSummaryArray();
            saveSummaryList(1, json.optJSONArray("person_msg_list"));
            saveSummaryList(2, json.optJSONArray("part_msg_list"));
            saveSummaryList(3, json.optJSONArray("sys_msg_list"));
            saveSummaryList(4, json.optJSONArray("customer_msg_list"));
            // 存储新的summary集合
            String str = cachedSummaries == null ? "" : cachedSummaries.toString();
            // The whole merged array replaces the stored value, and a null array is stored as an
            // empty string.
            AppPreferences.setUserScopedData(str);
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * 读取本地数据转换为json，然后加载最新的json，显示adapter
     */
    private void mergeAndShow(boolean customOnly) {
        try {
            // With customOnly the local part is not rebuilt. localMessages from the previous merge
            // is reused, and only the IM part changes.
            if (!customOnly) {
                localMessages.clear();
                // The global unread count is rebuilt from the assistant summaries only; for
                // example, cached counts of 3 and 2 give 5. With no cached summaries it stays 0
                // and localMessages stays empty.
                AppConfig.unreadMessageCount = 0;
                if (cachedSummaries != null && cachedSummaries.length() > 0) {
                    for (int i = 0; i < cachedSummaries.length(); i++) {
                        JSONObject json = cachedSummaries.optJSONObject(i);
                        int cnt = json.optInt("unReadCount");
                        AppConfig.unreadMessageCount += cnt;
                        localMessages.add(json);
                    }
                    // Nulling the array marks it as consumed. The next full merge sees summaries
                    // again only after loadCachedSummaryArray or addSummary refills it.
                    cachedSummaries = null;
                }
            }
            // allMessages is cleared and refilled in place, with assistant summaries first and IM
            // conversations after them, so summaries always sit above chats.
            allMessages.clear();
            if (localMessages != null && localMessages.size() > 0) {
                allMessages.addAll(localMessages);
            }
            if (imMessages != null && imMessages.size() > 0) {
                allMessages.addAll(imMessages);
            }

            // 显示列表
            if (allMessages != null && allMessages.size() > 0) {
                // State 2 shows the list, and state 3 shows the empty-list message.
                showLoadingState(2);
            } else {
                showLoadingState(3, "还没有消息，快去和招聘人私聊吧");
            }

            adapter.setItems(allMessages);
            // After every merge, MainActivity is asked through its static instance to refresh
            // badge 1.
            MainActivity.instance.refreshBadge(1);
        } catch (Exception e) {
            // If anything above throws, the loading state is still chosen from what allMessages
            // holds at that point.
            if (allMessages != null && allMessages.size() > 0) {
                showLoadingState(2);
            } else {
                showLoadingState(3, "还没有消息，快去和招聘人私聊吧");
            }
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void onNewMessage(TIMMessage message, boolean customOnly) {
        // Messages flagged customOnly are ignored, and only one-to-one (C2C) messages trigger a
        // reload. That reload refreshes just the IM part.
        if (customOnly) {
            return;
        }
        // 私聊消息
        if (!message.getConversation().getType().equals(TIMConversationType.C2C)) {
            return;
        }
        loadConversations(true);
    }

    /**
     * 查看助手的缓存
     */
    private void loadCachedSummaryArray() {
        try {
            String json = AppPreferences.getUserScopedData();
            // An empty or unparsable stored value leaves cachedSummaries unchanged rather than
            // resetting it.
            if (!TextUtils.isEmpty(json)) {
                cachedSummaries = new JSONArray(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将与某人的会话设置为已读
     */
    public void markConversationRead(String userId) {
        // Marks the C2C conversation with this user as read through the SDK extension. On success
        // only the IM part of the list is reloaded. An error is ignored, which leaves the old
        // unread state on screen.
        TIMConversation c = TIMManager.getInstance().getConversation(TIMConversationType.C2C, userId);
        TIMConversationExt ext = new TIMConversationExt(c);
        ext.setReadMessage(null, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onSuccess() {
                loadConversations(true);
            }
        });
    }

    /**
     * 移除某个消息列表
     *
     * @param type   消息类型
     * @param userId 对方的im用户id
     */
    public void removeSummary(int type, String userId) {
        // 私聊会话
        if (type == 0 && !TextUtils.isEmpty(userId)) {
            // Type 0 means an IM chat. The SDK conversation is deleted, every imMessages entry
            // whose im_targetUserId matches is removed, and then only the IM part is merged again.
            // A type 0 call with an empty userId falls through to the assistant branch.
            TIMManagerExt.getInstance().deleteConversation(TIMConversationType.C2C, userId);

            if (imMessages != null && imMessages.size() > 0) {
                // An Iterator is used so entries can be removed during the loop without a
                // ConcurrentModificationException.
                Iterator<JSONObject> iterator = imMessages.iterator();
                while (iterator.hasNext()) {
                    JSONObject json = iterator.next();
                    String targetUserId = json.optString("im_targetUserId");
                    if (targetUserId.equals(userId)) {
                        iterator.remove();
                    }
                }
            }
            // 合并所有summary
            mergeAndShow(true);
            return;
        }
        // 助手消息
        loadCachedSummaryArray();
        // For assistant types, the stored array is rebuilt without any summary of that type, and
        // the type's log file is emptied for each match. An empty result is stored as an empty
        // string. cachedSummaries is then set to the new array so the full merge that follows uses
        // it.
        if (cachedSummaries != null && cachedSummaries.length() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < cachedSummaries.length(); i++) {
                JSONObject json = cachedSummaries.optJSONObject(i);
                if (json.optInt("type") != type) {
                    jsonArray.put(json);
                } else {
                    String path = AppPaths.getAssistantFilePath(type);
                    FileUtils.writeFile(path, "");
                }
            }
            if (jsonArray.length() > 0) {
                AppPreferences.setUserScopedData(jsonArray.toString());
            } else {
                AppPreferences.setUserScopedData("");
            }
            cachedSummaries = jsonArray;
        }
        // 合并所有summary
        mergeAndShow(false);
    }


    /**
     * 获取接收到的助手对话并写入本地summary
     */
    private void saveSummaryList(int type, JSONArray logs) {
        // Merges one type's new logs into its stored log file, new logs first, and turns the entry
        // at index 0 into that type's summary. Null or empty logs, or an empty file path, write
        // nothing. Example: three new logs give a summary with unReadCount 3 and the content of
        // logs[0], or its title when that content is empty.
        try {
            String filePath = AppPaths.getAssistantFilePath(type);
            if (logs != null && logs.length() > 0 && !TextUtils.isEmpty(filePath)) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < logs.length(); i++) {
                    JSONObject log = logs.optJSONObject(i);
                    jsonArray.put(log);
                    if (i == 0) {
                        // 将最新的消息作为summary
                        JSONObject item = new JSONObject();
                        String msg = log.optString("content");
                        item.put("title", "");
                        item.put("type", type);
                        item.put("content", TextUtils.isEmpty(msg) ? log.optString("title") : msg);
                        item.put("date", log.optString("date"));
                        item.put("unReadCount", logs.length());
                        // 添加到summary集合
                        addSummary(item);
                    }
                }
                // 写入本地
                String cache = FileUtils.readFile(filePath);
                // Older entries from the file are appended after the new logs. Nothing is trimmed,
                // so the file grows with each batch.
                if (!TextUtils.isEmpty(cache)) {
                    JSONArray cacheJson = new JSONArray(cache);
                    for (int i = 0; i < cacheJson.length(); i++) {
                        jsonArray.put(cacheJson.optJSONObject(i));
                    }
                }
                FileUtils.writeFile(filePath, jsonArray.toString());
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * 添加消息的summary
     */
    private void addSummary(JSONObject item) {
        // Replaces the cached summary of the same type, compared as strings, and adds the old
        // unread count to the new one while keeping the old entry's position. A type not seen
        // before is appended. Example: a cached unReadCount of 2 plus a new summary with 3 stores
        // 5. With no cache, a one-item array is created.
        try {
            if (cachedSummaries != null) {
                JSONArray jsonArray = new JSONArray();
                boolean hasSameType = false;
                for (int i = 0; i < cachedSummaries.length(); i++) {
                    JSONObject summary = cachedSummaries.optJSONObject(i);
                    String newType = item.optString("type");
                    String oldType = summary.optString("type");
                    if (newType.equals(oldType)) {
                        hasSameType = true;
                        int oldCount = summary.optInt("unReadCount");
                        item.put("unReadCount", item.optInt("unReadCount") + oldCount);
                        jsonArray.put(item);
                    } else {
                        jsonArray.put(summary);
                    }
                }
                if (!hasSameType) {
                    jsonArray.put(item);
                }
                cachedSummaries = jsonArray;
            } else {
                cachedSummaries = new JSONArray();
                cachedSummaries.put(item);
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        // A retry from the failure view repeats the full load.
        loadData();
    }

    @Override
    public void showLoadingState(int state, String errMsg) {
        super.showLoadingState(state, errMsg);
        // Login is checked again on every call, so whatever state is passed, a logged-out user
        // gets the login panel and no list. The list shows only in state 2 while logged in. The
        // notification bar additionally requires chat notifications to be off. The other-notice
        // row depends only on login.
        String token = AppPreferences.getTokens();
        boolean login = !TextUtils.isEmpty(token);
        noLoginLayout.setVisibility(login ? View.GONE : View.VISIBLE);
        boolean showList = state == 2 && login;
        swipeRefreshLayout.setVisibility(showList ? View.VISIBLE : View.GONE);
        boolean shouldHideNotice = AppPreferences.getChatNotify() || state != 2 || !login;
        openChatNotifyLayout.setVisibility(shouldHideNotice ? View.GONE : View.VISIBLE);
        otherNoticeLayout.setVisibility(login ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConversationsLoaded(List<JSONObject> list, boolean customOnly) {
        // A null or empty list leaves the previous imMessages in place rather than clearing it,
        // and the merge runs either way.
        if (list != null && list.size() > 0) {
            imMessages.clear();
            imMessages.addAll(list);
        }
        mergeAndShow(customOnly);
    }

    @Override
    public void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(getActivity(), "消息页面");
        if (shouldRefresh) {
            loadData();
        }
        // Reset after the check so that only one resume is skipped. The fragment then registers
        // again for incoming-message callbacks.
        shouldRefresh = true;
        // 接收消息通知
        ChatNotifier.getInstance().setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd(getActivity(), "消息页面");
    }

}
