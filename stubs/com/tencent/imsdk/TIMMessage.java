// Stand-in for the Tencent IM SDK's TIMMessage: a message made of parts, with its sender, time
// (seconds), id and send state.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TIMMessage {

    private final List<TIMElem> elements = new ArrayList<>();
    private final String msgId = UUID.randomUUID().toString();
    private final long timestamp = System.currentTimeMillis() / 1000;
    TIMUserProfile sender = new TIMUserProfile(TIMManager.getInstance().getLoginUser());
    boolean self = true;
    boolean read;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    TIMConversation conversation;

    /** Returns 0 when the part is added, 1 for a null part (not added). */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elements.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return elements.get(i);
    }

    public int getElementCount() {
        return elements.size();
    }

    public String getMsgId() {
        return msgId;
    }

    public long timestamp() {
        return timestamp;
    }

    public boolean isSelf() {
        return self;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public TIMUserProfile getSenderProfile() {
        return sender;
    }
}
