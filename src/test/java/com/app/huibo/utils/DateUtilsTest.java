/*
 * Checks DateUtils' today and yesterday tests on strings in "yyyy-MM-dd HH:mm:ss" form built from
 * the current clock, and its formatting of timestamps given in seconds.
 */
package com.app.huibo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.huibo.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class DateUtilsTest {
    private static String day(long offsetMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    @Test
    public void todayAndYesterdayAreToldApart() {
        long dayMillis = 24L * 3600 * 1000;
        assertTrue(DateUtils.isToday(day(0)));
        assertFalse(DateUtils.isToday(day(-dayMillis)));
        assertTrue(DateUtils.isYesterday(day(-dayMillis)));
        assertFalse(DateUtils.isYesterday(day(0)));
        assertFalse(DateUtils.isToday("not a date"));
    }

    @Test
    public void timestampsAreSecondsWithADefaultPattern() {
        // The deprecated constructor takes the year minus 1900 and a zero-based month, so this is
        // 2 January 2020 03:04 local time. An empty pattern gives "yyyy-MM-dd HH:mm".
        long seconds = new Date(2020 - 1900, 0, 2, 3, 4).getTime() / 1000;
        assertEquals("2020-01-02 03:04", DateUtils.formatTimestamp(seconds, ""));
        assertEquals("01/02", DateUtils.formatTimestamp(seconds, "MM/dd"));
    }
}
