// Stand-in for the Tencent IM SDK's TIMFriendResult: the user one black-list change was made for.
package com.tencent.imsdk.ext.sns;

public class TIMFriendResult {

    private final String identifier;

    TIMFriendResult(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
