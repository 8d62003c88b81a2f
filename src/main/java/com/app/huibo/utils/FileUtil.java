/*
 * Sizes and empties a cache directory tree. getSize walks it recursively, formatSize turns the
 * byte count into a label, and clearDir deletes depth-first.
 */
package com.app.huibo.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存目录的大小计算与清理
 */
public class FileUtil {

    /**
     * 目录（含子目录）中所有文件的字节数，目录不存在时为 0
     */
    public static long getDirSize(String dirPath) {
        return getSize(new File(dirPath));
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or a missing path; a file adds its length, anything
        // else adds 0.
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    /**
     * 字节数转为显示文字，0 显示为 "0B"，如 "512B"、"1.5KB"、"2.25MB"
     */
    public static String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // "#.##" keeps at most two decimals and drops trailing zeros, so 1536 bytes gives
            // "1.5KB" and 2048 gives "2KB".
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * 删除目录中的内容，目录本身保留（ImageLoader 仍往里写）
     */
    public static void clearDir(String dirPath) {
        File[] children = new File(dirPath).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // A directory must be emptied first, since File.delete fails on a non-empty one.
                clearDir(child.getPath());
            }
            child.delete();
        }
    }
}
