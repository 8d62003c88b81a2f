// Stand-in for the Tencent IM SDK's TIMConversation: the chat with one peer, its messages held in
// memory. The unread, read-mark and history calls of TIMConversationExt work here.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {

    private final TIMConversationType type;
    private final String peer;
    // oldest first
    private final List<TIMMessage> messages = new ArrayList<>();

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    /** Stores the message as sent by the login user; fails when no one is logged in or the device is offline. */
    public void sendMessage(final TIMMessage message, final TIMValueCallBack<TIMMessage> callBack) {
        String user = TIMManager.getInstance().getLoginUser();
        final boolean sent = type != TIMConversationType.Invalid && user.length() > 0 && TIMManager.getInstance().online();
        message.status = TIMMessageStatus.Sending;
        if (sent) {
            message.sender = new TIMUserProfile(user);
            message.self = true;
            add(message);
        }
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (sent) {
                    message.status = TIMMessageStatus.SendSucc;
                    callBack.onSuccess(message);
                } else {
                    message.status = TIMMessageStatus.SendFail;
                    callBack.onError(user.length() > 0 ? 6012 : 6014, user.length() > 0 ? "network unavailable" : "not logged in");
                }
            }
        });
    }

    void add(TIMMessage message) {
        message.conversation = this;
        if (!messages.contains(message)) {
            messages.add(message);
        }
        TIMManager.getInstance().moveToTop(this);
    }

    public long getUnreadMessageNum() {
        long count = 0;
        for (TIMMessage message : messages) {
            if (!message.self && !message.read) {
                count++;
            }
        }
        return count;
    }

    /** Marks lastRead and all older messages read; null marks them all. */
    public void setReadMessage(TIMMessage lastRead, TIMCallBack callBack) {
        int end = lastRead == null ? messages.size() : messages.indexOf(lastRead) + 1;
        for (int i = 0; i < end; i++) {
            messages.get(i).read = true;
        }
        TIMManager.succeed(callBack);
    }

    /** Answers up to count messages older than lastMsg (null: the newest), newest first. */
    public void getLocalMessage(int count, TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> callBack) {
        int end = lastMsg == null ? messages.size() : Math.max(messages.indexOf(lastMsg), 0);
        final List<TIMMessage> result = new ArrayList<>();
        for (int i = end - 1; i >= 0 && result.size() < count; i--) {
            result.add(messages.get(i));
        }
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(result);
            }
        });
    }
}
