// Stand-in for the Tencent IM SDK's TIMUserProfile: who sent a message.
package com.tencent.imsdk;

public class TIMUserProfile {

    private final String identifier;

    TIMUserProfile(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
