/*
 * Cuts a video with the ffmpeg tool into a temporary mp4 under AppPaths.videoDir, then compresses
 * that clip into the same directory and passes the compressed file's path to a callback.
 * compressVideo does the compression step alone. The constructor creates the app's directories
 * first, so the output location exists.
 */
package com.app.huibo.utils;

import com.esay.ffmtool.FfmpegTool;

import java.io.File;

public class VideoCompressor {
    private FfmpegTool ffmpegTool;

    public VideoCompressor(FfmpegTool ffmpegTool) {
        this.ffmpegTool = ffmpegTool;
        FileUtils.createDirs();
    }

    public void clipAndCompress(String videoPath, int startTime, int endTime, final ClipResultCallback callback) {
        final String videotMP4Dir = AppPaths.videoDir + File.separator + "cut" + System.currentTimeMillis() / 1000L + ".mp4";
        // clipVideo takes a start and a duration, so start 5 and end 20 cut a span of 15 beginning
        // at 5; a return of 0 counts as success.
        int clipState = this.ffmpegTool.clipVideo(videoPath, videotMP4Dir, startTime, endTime - startTime, 1, null);
        boolean clipOK = clipState == 0;
        if (clipOK) {
            this.ffmpegTool.compressVideo(videotMP4Dir, AppPaths.videoDir + File.separator, 1, new FfmpegTool.VideoResult() {
                public void clipResult(int state, String msg, String videoX5dir, boolean isSuccess, int percentage) {
                    if (callback != null) {
                        callback.onClipResult(isSuccess, videoX5dir);
                        // The temporary clip is removed once the callback has the compressed path.
                        File file = new File(videotMP4Dir);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                }
            });
        } else if (callback != null) {
            // A failed cut reports false with an empty path and skips compression.
            callback.onClipResult(false, "");
        }

    }

    public void compressVideo(String videoPath, String destDir, final ClipResultCallback callback) {
        this.ffmpegTool.compressVideo(videoPath, destDir, 1, new FfmpegTool.VideoResult() {
            public void clipResult(int state, String msg, String videoX5dir, boolean isSuccess, int percentage) {
                if (callback != null) {
                    callback.onClipResult(isSuccess, videoX5dir);
                }

            }
        });
    }

    public interface ClipResultCallback {
        void onClipResult(boolean isSuccess, String clippedVideoPath);
    }
}
