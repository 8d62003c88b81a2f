// Stand-in for the Tencent IM SDK's TIMMessageListener: told of messages from other users.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {

    boolean onNewMessages(List<TIMMessage> list);
}
