// Stand-in for the Tencent IM SDK's TIMManager: an in-memory IM service for this process (no
// network, no persistence); each login user has their own conversations. Callbacks and listeners
// run on the main thread. A message from another user enters through
// receiveMessage(fromPeer, message), which a run or a test calls.
package com.tencent.imsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TIMManager {

    private static final TIMManager instance = new TIMManager();

    private final List<TIMMessageListener> listeners = new ArrayList<>();
    // per login user, the conversation with the latest message first
    private final Map<String, List<TIMConversation>> conversations = new HashMap<>();
    private String loginUser = "";

    public static TIMManager getInstance() {
        return instance;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void succeed(final TIMCallBack callBack) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
            }
        });
    }

    private Context context;

    /** Keeps the app's context: a send needs the device's network, as the real service does. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Whether the device has a connected network (always, before init). */
    boolean online() {
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return context == null || info != null && info.isConnected();
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void login(String identifier, String userSig, TIMCallBack callBack) {
        loginUser = identifier;
        succeed(callBack);
    }

    public void logout(TIMCallBack callBack) {
        loginUser = "";
        succeed(callBack);
    }

    public String getLoginUser() {
        return loginUser;
    }

    /** Finds or opens the conversation; while no one is logged in it is Invalid. */
    public TIMConversation getConversation(TIMConversationType type, String peer) {
        if (loginUser.length() == 0) {
            return new TIMConversation(TIMConversationType.Invalid, peer);
        }
        List<TIMConversation> list = userConversations();
        for (TIMConversation conversation : list) {
            if (conversation.getType() == type && conversation.getPeer().equals(peer)) {
                return conversation;
            }
        }
        TIMConversation conversation = new TIMConversation(type, peer);
        list.add(conversation);
        return conversation;
    }

    public List<TIMConversation> getConversationList() {
        return new ArrayList<>(userConversations());
    }

    public boolean deleteConversation(TIMConversationType type, String peer) {
        for (TIMConversation conversation : userConversations()) {
            if (conversation.getType() == type && conversation.getPeer().equals(peer)) {
                return userConversations().remove(conversation);
            }
        }
        return false;
    }

    /**
     * Delivers a C2C message from fromPeer to the login user: on the main thread it is stored
     * unread and handed to the listeners. Dropped while no one is logged in or when fromPeer is
     * in the user's black list.
     */
    public void receiveMessage(final String fromPeer, final TIMMessage message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (loginUser.length() == 0 || TIMFriendshipManagerExt.getInstance().isBlocked(fromPeer)) {
                    return;
                }
                message.sender = new TIMUserProfile(fromPeer);
                message.self = false;
                message.read = false;
                message.status = TIMMessageStatus.SendSucc;
                getConversation(TIMConversationType.C2C, fromPeer).add(message);
                for (TIMMessageListener listener : new ArrayList<>(listeners)) {
                    listener.onNewMessages(Collections.singletonList(message));
                }
            }
        });
    }

    void moveToTop(TIMConversation conversation) {
        List<TIMConversation> list = userConversations();
        list.remove(conversation);
        list.add(0, conversation);
    }

    private List<TIMConversation> userConversations() {
        List<TIMConversation> list = conversations.get(loginUser);
        if (list == null) {
            list = new ArrayList<>();
            conversations.put(loginUser, list);
        }
        return list;
    }
}
