/*
 * Compares a yyyy-MM-dd date string with the device's current day and formats second-based
 * timestamps. Parsing goes through one SimpleDateFormat per thread, and parse or format failures
 * give false or an empty string.
 */
package com.app.huibo.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * SimpleDateFormat is not thread-safe, so getDateFormat lazily gives each thread its own
     * instance.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<>();

    private static SimpleDateFormat getDateFormat() {
        if (dateFormatHolder.get() == null) {
            dateFormatHolder.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return dateFormatHolder.get();
    }

    /**
     * 判断是否是同一天
     *
     * @param strDate 日期
     * @return true / false
     */
    public static boolean isToday(String strDate) {
        try {
            Calendar today = Calendar.getInstance();
            Date todaydate = new Date(System.currentTimeMillis());
            today.setTime(todaydate);
            Calendar date = Calendar.getInstance();
            date.setTime(getDateFormat().parse(strDate));
            // Comparing year and day of year ignores time of day, so any moment of the current day
            // matches its yyyy-MM-dd string; only ParseException is caught here.
            if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && (date.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) == 0)) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isYesterday(String strDate) {
        try {
            Calendar yesterDay = Calendar.getInstance();
            Date yesterdayStart = new Date(System.currentTimeMillis());
            yesterDay.setTime(yesterdayStart);
            // Calendar.add carries into the year field, so on the first day of a year this gives
            // the last day of the previous year and the year check below still matches.
            yesterDay.add(Calendar.DAY_OF_YEAR, -1);
            Calendar date = Calendar.getInstance();
            date.setTime(getDateFormat().parse(strDate));
            // yesterDay is today moved back one day; the date must match its calendar year
            // and day of year.
            if (date.get(Calendar.YEAR) == yesterDay.get(Calendar.YEAR) && (date.get(Calendar.DAY_OF_YEAR) - yesterDay.get(Calendar.DAY_OF_YEAR) == 0)) {
                return true;
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return false;
    }

    /**
     * 格式化时间戳
     */
    public static String formatTimestamp(long value, String pattern) {
        String format = "";
        try {
            if (TextUtils.isEmpty(pattern)) {
                pattern = "yyyy-MM-dd HH:mm";
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            // value is in seconds and is scaled to milliseconds, e.g. 90 becomes 90000, a minute
            // and a half after the epoch, shown in the device's default time zone; an invalid
            // pattern leaves the result empty.
            format = dateFormat.format(new Date(value * 1000));
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return format;
    }
}
