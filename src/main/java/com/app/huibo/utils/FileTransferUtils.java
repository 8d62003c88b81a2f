/*
 * Moves files over HTTP on background threads and reports back only through an android.os.Handler.
 * downloadFile streams a URL into AppPaths.apkFile and posts progress, completion or failure
 * codes. uploadFile picks an upload endpoint from the caller's simple class name, sends one file
 * as a multipart/form-data POST and posts the server's reply text. Each call starts a new Thread,
 * so results reach the Handler's looper thread rather than the caller, and nothing is returned
 * directly.
 */
package com.app.huibo.utils;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.app.huibo.activity.BlueCreateAndEditResumeActivity;
import com.app.huibo.activity.FaBuFangYuanActivity;
import com.app.huibo.activity.JobAndCompanyReportActivity;
import com.app.huibo.activity.MyCenterFragment;
import com.app.huibo.activity.RentHouseBrokerActivity;
import com.app.huibo.activity.ResumeBaseInfoActivity;
import com.app.huibo.activity.ResumeEditActivity;
import com.app.huibo.activity.UploadAlbumActivity;
import com.app.huibo.activity.X5WebView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileTransferUtils {
    public FileTransferUtils() {
    }

    /**
     * Starts nothing when url is empty or handler is null. It sends what 257 with the percentage
     * in arg1, 258 once after a download that read at least one byte, and 259 after any exception.
     */
    public static void downloadFile(final String url, final Handler handler) {
        if(!TextUtils.isEmpty(url) && handler != null) {
            (new Thread() {
                public void run() {
                    super.run();
                    FileOutputStream out = null;
                    InputStream is = null;

                    try {
                        File file = new File(AppPaths.baseDir);
                        if(!file.exists()) {
                            file.mkdirs();
                        }

                        HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
                        conn.connect();
                        // HttpURLConnection returns -1 here when the server sends no length. The
                        // percentage below is computed against this value as given.
                        int fileLength = conn.getContentLength();
                        is = conn.getInputStream();
                        file = new File(AppPaths.apkFile);
                        out = new FileOutputStream(file);
                        byte[] data = new byte[4096];
                        long total = 0L;
                        int count = 0;

                        int len1;
                        int lastProgress;
                        Message handlerMsg;
                        // Each chunk is written in the loop's update clause, so the progress step
                        // in the body runs before that chunk's bytes reach the file.
                        for(lastProgress = 0; (len1 = is.read(data)) != -1; out.write(data, 0, len1)) {
                            total += (long)len1;
                            // Multiplying as long keeps large files from overflowing int. For
                            // example, 3,000,000 bytes read of 6,000,000 gives 100 * 3,000,000 /
                            // 6,000,000 = 50.
                            count = (int)(100L * total / (long)fileLength);
                            // A message goes out only when the percentage has risen by two or more
                            // since the last one sent. From 40, a count of 41 is skipped and 42 is
                            // sent. A final 100 that follows a sent 99 is therefore not posted,
                            // and 258 marks the end instead.
                            if(count - lastProgress > 1) {
                                handlerMsg = new Message();
                                handlerMsg.what = 257;
                                handlerMsg.arg1 = count;
                                handler.sendMessage(handlerMsg);
                                lastProgress = count;
                            }
                        }

                        // An empty response body sends neither 258 nor 259.
                        if(total > 0L) {
                            handler.sendEmptyMessage(258);
                        }
                    } catch (Exception e) {
                        // On failure the partly written file is left in place, and the exception
                        // text goes to ExceptionLog.
                        handler.sendEmptyMessage(259);
                        ExceptionLog.logMessage(e.getLocalizedMessage());
                    } finally {
                        if(out != null) {
                            try {
                                out.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }

                        if(is != null) {
                            try {
                                is.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }

                    }

                }
            }).start();
        }

    }

    /**
     * Starts nothing when fileName or className is empty. fileName is a local path that is both
     * read for the body and sent as the multipart filename. Every outcome arrives as what 257 with
     * a String in obj.
     */
    public static void uploadFile(final String fileName, final String className, final Handler handler) {
        if(!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(className)) {
            (new Thread() {
                public void run() {
                    super.run();
                    String urlStr = "";
                    String simple = "";
                    // is_simple is "1" when AppPreferences.getChange() is true and empty otherwise.
                    // Only the head-photo endpoint sends it.
                    boolean isResume = AppPreferences.getChange();
                    if(isResume) {
                        simple = "1";
                    }

                    // The four class names tested here share the head-photo save endpoint, and
                    // five other names each get their own query. Any other class name leaves
                    // urlStr empty, so new URL fails and the failure message is sent.
                    if(!className.equals(BlueCreateAndEditResumeActivity.class.getSimpleName()) && !className.equals(MyCenterFragment.class.getSimpleName()) && !className.equals(ResumeBaseInfoActivity.class.getSimpleName()) && !className.equals(ResumeEditActivity.class.getSimpleName())) {
                        if(className.equals(UploadAlbumActivity.class.getSimpleName())) {
                            urlStr = AppConfig.buildAppUrl() + "upload_resume_album";
                        } else if(className.equals(FaBuFangYuanActivity.class.getSimpleName())) {
                            urlStr = AppConfig.buildAppUrl() + "upload_rent_images&is_vali_agent=0";
                        } else if(className.equals(RentHouseBrokerActivity.class.getSimpleName())) {
                            urlStr = AppConfig.buildAppUrl() + "upload_rent_images&is_vali_agent=1";
                        } else if(className.equals(X5WebView.class.getSimpleName())) {
                            urlStr = AppConfig.buildAppUrl() + "upload_img&type=headphoto";
                        } else if(className.equals(JobAndCompanyReportActivity.class.getSimpleName())) {
                            urlStr = AppConfig.buildAppUrl() + "upload_img&type=report";
                        }
                    } else {
                        urlStr = AppConfig.buildAppUrl() + "upload_save_headphoto&type=headphoto&is_simple=" + simple;
                    }

                    HttpURLConnection conn = null;
                    DataOutputStream ds = null;
                    FileInputStream fStream = null;
                    try {
                        URL url = new URL(urlStr);
                        conn = (HttpURLConnection)url.openConnection();
                        String response;
                        Message message;
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        // doOutput allows a request body. The boundary in the Content-Type must
                        // match the exact "*****" used in the delimiter lines written below.
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(15000);
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
                        ds = new DataOutputStream(conn.getOutputStream());
                        // The body is laid out as the opening boundary, one part header with field
                        // name file1, a blank line, the raw file bytes, CRLF, then the closing
                        // boundary ending in "--". The part carries no Content-Type of its own.
                        ds.writeBytes("--" + "*****" + "\r\n");
                        ds.writeBytes("Content-Disposition: form-data; name=\"file1\";filename=\"" + fileName + "\"" + "\r\n");
                        ds.writeBytes("\r\n");
                        fStream = new FileInputStream(fileName);
                        fStream.available();
                        byte[] buffer = new byte[1024];


                        int length;
                        while ((length = fStream.read(buffer)) != -1) {
                            ds.write(buffer, 0, length);
                        }

                        ds.writeBytes("\r\n");
                        ds.writeBytes("--" + "*****" + "--" + "\r\n");
                        fStream.close();
                        ds.flush();
                        // Reading the input stream completes the request. For an error status
                        // HttpURLConnection throws an IOException here, which lands in the catch
                        // below.
                        InputStream is = conn.getInputStream();
                        byte[] responseBytes = ImageUtils.readStream(is);
                        response = new String(responseBytes, "utf-8");
                        ds.close();
                        message = new Message();
                        message.what = 257;
                        message.obj = response;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        // Failure uses the same what 257 as success but with an empty string, so
                        // the handler tells them apart by checking for an empty response.
                        Message errorMessage = new Message();
                        errorMessage.what = 257;
                        errorMessage.obj = "";
                        handler.sendMessage(errorMessage);
                    } finally {
                        // On success both streams were already closed above. Closing them here
                        // covers the paths where an exception skipped those calls.
                        if(fStream != null) {
                            try {
                                fStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }

                        if(ds != null) {
                            try {
                                ds.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }

                        if(conn != null) {
                            conn.disconnect();
                        }
                    }

                }
            }).start();
        }

    }
}
