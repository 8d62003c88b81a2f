// Stand-in for the Tencent IM SDK's TIMImageElem: an image part. The in-memory service stores no
// copies, so every size points at the file the sender gave.
package com.tencent.imsdk;

import java.util.ArrayList;

public class TIMImageElem extends TIMElem {

    private String path = "";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Compression level of the upload; every level keeps the original here. */
    public void setLevel(int level) {
    }

    public ArrayList<TIMImage> getImageList() {
        ArrayList<TIMImage> images = new ArrayList<>();
        if (path != null && path.length() > 0) {
            for (TIMImageType type : TIMImageType.values()) {
                images.add(new TIMImage(type, path));
            }
        }
        return images;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }
}
