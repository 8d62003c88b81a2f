/*
 * A date and time picker popup: the constructor wires five wheels into a DatePickerController and
 * an optional shortcut button. setSelectedTime picks a year range by picker type and fills the
 * wheels from a dash-separated string or from the current date. Submit sends the controller's date
 * string, the shortcut sends its own label text, and both close the popup.
 */
package com.app.huibo.widget.date;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.ExceptionLog;

import java.util.Calendar;

/**
 * 时间控件弹出窗口.
 */
public class TimePopup extends PopupWindow implements View.OnClickListener {
    private OnTimeSelectListener listener;
    private DatePickerController timeWheels;
    private Button otherDateButton;
    /**
     * Static, so it holds the type of the most recently built popup for every instance.
     */
    public static int pickerType = -1;

    public TimePopup(Context context, int type, String text2, String text3) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_time, null);
        setContentView(view);

        setupWindow();
        otherDateButton = (Button) view.findViewById(R.id.btn_otherDate);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        otherDateButton.setOnClickListener(this);

        TextView textView = (TextView) view.findViewById(R.id.tv_titleName);
        textView.setText(text2);
        // An empty text3 hides the shortcut button.
        if (TextUtils.isEmpty(text3)) {
            otherDateButton.setVisibility(View.GONE);
        } else {
            otherDateButton.setVisibility(View.VISIBLE);
            otherDateButton.setText(text3);
        }

        pickerType = type;
        WheelView year = (WheelView) view.findViewById(R.id.wv_year);
        WheelView month = (WheelView) view.findViewById(R.id.wv_month);
        WheelView day = (WheelView) view.findViewById(R.id.wv_day);
        WheelView hour = (WheelView) view.findViewById(R.id.wv_hour);
        WheelView min = (WheelView) view.findViewById(R.id.wv_min);

        timeWheels = new DatePickerController(context, year, month, day, hour, min);
    }

    private void setupWindow() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        ColorDrawable drawable = new ColorDrawable(0xb0000000);
        drawable.setAlpha(150);
        setBackgroundDrawable(drawable);
        setOutsideTouchable(false);
        setFocusable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_submit:
                if (listener != null) listener.onTimeSelected(timeWheels.getDateString());
                dismiss();
                break;
            case R.id.btn_otherDate:
                // The shortcut sends its button label in place of a wheel date.
                if (listener != null) listener.onTimeSelected(otherDateButton.getText().toString());
                dismiss();
                break;
        }
    }

    /**
     * 设置选中时间
     *
     * @param dateString 显示时间字符串
     * @param pickerType 显示控件类型
     */
    public void setSelectedTime(String dateString, String pickerType) {
        // Zero means "not given"; a year still at 0 after parsing switches to the current-date
        // defaults below.
        int year = 0, startYear = 0, endYear = 0;
        int month = 0, day = 0, hour = 0, min = 0;
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        // Type "1" spans currentYear-75 to currentYear-16, types "2" and "4" span 45 years up to
        // now, and type "5" extends 7 years past now.
        if (pickerType.equals("1")) {
            startYear = currentYear - 75;
            endYear = currentYear - 16;
        } else if (pickerType.equals("2") || pickerType.equals("4")) {
            startYear = currentYear - 45;
            endYear = currentYear;
        } else if (pickerType.equals("5")) {
            startYear = currentYear - 45;
            endYear = currentYear + 7;
        } else if (pickerType.equals("3")) {
            startYear = 150;
            endYear = 220;
            if (TextUtils.isEmpty(dateString)) {
                year = 170;
            } else {
                // Type "3" uses the fixed range 150–220 and reads the value from the first three
                // characters, e.g. "175 ..." gives 175; when dateString is empty it defaults to
                // 170.
                String str = dateString.substring(0, 3).trim();
                year = Integer.valueOf(str);
            }
        }

        if (!pickerType.equals("3")) {
            try {
                if (!TextUtils.isEmpty(dateString)) {
                    // Three parts set year, month and day (the day is trimmed); one or two parts
                    // leave the rest at 0.
                    String[] array = dateString.split("-");
                    int length = array.length;
                    if (length == 1) year = Integer.valueOf(array[0]);
                    if (length == 2) {
                        year = Integer.valueOf(array[0]);
                        month = Integer.valueOf(array[1]);
                    }
                    if (length == 3) {
                        year = Integer.valueOf(array[0]);
                        month = Integer.valueOf(array[1]);
                        day = Integer.valueOf(array[2].trim());
                    }
                }
            } catch (Exception e) {
                // A parse failure is logged, and fields parsed before it keep their values.
                ExceptionLog.logMessage(e.getLocalizedMessage());
            }

            // Only with no parsed year does month, day, hour and minute come from now; type "1"
            // defaults to 25 years back. Otherwise hour and minute stay 0.
            if (year == 0) {
                year = currentYear;
                if (pickerType.equals("1")) year = currentYear - 25;
                month = (calendar.get(Calendar.MONTH) + 1);
                day = calendar.get(Calendar.DATE);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                min = calendar.get(Calendar.MINUTE);
            }
        }

        // The year range is set before the current date so the date falls inside the new range.
        timeWheels.setYearRange(startYear, endYear);
        timeWheels.setCurrentDate(year, month, day, hour, min);
    }

    public void setListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    public interface OnTimeSelectListener {
        void onTimeSelected(String result);
    }
}
