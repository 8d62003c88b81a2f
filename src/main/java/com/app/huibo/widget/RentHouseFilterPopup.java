/*
 * Shows a full-screen filter panel for house listings with three option groups: a single-choice
 * group that keeps one choice, a single-choice group that can be left empty, and a multi-choice
 * group whose code "0" entry excludes the others. Selection lives in three fields; each click
 * updates them and renderOptions rebuilds that group's views from them, so the views hold no state
 * of their own. The OK button passes the codes to FilterConfirmListener, and restoreSelection
 * takes the same strings back, the third as comma-separated codes.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 租房 - 筛选弹框
 */
public class RentHouseFilterPopup extends PopupWindow implements View.OnClickListener{

    private Activity activity;
    private AutoLineFeedWidget sexWidget;
    private AutoLineFeedWidget releasePeopleWidget;
    private AutoLineFeedWidget otherWidget;
    /**
     * Option lists are parsed once in the constructor; each entry has a code, used for matching
     * and output, and a display name.
     */
    private JSONArray sexOptions = null;
    private JSONArray releaseOptions = null;
    private JSONArray otherOptions = null;
    /**
     * Keys are the chosen codes of the third group; only the keys are read when rendering or
     * submitting, so the values (names or positions) do not matter.
     */
    private HashMap<String, String> selectedOtherCodes = new HashMap<>();
    /**
     * These defaults match what the clear button restores: first group on code "1", second group
     * empty, third group on "0".
     */
    private String selectedSexCode = "1";
    private String selectedReleaseCode = "";
    private FilterConfirmListener listener;

    public RentHouseFilterPopup(Activity activity) {

        this.activity = activity;

        //选项全部写死
        try {
            sexOptions = new JSONArray("[{'code':'1','name':'不限'},{'code':'2','name':'限女生'},{'code':'3','name':'限男生'}]");
            releaseOptions = new JSONArray("[{'code':'2','name':'个人'},{'code':'1','name':'中介'}]");
            otherOptions = new JSONArray("[{'code':'0','name':'不限'},{'code':'1','name':'不带小孩'},{'code':'2','name':'不吸烟'},{'code':'3','name':'不养宠物'}]");
        }catch (Exception e){
            e.getLocalizedMessage();
        }

        // Views must exist before renderOptions runs, since it fills the three widgets found here.
        initViews();

        selectedOtherCodes.put("0", "不限");
        renderOptions(0);
        renderOptions(1);
        renderOptions(2);

    }

