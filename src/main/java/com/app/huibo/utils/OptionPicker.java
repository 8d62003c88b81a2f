/*
 * Shows bottom popups that fill a TextView: a wheel built from fixed option lists, and a date/time
 * picker. For lists, parseOptions builds the display names for a type code from an inline JSON
 * array. It also stores that array and the preselected row in the singleton's fields. The popup's
 * selection callback then calls applySelection, which writes the chosen name as text and its code
 * as the view's tag, then resets both fields. The fields therefore carry the most recently opened
 * list from showing to selecting. The date picker writes the chosen time reformatted by timeType,
 * and both kinds of popup then notify an optional OnPickedListener.
 */
package com.app.huibo.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.app.huibo.widget.date.OptionsPopup;
import com.app.huibo.widget.date.TimePopup;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 日期及列表选择器
 */

public class OptionPicker {

    /**
     * Row the wheel starts on. parseOptions sets it to the index whose name equals the view's
     * current text, and applySelection resets it to 0.
     */
    private int selectedIndex = 0;

    /**
     * Array of {code, name} objects for the list currently shown. parseOptions sets it, and
     * applySelection reads it to map the chosen row index to its code before clearing it.
     */
    private JSONArray options;

    private OptionPicker() {
    }

    /**
     * The holder class is loaded only on the first call, so the single instance is created lazily,
     * with the JVM's class-initialisation guarantees.
     */
    public static OptionPicker getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static OptionPicker instance = new OptionPicker();
    }

    /**
     * Shorter overloads pass an empty string for a missing defaultDate or showDate and no
     * listener.
     */
    public void showDatePicker(Activity activity, TextView view, int showType, String timeType, String prompt) {
        showDatePicker(activity, view, "", showType, timeType, "", prompt, null);
    }

    public void showDatePicker(Activity activity, TextView view, String defaultDate, int showType, String timeType, String prompt) {
        showDatePicker(activity, view, defaultDate, showType, timeType, "", prompt, null);
    }

    public void showDatePicker(Activity activity, TextView view, String defaultDate, int showType, String timeType, String showDate, String prompt) {
        showDatePicker(activity, view, defaultDate, showType, timeType, showDate, prompt, null);
    }

    /**
     * Shorter overloads pass an empty parentType and no listener; parentType itself is not read
     * below.
     */
    public void showListPicker(Activity activity, TextView view, String type, String prompt) {
        showListPicker(activity, view, type, prompt, null);
    }

    public void showListPicker(Activity activity, TextView view, String type, String prompt, OnPickedListener listener) {
        showListPicker(activity, view, type, "", prompt, listener);
    }

    /**
     * Does nothing when activity is null. The view's current text chooses the starting row, so
     * reopening a filled field lands on the earlier choice. For example, text 本科 with type "12"
     * starts on index 4.
     */
    public void showListPicker(Activity activity, TextView view, String type, String parentType, String prompt, OnPickedListener listener) {
        if (activity == null) {
            return;
        }
        // Must run before setItems, because it sets the selectedIndex and options fields that
        // setItems and the callback read.
        ArrayList<String> list = parseOptions(type, view.getText().toString());
        OptionsPopup popup = new OptionsPopup(activity, prompt);
        popup.wheels.setItems(list, selectedIndex);
        popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        popup.setListener(new OptionsPopup.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelected(int option1, int option2, int option3) {
                // option1 indexes list, and applySelection uses the same index on options; this
                // works because parseOptions adds names in array order.
                applySelection(view, list, option1);
                if (listener != null) {
                    listener.onPicked();
                }
            }
        });
    }

    /**
     * defaultDate applies only while the view is empty; existing text takes priority.
     */
    public void showDatePicker(Activity activity, final TextView view, String defaultDate, int showType, final String timeType, final String showDate, String prompt, final OnPickedListener listener) {
        // Trimming makes whitespace-only text count as empty, so defaultDate can still apply.
        String currentDate = view.getText().toString().trim();
        if (!TextUtils.isEmpty(defaultDate) && TextUtils.isEmpty(currentDate)) {
            currentDate = defaultDate;
        }
        TimePopup popup = new TimePopup(activity, showType, prompt, showDate);
        popup.setSelectedTime(currentDate, timeType);
        popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        popup.setListener(new TimePopup.OnTimeSelectListener() {
            @Override
            public void onTimeSelected(String time) {
                // A result equal to showDate is written unchanged, skipping the per-timeType
                // formatting below.
                if (time.equals(showDate)) {
                    view.setText(time);
                } else {
                    // timeType picks how the popup's string is cut: "2" and "5" keep the first
                    // seven characters, "4" keeps four and appends 年, "3" keeps three and appends
                    // cm, and any other type writes the whole string.
                    if (timeType.equals("2")) {
                        view.setText(CommonUtils.getFirstSevenChars(time));
                    } else if (timeType.equals("4")) {
                        view.setText(CommonUtils.getFirstFourChars(time) + "年");
                    } else if (timeType.equals("3")) {
                        view.setText(time.substring(0, 3) + "cm");
                    } else if (timeType.equals("5")) {
                        view.setText(CommonUtils.getFirstSevenChars(time));
                    } else {
                        view.setText(time);
                    }
                }
                // Called after the text is set, so the listener sees the new value.
                if (listener != null) {
                    listener.onPicked();
                }
            }
        });
    }

    /**
     * Returns names in array order for the given type, and as side effects sets options and the
     * matching selectedIndex.
     */
    private ArrayList<String> parseOptions(String type, String option) {
        ArrayList<String> list = new ArrayList<>();
        // Reset first so that an index from an earlier popup cannot carry over when nothing
        // matches.
        selectedIndex = 0;
        try {
            switch (type) {
                case "11":
                    options = new JSONArray("[{'code':'1','name':'男'},{'code':'2','name':'女'}]");
                    break;
                case "12":
                    // With an empty field, the education list starts on 大专 (index 3) instead of
                    // the first entry. This only moves the wheel and does not write the view.
                    if (TextUtils.isEmpty(option)) {
                        option = "大专";
                    }
                    options = new JSONArray("[{'code':'01','name':'初中'},{'code':'02','name':'高中'}," +
                            "{'code':'03','name':'中专/中技'},{'code':'05','name':'大专'}," +
                            "{'code':'06','name':'本科'},{'code':'07','name':'硕士'}," +
                            "{'code':'08','name':'博士'}]");
                    break;
                case "13":
                    options = new JSONArray("[{'code':'1','name':'未婚'},{'code':'2','name':'已婚已育'},{'code':'3','name':'已婚未育'}]");
                    break;
                case "14":
                    options = new JSONArray("[{'code':'1','name':'立即到岗'},{'code':'2','name':'7天内到岗'},{'code':'3','name':'15天内到岗'}," +
                            "{'code':'4','name':'1月内到岗'},{'code':'5','name':'2月内到岗'},{'code':'6','name':'3月内到岗'}]");
                    break;
                case "15":
                    options = new JSONArray("[{'code':'1','name':'不在职，正在找工作'},{'code':'2','name':'在职，打算近期换工作'},{'code':'3','name':'在职，有更好的机会才考虑'},{'code':'4','name':'不考虑换工作'}]");
                    break;
                case "16":
                    options = new JSONArray("[{'code':'1','name':'全职'},{'code':'2','name':'兼职'},{'code':'3','name':'实习'}]");
                    break;
                case "17":
                    options = new JSONArray("[{'code':'1','name':'学历教育'},{'code':'2','name':'职业技能培训'}]");
                    break;
                case "18":
                    options = new JSONArray("[{'code':'1','name':'求合租'},{'code':'2','name':'求整租-单间配套'},{'code':'3','name':'求整租-一室'},{'code':'4','name':'求整租-两室'},{'code':'5','name':'求整租-三室'},{'code':'6','name':'不限'}]");
                    break;
                case "19":
                    options = new JSONArray("[{'code':'1','name':'不限'},{'code':'2','name':'限女生'},{'code':'3','name':'限男生'}]");
                    break;
                case "20":
                    options = new JSONArray("[{'code':'1','name':'次卧'},{'code':'2','name':'主卧'},{'code':'3','name':'隔断'},{'code':'4','name':'床位'},{'code':'5','name':'整租'}]");
                    break;
                case "21":
                    options = new JSONArray("[{'code':'1','name':'押一付一'},{'code':'2','name':'押一付二'},{'code':'3','name':'押一付三'},{'code':'4','name':'半年付'},{'code':'5','name':'年付'},{'code':'6','name':'押二付一'},{'code':'7','name':'押二付二'},{'code':'8','name':'押二付三'},{'code':'9','name':'面议'}]");
                    break;
                case "22":
                    options = new JSONArray("[{'code':'1','name':'最近一天'},{'code':'2','name':'最近三天'},{'code':'3','name':'最近七天'},{'code':'4','name':'最近三十天'}]");
                    break;
                case "23":
                    options = new JSONArray("[{'code':'1','name':'1公里以内'},{'code':'2','name':'3公里以内'},{'code':'3','name':'5公里以内'},{'code':'4','name':'10公里以内'}]");
                    break;
                case "24":
                    options = new JSONArray("[{'code':'01','name':'入门'},{'code':'02','name':'熟练'},{'code':'03','name':'精通'}]");
                    break;
                default:
                    break;
            }
            for (int i = 0; i < options.length(); i++) {
                String item = options.optJSONObject(i).optString("name");
                list.add(i, item);
                // Matching is by exact name; without a match, selectedIndex stays at the first
                // entry.
                if (!TextUtils.isEmpty(option) && option.equals(item)) {
                    selectedIndex = i;
                }
            }
        } catch (Exception e) {
            // Failures are logged, and the list is returned holding whatever names were added
            // before the error.
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return list;
    }

    private void applySelection(TextView viewWidget, ArrayList<String> list, int index){
        viewWidget.setText(list.get(index));
        // The tag holds the option's code, for example "05" for 大专, while the text shows its name.
        viewWidget.setTag(options.optJSONObject(index).optString("code"));
        // Cleared so that the next parseOptions starts from fresh state.
        options = null;
        selectedIndex = 0;
    }

    /**
     * Fired after the picked value has been written to the view.
     */
    public interface OnPickedListener {
        void onPicked();
    }
}
