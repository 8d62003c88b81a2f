package com.app.huibo.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import org.json.JSONObject;

/**
 * 把招聘会、宣讲会、面试加入系统日历
 */
public class CalendarEventHelper {

    private Activity activity;
    private String title = "";
    private String address = "";
    private long startMillis;
    private long endMillis;

    public CalendarEventHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Takes the event from the server's "calendar" object: title, location and start_time /
     * end_time as "yyyy-MM-dd HH:mm:ss". Without a later end_time the event lasts an hour.
     */
    public void setEventFromJson(JSONObject calendar, Activity activity) {
        this.activity = activity;
        title = calendar.optString("title");
        address = calendar.optString("location");
        startMillis = CommonUtils.parseDateToMillis("yyyy-MM-dd HH:mm:ss", calendar.optString("start_time"));
        endMillis = CommonUtils.parseDateToMillis("yyyy-MM-dd HH:mm:ss", calendar.optString("end_time"));
        if (endMillis <= startMillis) {
            endMillis = startMillis + 60 * 60 * 1000;
        }
    }

    /**
     * Opens the calendar's new-event screen filled in; the result comes back to the activity
     * under AppConfig.CALENDAR_REQUEST_CODE.
     */
    public void addEvent() {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, address);
        activity.startActivityForResult(intent, AppConfig.CALENDAR_REQUEST_CODE);
    }

    /**
     * Whether the calendar already holds an event with this title and start time. Needs the
     * READ_CALENDAR permission.
     */
    public boolean hasEvent() {
        Cursor cursor = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + "=?",
                new String[]{title, String.valueOf(startMillis)}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
