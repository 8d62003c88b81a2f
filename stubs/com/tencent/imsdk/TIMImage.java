// Stand-in for the Tencent IM SDK's TIMImage: one size of an image part and where to load it.
package com.tencent.imsdk;

public class TIMImage {

    private final TIMImageType type;
    private final String url;

    TIMImage(TIMImageType type, String url) {
        this.type = type;
        this.url = url;
    }

    public TIMImageType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
