package com.app.huibo.utils;

import android.text.TextUtils;

import com.app.huibo.ApiClient;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.model.StringCallback;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 腾讯 IM 会话管理
 */
public class ChatConversationManager {
    private static ChatConversationManager instance = new ChatConversationManager();
    private boolean loggedIn = false;
    private List<JSONObject> conversationItems = new ArrayList();
    private ConversationListener listener;

    private ChatConversationManager() {
    }

    public static ChatConversationManager getInstance() {
        if (instance == null) {
            instance = new ChatConversationManager();
        }

        return instance;
    }

    public int getUnreadCount() {
        List<TIMConversation> sourceList = TIMManagerExt.getInstance().getConversationList();
        int total = 0;
        if (sourceList != null && sourceList.size() > 0) {
            Iterator iterator = sourceList.iterator();

            while (iterator.hasNext()) {
                TIMConversation conversation = (TIMConversation) iterator.next();
                if (conversation.getType().equals(TIMConversationType.C2C)) {
                    total += (int) new TIMConversationExt(conversation).getUnreadMessageNum();
                }
            }
        }

        return total;
    }

    public List<TIMConversation> getConversationList() {
        return TIMManagerExt.getInstance().getConversationList();
    }

    public void loadConversations(final boolean flag) {
        conversationItems.clear();
        final List<TIMConversation> sourceList = getInstance().getConversationList();
        if (sourceList != null && sourceList.size() > 0) {
            loadConversationAt(0, sourceList, flag);
        } else if (listener != null) {
            listener.onConversationsLoaded(conversationItems, flag);
        }

    }

    private void loadConversationAt(final int index, final List<TIMConversation> sourceList, final boolean flag) {
        if (index == sourceList.size()) {
            if (listener != null) {
                listener.onConversationsLoaded(conversationItems, flag);
            }
        } else {
            if (index == 0) {
                AppConfig.unreadCount = 0;
            }

            final int next = index + 1;
            final TIMConversationExt conversationExt = new TIMConversationExt(sourceList.get(index));
            final int unread = (int) conversationExt.getUnreadMessageNum();
            conversationExt.getLocalMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
                public void onSuccess(List<TIMMessage> timMessages) {
                    handleMessages(timMessages);
                }

                public void onError(int i, String s) {
                    loadConversationAt(next, sourceList, flag);
                }

                public void handleMessages(List<TIMMessage> messages) {
                    try {
                        TIMMessage message = messages.get(0);
                        if (message == null || !message.getConversation().getType().equals(TIMConversationType.C2C)) {
                            return;
                        }

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("unReadCount", unread);
                        jsonObject.put("date", DateUtils.formatTimestamp(message.timestamp(), ""));
                        int i = 0;

                        while (i < message.getElementCount()) {
                            TIMElem element = message.getElement(i);
                            TIMElemType type = element.getType();
                            if (type == TIMElemType.Text) {
                                jsonObject.put("content", ((TIMTextElem) element).getText());
                            } else if (type == TIMElemType.Image) {
                                jsonObject.put("content", "图片");
                            } else if (type == TIMElemType.Sound) {
                                jsonObject.put("content", "语音");
                            } else if (type == TIMElemType.Custom) {
                                TIMCustomElem customElem = (TIMCustomElem) element;
                                byte[] data = customElem.getData();
                                if (data != null && data.length > 0) {
                                    String dataStr = new String(data);
                                    JSONObject dataObject = new JSONObject(dataStr);
                                    JSONObject userObject = dataObject.optJSONObject("userInfoFirst");
                                    if (userObject.optString("id").equals(AppPreferences.getTencentIMUserId())) {
                                        userObject = dataObject.optJSONObject("userInfoSecond");
                                    }

                                    jsonObject.put("im_targetUserId", userObject.optString("id"));
                                    jsonObject.put("im_targetUserName", userObject.optString("name"));
                                    jsonObject.put("im_targetUserHead", userObject.optString("url"));
                                    jsonObject.put("cardInfo", dataObject.optString("cardInfo"));
                                }
                            }

                            ++i;
                        }

                        if (!TextUtils.isEmpty(jsonObject.optString("content"))) {
                            AppConfig.unreadCount += unread;
                        }

                        conversationItems.add(jsonObject);
                        return;
                    } catch (Exception e) {
                        ExceptionLog.logMessage(e.getLocalizedMessage());
                    } finally {
                        loadConversationAt(next, sourceList, flag);
                    }

                }
            });
        }

    }

    public void login(final boolean refetchSigOnExpiry) {
        try {
            if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
                String im_user_id = AppPreferences.getTencentIMUserId();
                String im_user_sig = AppPreferences.getTencentIMUserSig();
                if (TextUtils.isEmpty(im_user_id) || TextUtils.isEmpty(im_user_sig)) {
                    return;
                }

                TIMManager.getInstance().addMessageListener(ChatNotifier.getInstance());
                TIMManager.getInstance().login(im_user_id, im_user_sig, new TIMCallBack() {
                    public void onError(int code, String desc) {
                        if (code == 70001 || code == 70052) {
                            if (refetchSigOnExpiry) {
                                AppPreferences.setTencentIMUserSig("");
                                AppPreferences.setTencentIMUserId("");
                                fetchImToken();
                            }
                        }

                        loggedIn = false;
                    }

                    public void onSuccess() {
                        loggedIn = true;
                        if (MainActivity.instance != null && !MainActivity.instance.isFinishing()) {
                            AppConfig.unreadCount = getUnreadCount();
                            MainActivity.instance.refreshBadge(1);
                        }

                    }
                });
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    private void fetchImToken() {
        if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
            ApiClient.request(null, "get_ront_token", null, new StringCallback() {
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("success")) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            String qcloud_identifier = object.optString("qcloud_identifier");
                            String qcloud_usersig = object.optString("qcloud_usersig");
                            if (TextUtils.isEmpty(qcloud_identifier) || TextUtils.isEmpty(qcloud_usersig)) {
                                return;
                            }

                            AppPreferences.setTencentIMUserSig(qcloud_usersig);
                            AppPreferences.setTencentIMUserId(qcloud_identifier);
                            login(false);
                        }

                    } catch (JSONException e) {
                        ExceptionLog.logMessage(e.getLocalizedMessage());
                    }

                }
            });
        }
    }

    public boolean getLoggedIn() {
        return this.loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setListener(ConversationListener listener) {
        this.listener = listener;
    }

    public interface ConversationListener {
        void onConversationsLoaded(List<JSONObject> items, boolean isRefresh);
    }
}
