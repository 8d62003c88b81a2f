/*
 * Reads and writes whole text files as UTF-8, copies files, checks existence and creates the
 * directory tree named in AppPaths. I/O failures are caught and logged inside each method, so
 * callers get an empty string or nothing rather than an exception. Reading a missing file also
 * calls createDirs, so a first lookup prepares the AppPaths directories. saveUserCache and
 * loadUserCache share one per-user file name built from the stripped user id.
 */
package com.app.huibo.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

/**
 * 文件类
 */
public class FileUtils {

    public static void createDirs() {
        String[] tmp = new String[]{
                AppPaths.baseDir,
                AppPaths.appDir,
                AppPaths.voiceDir,
                AppPaths.videoDir,
                AppPaths.imageDir
        };
        File fileDir;
        for (String path : tmp) {
            fileDir = new File(path);
            if (!fileDir.exists()) {
                // mkdirs also creates missing parents, so the order of the list does not matter; a
                // failure to create is not reported.
                fileDir.mkdirs();
            }
        }
    }

    /**
     * 写文件
     */
    public static void writeFile(String fileName, String fileContent) {
        File file = new File(fileName);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                // Creating the file needs its parent directory to exist; otherwise this throws and
                // the catch below runs.
                file.createNewFile();
            }
            // Opening without append truncates, so the new content replaces whatever the file
            // held.
            fos = new FileOutputStream(file);
            fos.write(fileContent.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, including a null content string, the file is deleted, so a failed
            // write leaves no file instead of partial text.
            file.delete();
            Log.i("quanxian", "writeFileToSdcard------" + e.getLocalizedMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读文件
     */
    public static String readFile(String fileName) {
        String res = "";
        FileInputStream fis = null;
        try {
            File file = new File(fileName);
            if (!file.exists()) {// 目录不存在 即文件不存在
                // A missing file yields an empty string after the AppPaths directories are
                // created.
                createDirs();
                return "";
            }
            fis = new FileInputStream(file);
            // The whole file is read into one buffer sized by available(); an I/O error returns
            // the empty string.
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("quanxian", "readFileToSdcard----" + e.getLocalizedMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * 判断文件是否存在
     */
    public static boolean fileExists(String fileName) {
        boolean flag = false;
        try {
            File file = new File(fileName);
            flag = file.exists();
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return flag;
    }

    /**
     * 从流中读取字符串
     */
    public static String readStream(InputStream inputStream) {
        String res = "";
        if (inputStream == null) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Reads 1 KB chunks until end of stream, so any length works; res is set only after
            // the full read, so an error midway returns an empty string, and the stream is closed
            // in every case.
            while ((len = inputStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            byte[] buffer = out.toByteArray();
            res = EncodingUtils.getString(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * 复制文件
     */
    public static void copyFile(String originalFile, String newFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File oldFile = new File(originalFile);
            File files = new File(newFile);
            // The source is opened before the destination, so a missing source fails here without
            // creating or truncating the destination.
            fis = new FileInputStream(oldFile);
            // An existing destination is truncated and overwritten; its parent directory must
            // already exist.
            fos = new FileOutputStream(files);
            byte[] buf = new byte[1024 * 10];
            int len;
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                ExceptionLog.logMessage(e.getLocalizedMessage());
            }
        }
    }

    /**
     * 保存用户缓存
     */
    public static void saveUserCache(String content) {
        // Both cache methods build this same name, so loadUserCache reads what saveUserCache last
        // wrote for the current user, or an empty string if nothing was saved yet.
        String fileName = AppPaths.appDir + "/" + CommonUtils.getStrippedUserId() + ".txt";
        FileUtils.writeFile(fileName, content);
    }

    /**
     * 加载用户缓存
     */
    public static String loadUserCache() {
        String fileName = AppPaths.appDir + "/" + CommonUtils.getStrippedUserId() + ".txt";
        return FileUtils.readFile(fileName);
    }
}
