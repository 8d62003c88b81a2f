// Stand-in for the Tencent IM SDK's TIMSoundElem: a voice part, a local audio file and its length
// in seconds.
package com.tencent.imsdk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TIMSoundElem extends TIMElem {

    private String path = "";
    private long duration;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Copies the audio to filePath ("downloads" it), then answers on the main thread. */
    public void getSoundToFile(String filePath, final TIMCallBack callBack) {
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(filePath)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (final IOException e) {
            TIMManager.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onError(6004, e.toString());
                }
            });
            return;
        }
        TIMManager.succeed(callBack);
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Sound;
    }
}