    public void setListener(FilterConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * 恢复选中状态
     */
    public void restoreSelection(String sex, String releasePeople, String other) {
        selectedSexCode = sex;
        selectedReleaseCode = releasePeople;
        // The current set is replaced by these codes. An empty string adds the key "",
        // which matches no option.
        selectedOtherCodes.clear();
        // For example "1,3" yields keys "1" and "3", with values "0" and "1" taken from their
        // positions.
        String[] others = other.split(",");
        for (int i = 0; i < others.length; i++) {
            selectedOtherCodes.put(others[i], i + "");
        }
        renderOptions(0);
        renderOptions(1);
        renderOptions(2);
    }

    private void initViews(){

        View v = LayoutInflater.from(activity).inflate(R.layout.popup_rent_house_filtrate_search, null);

        setContentView(v);

        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout ll_popup = (LinearLayout) v.findViewById(R.id.ll_popup);
        // Alpha 110 of 255 makes the panel background partly transparent.
        ll_popup.getBackground().setAlpha(110);

        sexWidget = (AutoLineFeedWidget) v.findViewById(R.id.al_sexSearch);
        releasePeopleWidget = (AutoLineFeedWidget) v.findViewById(R.id.al_releasePeopleSearch);
        otherWidget = (AutoLineFeedWidget) v.findViewById(R.id.al_otherSearch);

        v.findViewById(R.id.btn_clear).setOnClickListener(this);
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    /**
     * Rebuilds one group's option views from the selection fields: type 0 is the first group, 1
     * the second, and any other value the third. The tag "1" marks a view as selected and "0" as
     * not; click handlers read it to learn the state before the tap.
     */
    private void renderOptions(final int type) {
        final AutoLineFeedWidget widget;
        final JSONArray options;
        if (type == 0) {
            widget = sexWidget;
            options = sexOptions;
        } else if (type == 1) {
            widget = releasePeopleWidget;
            options = releaseOptions;
        } else {
            widget = otherWidget;
            options = otherOptions;
        }
        // Old views are dropped first, otherwise each re-render after a click would append another
        // copy of the group.
        widget.removeAllViews();

        for (int i = 0; i < options.length(); i++) {
            JSONObject item = options.optJSONObject(i);
            View v = LayoutInflater.from(activity).inflate(R.layout.common_dialog_rectangle_item, null);
            v.findViewById(R.id.iv_delete).setVisibility(View.GONE);
            final TextView textView = (TextView) v.findViewById(R.id.textView);
            final String name = item.optString("name");
            final String code = item.optString("code");
            textView.setText(name);
            textView.setTag("0");

            if (type == 0 && code.equals(selectedSexCode)) {
                textView.setTag("1");
                textView.setSelected(true);
            } else if (type == 1 && code.equals(selectedReleaseCode)) {
                textView.setTag("1");
                textView.setSelected(true);
            } else if (type == 2) {
                for (String selectedCode : selectedOtherCodes.keySet()) {
                    if (code.equals(selectedCode)) {
                        textView.setTag("1");
                        textView.setSelected(true);
                    }
                }
            }

            //过滤按钮状态改变
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flipping the view here is only provisional: the re-render at the end redraws
                    // the group from the fields, so a change the fields do not take is undone.
                    boolean current = "1".equals(CommonUtils.getViewTag(textView));
                    textView.setSelected(!current);
                    textView.setTag(current ? "0" : "1");

                    if (type == 0) { //性别要求，单选
                        // Tapping the chosen entry again leaves selectedSexCode unchanged, so
                        // after the re-render it stays selected and a tap cannot clear this group.
                        if (!current) { //状态变成选中
                            selectedSexCode = code;
                        }
                    } else if (type == 1) { //发布人，单选 点击某个Item，如果已经选中，则取消selectedReleaseCode，否则selectedReleaseCode替换成该code
                        if (current) {
                            selectedReleaseCode = "";
                        } else {
                            selectedReleaseCode = code;
                        }

                    } else if (type == 2) { //其他要求，复选
                        //单选不限
                        if (!current) {
                            if ("0".equals(code)) {
                                selectedOtherCodes.clear();
                                selectedOtherCodes.put(code, name);
                            }
                        }
                        // Any other code first drops "0", then toggles itself, e.g. {"0"} plus a
                        // tap on "2" gives {"2"}; deselecting the last one leaves the set empty,
                        // with no entry selected.
                        if (!"0".equals(code)) {
                            selectedOtherCodes.remove("0");
                            if (current) {
                                selectedOtherCodes.remove(code);
                            } else {
                                selectedOtherCodes.put(code, name);
                            }
                        }
                    }

                    // Only this group is redrawn; the other two groups' views stay as they are.
                    renderOptions(type);
                }
            });
            widget.addView(v);
        }

    }

    /**
     * 保存筛选选项
     */
    private void submit(){
        // Joins the third group's codes with commas in HashMap iteration order, e.g. {"1","3"}
        // gives "1,3"; an empty set yields an empty string.
        StringBuilder others = new StringBuilder();
        for (String item : selectedOtherCodes.keySet()) {
            others.append(item);
            others.append(",");
        }
        // Removes the trailing comma the loop leaves after the last code.
        if (!TextUtils.isEmpty(others.toString()) && others.toString().endsWith(",")) {
            others = new StringBuilder(others.substring(0, others.length() - 1));
        }

        // Without a listener the selection is kept in the fields but not reported.
        if (listener != null) {
            listener.onFilterConfirm(selectedSexCode, selectedReleaseCode, others.toString());
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Same height rule as the entrance popup: on API 24 and later the popup reaches from the
        // anchor's visible bottom to the screen bottom instead of the match-parent height set in
        // initViews.
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_clear:
                // Resets all three groups to the constructor defaults and redraws them, but
                // neither reports to the listener nor closes the popup.
                selectedOtherCodes.clear();
                selectedOtherCodes.put("0", "不限");
                selectedSexCode = "1";
                selectedReleaseCode = "";
                renderOptions(0);
                renderOptions(1);
                renderOptions(2);
                break;
            case R.id.btn_ok:
                // The popup stays open after the selection is reported.
                submit();

                break;
        }
    }

    public interface FilterConfirmListener {
        void onFilterConfirm(String sex, String releasePeople, String other);
    }

}
