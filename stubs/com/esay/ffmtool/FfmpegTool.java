// Stand-in for the native FFmpeg video tool: clipping and compressing copy the input file to the output
// unchanged; results come back on the calling thread.
package com.esay.ffmtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FfmpegTool {

    /**
     * Returns 0 when the clip was written, -1 otherwise; the callback, when given, hears the same.
     */
    public int clipVideo(String videoPath, String outputPath, int startTime, int duration, int mode, VideoResult result) {
        boolean ok = copy(videoPath, outputPath);
        if (result != null) {
            result.clipResult(ok ? 0 : -1, ok ? "" : "clip failed", outputPath, ok, 100);
        }
        return ok ? 0 : -1;
    }

    /**
     * The output is written into outputDir, named after the input.
     */
    public void compressVideo(String videoPath, String outputDir, int mode, VideoResult result) {
        String outputPath = outputDir + "compress_" + new File(videoPath).getName();
        boolean ok = copy(videoPath, outputPath);
        result.clipResult(ok ? 0 : -1, ok ? "" : "compress failed", outputPath, ok, 100);
    }

    private static boolean copy(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public interface VideoResult {

        void clipResult(int state, String msg, String videoPath, boolean isSuccess, int percentage);
    }
}
