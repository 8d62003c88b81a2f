/*
 * Drives five wheel pickers for year, month, day, hour and minute. setCurrentDate gives each wheel
 * a numeric range, selects the given values, sizes the day wheel to the month's length, and hides
 * wheels according to TimePopup.pickerType. Change listeners on the year and month wheels rebuild
 * the day wheel, so its length follows the selected month and year. Wheel positions are zero-based
 * indexes: the year is stored as an offset from minYear, and month and day as value minus one, and
 * getDateString reverses these offsets. setYearRange must be called before setCurrentDate, because
 * the year adapter, the selected index and the listeners all read minYear.
 */
package com.app.huibo.widget.date;

import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class DatePickerController {
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    /**
     * Display height in pixels, read once in the constructor and used only to scale the wheel text
     * size.
     */
    private int screenHeight;

    /**
     * Inclusive bounds of the year wheel. Index 0 is minYear, so 2024 with the default 1990 sits
     * at index 34.
     */
    private int minYear = 1990;
    private int maxYear = 2100;

    public DatePickerController(Context context, WheelView yearWheel, WheelView monthWheel, WheelView dayWheel, WheelView hourWheel, WheelView minuteWheel) {
        this.yearWheel = yearWheel;
        this.monthWheel = monthWheel;
        this.dayWheel = dayWheel;
        this.hourWheel = hourWheel;
        this.minuteWheel = minuteWheel;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A zero argument leaves that bound unchanged, so setYearRange(0, 2050) only moves the
     * maximum. Nothing checks that min stays below max.
     */
    public void setYearRange(int min,int max){
        if (min != 0) minYear = min;
        if (max != 0) maxYear = max;
    }
    public void setCurrentDate(int year, int month, int day, int hour, int min) {
        // Month numbers as strings, grouped by length into 31-day months and 30-day months.
        // February is the month that matches neither list.
        String[] months_big = {"1", "3", "5", "7", "8", "10", "12"};
        String[] months_little = {"4", "6", "9", "11"};
        final List<String> list_big = Arrays.asList(months_big);
        final List<String> list_little = Arrays.asList(months_little);

        yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
        // Wheels select by index: the year minus minYear here, and the month and day minus one
        // below. Hour and minute are used as given because their ranges start at 0.
        yearWheel.setCurrentItem(year - minYear);

        monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
        monthWheel.setCurrentItem(month - 1);

        if (list_big.contains(String.valueOf((month)))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (list_little.contains(String.valueOf(month))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            // Gregorian leap rule for February: 2024 and 2000 give 29 days, while 1900 and 2023
            // give 28.
            if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
            } else {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
            }
        }

        dayWheel.setCurrentItem(day - 1);

        hourWheel.setAdapter(new NumericWheelAdapter(0,23));
        hourWheel.setCurrentItem(hour);

        minuteWheel.setAdapter(new NumericWheelAdapter(0,59));
        minuteWheel.setCurrentItem(min);

        // Rebuilds the day wheel when the year changes, since only February's length depends on
        // the year. The month is read back from the month wheel's index plus one.
        OnWheelChangedListener yearChangedListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int year_num = newValue + minYear;
                if (list_big.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (list_little.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if (((year_num % 4 == 0) && (year_num % 100 != 0)) || (year_num % 400 == 0)) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
            }
        };

        // Mirrors the year listener. The new month comes from the event, and the year is
        // recomputed as the year wheel's index plus minYear.
        OnWheelChangedListener monthChangedListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int month_num = newValue + 1;
                if (list_big.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (list_little.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if ((((yearWheel.getCurrentItem() + minYear) % 4 == 0) && ((yearWheel
                            .getCurrentItem() + minYear) % 100 != 0))
                            || ((yearWheel.getCurrentItem() + minYear) % 400 == 0)) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
            }
        };
        // Listeners are registered only after the initial setCurrentItem calls above.
        yearWheel.addChangedListener(yearChangedListener);
        monthWheel.addChangedListener(monthChangedListener);

        int textSize = 0;
        // Chooses the text size and the hidden wheels from TimePopup.pickerType: 0 shows all five,
        // 1 shows year to day, 2 shows year and month, 3 and 6 show year only, 4 shows hour and
        // minute, and 5 shows everything except year.
        switch (TimePopup.pickerType) {
            case 0: {
                // Integer division happens first, so a 1920-pixel screen gives 19 * 3 = 57. The
                // layouts that use a factor of 4 would give 76.
                textSize = (screenHeight / 100) * 3;
                break;
            }
            case 1: {
                textSize = (screenHeight / 100) * 4;
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);
                break;
            }
            case 2: {
                textSize = (screenHeight / 100) * 4;
                dayWheel.setVisibility(View.GONE);
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);
                break;
            }
            case 3: {
                textSize = (screenHeight / 100) * 4;
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);
                break;
            }
            case 4: {
                textSize = (screenHeight / 100) * 4;
                yearWheel.setVisibility(View.GONE);
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);
                break;
            }
            case 5:
                textSize = (screenHeight / 100) * 3;
                yearWheel.setVisibility(View.GONE);
                break;
            case 6: {
                textSize = (screenHeight / 100) * 4;
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);
                break;
            }
            // Any other type hides nothing and leaves textSize at 0.
            default:
                break;
        }

        // The same size is assigned to every wheel, whether it is hidden or not.
        dayWheel.textSize = textSize;
        monthWheel.textSize = textSize;
        yearWheel.textSize = textSize;
        hourWheel.textSize = textSize;
        minuteWheel.textSize = textSize;
    }

    /**
     * Rebuilds the date from the wheel indexes (year offset by minYear, month and day plus one)
     * and formats it as year-month-day. The hour and minute wheels are ignored.
     */
    public String getDateString() {
        StringBuffer sb = new StringBuffer();
        int year = yearWheel.getCurrentItem() + minYear;
        int month = monthWheel.getCurrentItem() + 1;
        int day = dayWheel.getCurrentItem() + 1;
        String month_item = String.valueOf(month);
        String day_item = String.valueOf(day);

        // Values 1 to 9 get a leading zero, so month 3 and day 12 become "03" and "12".
        String[] singleDigits = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
        final List<String> singleDigitList = Arrays.asList(singleDigits);

        if (singleDigitList.contains(month_item))
            month_item = "0" + month;
        if (singleDigitList.contains(day_item))
            day_item = "0" + day;

        // The returned string keeps a trailing space, e.g. "2024-03-12 ".
        sb.append(year).append("-").append(month_item.trim()).append("-").append(day_item.trim()).append(" ");
        return sb.toString();
    }
}
