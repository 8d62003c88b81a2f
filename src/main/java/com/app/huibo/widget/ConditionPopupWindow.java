/*
 * Builds a full-screen "more filters" popup where the user picks a salary range, welfare,
 * experience, education, company size, company nature and industry. Every choice is kept in one
 * SparseArray keyed by category number: 0 and 1 are the salary bounds, 2 welfare, 3 experience, 4
 * education, 5 size, 6 nature, 7 a fresh-graduate flag that is read but not set here, and 8
 * industry. The constructor inflates the views once, then bindData rebuilds every label group from
 * that array, and refreshConditions repeats the binding for a new array. Label clicks update the
 * array and the welfare and industry code lists in place. The OK button joins those two lists into
 * keys 2 and 8 before handing the array to the listener.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更多筛选
 */
public class ConditionPopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Needed for inflating layouts and loading drawables; bindData and setLabelState both depend
     * on it.
     */
    private Activity activity;
    private AutoLineFeedWidget industryWidget;//行业
    private AutoLineFeedWidget companyNatureWidget;//公司性质
    private AutoLineFeedWidget companySizeWidget;//公司规模
    private AutoLineFeedWidget educationWidget;//学历
    private AutoLineFeedWidget experienceWidget;//经验
    private AutoLineFeedWidget welfareWidget;//福利
    private Button clearButton;//清除
    private Button okButton;//确定
    private ScrollView scrollView;//可滚动view
    private TextView experienceTitle;//经验title
    private TextView salaryText;//薪资
    private LeftAndRightSlideSeekBar salarySeekBar;//薪资
    private OnConditionSelectListener listener;//选择button 监听
    /**
     * Once the caller passes an array, this is that same object, so clicks mutate it in place and
     * the listener later receives it; an empty array is used when null is passed.
     */
    private SparseArray<String> conditions = new SparseArray<>();//筛选条件
    /**
     * Welfare codes chosen so far; addLabels rebuilds it from key 2, and it is joined back into
     * key 2 only when OK is pressed.
     */
    private List<String> welfareCodes = new ArrayList<>();//福利code
    /**
     * Plays the same role as welfareCodes for industry under key 8, and the click handler caps it
     * at five entries.
     */
    private List<String> industryCodes = new ArrayList<>();//行业code
    /**
     * Maps a single-select category key to its highlighted label, so that picking another label in
     * that category can first clear the old one.
     */
    private SparseArray<TextView> selectedViews = new SparseArray<>();//每类单选标签中当前选中的view
    /**
     * Holds every label that setLabelState marked as selected; the clear button walks this list to
     * reset their look without rebinding.
     */
    private List<TextView> selectedLabels = new ArrayList<>();//当前高亮显示的标签集合
    private View contentView;

    /**
     * initView must run before bindData, because bindData writes into the widgets that initView
     * looks up.
     */
    public ConditionPopupWindow(Activity context, SparseArray<String> conditionArray) {
        this.activity = context;
        if (conditionArray != null) {
            this.conditions = conditionArray;
        }
        initView();
        bindData();
    }

    /**
     * Replaces the array only when a non-null one is given, then rebuilds all label groups so
     * their highlights match it.
     */
    public void refreshConditions(SparseArray<String> conditionArray) {
        if (conditionArray != null) {
            this.conditions = conditionArray;
        }
        bindData();
    }

    private void initView() {
        // Inflated without a parent, so the layout root's own size params are not applied; the
        // size is set just below instead.
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_search_list_more_condition, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);//-1代表充满全屏
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);//-1代表充满全屏
        setBackgroundDrawable(new ColorDrawable(0x00000000));//设置背景变成透明
        scrollView = contentView.findViewById(R.id.scrollview);
        salarySeekBar = contentView.findViewById(R.id.salary_seekBar);
        salaryText = contentView.findViewById(R.id.tv_salary);
        welfareWidget = contentView.findViewById(R.id.al_fuli);
        experienceWidget = contentView.findViewById(R.id.al_gongzuojingyan);
        educationWidget = contentView.findViewById(R.id.al_xueli);
        companySizeWidget = contentView.findViewById(R.id.al_gongsiguimo);
        companyNatureWidget = contentView.findViewById(R.id.al_gongsixingzhi);
        industryWidget = contentView.findViewById(R.id.al_calling);
        clearButton = contentView.findViewById(R.id.btn_clear);
        okButton = contentView.findViewById(R.id.btn_ok);
        experienceTitle = contentView.findViewById(R.id.tv_gongzuojingyan);
        clearButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // Dragging the bar writes its raw pin strings into keys 0 and 1 and updates the header; an
        // empty right pin is shown as 不限, so pins "5000" and "" show 5000-不限.
        salarySeekBar.setOnSeekBarChangeListener(new LeftAndRightSlideSeekBar.RangeChangeListener() {
            @Override
            public void onRangeChanged(LeftAndRightSlideSeekBar rangeBar, String leftPinValue, String rightPinValue) {
                conditions.put(0, leftPinValue);
                conditions.put(1, rightPinValue);
                setSalaryText(leftPinValue + "-" + (TextUtils.isEmpty(rightPinValue) ? "不限" : rightPinValue));
            }

            // Touch events are not used; only range changes matter.
            @Override
            public void onTouchDown() {

            }

            @Override
            public void onTouchUp() {

            }
        });

        // Sets the starting header text until the bar reports a range.
        setSalaryText("不限");
    }

    /**
     * 动态给 view 添加数据项
     */
    private void bindData() {
        // Any exception ends binding at that point, so groups after the failing one stay as they
        // were.
        try {
            //activity为空时不刷新
            if (activity == null) return;
            // Moves the bar to the salary bounds in keys 0 and 1 before the labels are built.
            syncSalarySeekBar();
            welfareWidget.setSpacing(10, 10);
            experienceWidget.setSpacing(10, 10);
            educationWidget.setSpacing(10, 10);
            companySizeWidget.setSpacing(10, 10);
            companyNatureWidget.setSpacing(10, 10);
            industryWidget.setSpacing(10, 10);

            LayoutInflater inflater = LayoutInflater.from(activity);
            //福利
            final JSONArray welfareList = new JSONArray("[{'code':'01','name':'五险'},{'code':'02','name':'住房公积金'},{'code':'03','name':'包吃'},{'code':'04','name':'包住'},{'code':'05','name':'周末双休'}]");
            // Welfare (category 2) is multi-select, so addLabels also refills welfareCodes from
            // key 2.
            addLabels(inflater, welfareWidget, welfareList, 2);

            //是否为应届生
            if (TextUtils.isEmpty(conditions.get(7)) || !"1".equals(conditions.get(7))) {//不是应届生
                //工作经验 (应届生不显示 工作经验选择)
                final JSONArray workExperience = new JSONArray("[{'code':'01','name':'1年及以上'},{'code':'02','name':'2年及以上'},{'code':'03','name':'3年及以上'},{'code':'04','name':'4年及以上'},{'code':'05','name':'5年及以上'}," +
                        "{'code':'06','name':'6年及以上'},{'code':'07','name':'7年及以上'},{'code':'08','name':'8年及以上'},{'code':'09','name':'9年及以上'},{'code':10,'name':'10年及以上'}," +
                        "{'code':'088','name':'应届毕业生'}]");
                // Experience labels (key 3) are built only when key 7 is anything but "1"; with
                // "1" the group and its title are hidden instead.
                addLabels(inflater, experienceWidget, workExperience, 3);
            } else {//是应届生
                experienceWidget.setVisibility(View.GONE);
                experienceTitle.setVisibility(View.GONE);
            }

            //学历
            final JSONArray educationList = new JSONArray("[{'code':'01','name':'初中'},{'code':'02','name':'高中'},{'code':'03','name':'中专/中技'},{'code':'05','name':'大专'}," +
                    "{'code':'06','name':'本科'},{'code':'07','name':'硕士'},{'code':'08','name':'博士'}]");
            // Education is single-select under key 4.
            addLabels(inflater, educationWidget, educationList, 4);

            //公司规模
            final JSONArray scopeList = new JSONArray("[{'code':'','name':'不限'},{'code':'01','name':'50人以下'},{'code':'02','name':'51-100人'},{'code':'03','name':'101-500人'},{'code':'04','name':'501-1000人'}," +
                    "{'code':'05','name':'1000人以上'}]");
            // Entries with an empty code, such as 不限 here, are never highlighted on binding,
            // because addLabels skips matching when the stored value is empty and a non-empty
            // stored value cannot equal "".
            addLabels(inflater, companySizeWidget, scopeList, 5);

            //公司性质
            final JSONArray scopeTypeList = new JSONArray("[{'code':'','name':'不限'},{'code':'01','name':'私营/民营'},{'code':'02','name':'国有企业'},{'code':'03','name':'合资'},{'code':'04','name':'外资'}," +
                    "{'code':'05','name':'政府机关'},{'code':'06','name':'事业单位'},{'code':'07','name':'非盈利机构'},{'code':99,'name':'其他'}]");
            // Numeric codes such as 99 come back from optString as the string "99", so they
            // compare like the quoted ones.
            addLabels(inflater, companyNatureWidget, scopeTypeList, 6);


            //行业选择从文件中读取数据
            String fileName = FileUtils.readStream(activity.getResources().openRawResource(R.raw.hangye_code));
            // The industry list is read from a raw resource; if reading yields an empty string,
            // the industry group is left unbuilt.
            if (!TextUtils.isEmpty(fileName)) {
                final JSONArray industryList = new JSONArray(fileName);
                // Industry is multi-select under key 8, so this call also refills industryCodes.
                addLabels(inflater, industryWidget, industryList, 8);
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

    /**
     * Rebuilds one label group from a JSON array of name/code objects and wires the click handling
     * for category labelType; it does nothing when inflater or itemList is null.
     */
    private void addLabels(LayoutInflater inflater, AutoLineFeedWidget autoView, JSONArray itemList, final int labelType) {
        if (inflater == null || itemList == null) return;
        try {
            autoView.removeAllViews();//清除全部子项
            // Only categories 2 and 8 allow several picks; every other category keeps at most one
            // code.
            final boolean isSingleSelect = 2 != labelType && 8 != labelType;//是否为单选(福利和行业为多选)
            List<String> selectedList = getSelectedList(labelType);
            // The code list is emptied first so that it mirrors the stored value instead of adding
            // to stale entries.
            if (selectedList != null) selectedList.clear();//与存储的条件保持一致
            for (int i = 0; i < itemList.length(); i++) {
                JSONObject object = itemList.optJSONObject(i);
                final String name = object.optString("name");
                final String code = object.optString("code");
                View itemView = inflater.inflate(R.layout.dialog_search_list_more_condition_lable, null);
                final TextView labelView = itemView.findViewById(R.id.tv_lable);
                labelView.setText(name);
                setLabelState(labelView, false);
                // The initial highlight comes only from the stored condition; an empty value
                // leaves every label plain.
                if (!TextUtils.isEmpty(conditions.get(labelType))) {//此过程为了 item初始化加载时 对高亮单个项初始化
                    if (isSingleSelect) {//单选
                        // Single-select: the label whose code equals the stored code is
                        // highlighted and remembered in selectedViews.
                        if (code.equals(conditions.get(labelType))) {
                            selectedViews.put(labelType, labelView);
                            setLabelState(labelView, true);
                        }
                    } else {//多选
                        if (selectedList == null) return;
                        // Multi-select: the stored value is a comma-joined list, so "01,05"
                        // refills the list with 01 and 05 and highlights the labels with those
                        // codes. The list is refilled for every label but always ends with the
                        // same contents.
                        String[] selectCodes = conditions.get(labelType).split(",");
                        selectedList.clear();
                        for (int m = 0; m < selectCodes.length; m++) {
                            selectedList.add(selectCodes[m]);
                            if (code.equals(selectCodes[m]))
                                setLabelState(labelView, true);
                        }
                    }
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag that setLabelState sets ("1" selected, "0" not) is the label's
                        // selection state.
                        if (labelView.getTag() != null) {
                            boolean isSelected = "1".equals(labelView.getTag().toString());
                            if (isSingleSelect) {//单选
                                // When switching within a category, the previous label is cleared
                                // first. For example, with education 06 selected and 07 tapped, 06
                                // turns plain and key 4 becomes 07 below.
                                if (!isSelected && selectedViews.get(labelType) != null) {//说明此过程为选中状态 切换时 需要清除 原先选中的状态
                                    setLabelState(selectedViews.get(labelType), false);
                                    conditions.put(labelType, "");
                                    selectedViews.put(labelType, null);
                                }
                                // Tapping an already selected label deselects it and stores an
                                // empty string for the category.
                                setLabelState(labelView, !isSelected);
                                conditions.put(labelType, isSelected ? "" : code);
                                selectedViews.put(labelType, isSelected ? null : labelView);

                            } else {//多选
                                if (selectedList == null) return;
                                // Industry may hold at most five codes; a sixth new pick shows a
                                // toast and changes nothing, while removing a code is always
                                // allowed.
                                if (8 == labelType) {//行业 最多选择5个
                                    if (selectedList.size() >= 5 && !isSelected) {
                                        ToastUtils.showToast("最多选择5项行业类别");
                                        return;
                                    }
                                }
                                // Only the code list changes here; the joined string reaches the
                                // conditions array when OK is pressed.
                                setLabelState(labelView, !isSelected);
                                if (isSelected) {
                                    selectedList.remove(code);
                                } else {
                                    selectedList.add(code);
                                }
                            }
                        }
                    }
                });
                autoView.addView(itemView);
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }

    }


    /**
     * 统一处理 标签view 字体颜色 背景色 等
     *
     * @param view    labelView
     * @param visible 是否选中
     */
    private void setLabelState(TextView view, boolean visible) {
        // Applies the selected or plain colour, background and "1"/"0" tag, and keeps
        // selectedLabels in step so that the clear button can reset the label later.
        if (view == null) return;
        String color = visible ? "#0ddfce" : "#666666";
        String tag = visible ? "1" : "0";
        Drawable drawable = visible ? activity.getResources().getDrawable(R.drawable.common_label_selected_style) : activity.getResources().getDrawable(R.drawable.common_label_default_style);
        view.setTag(tag);
        view.setTextColor(Color.parseColor(color));
        view.setBackground(drawable);
        if (visible) {//选中时候 才标记为选中
            selectedLabels.add(view);
        } else {
            selectedLabels.remove(view);
        }
    }


    /**
     * Clear resets the stored conditions, the code lists, the salary bar and every highlighted
     * label but leaves the popup open; OK builds the welfare and industry strings, notifies the
     * listener and closes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear://清除

                // Empties the shared array in place, so the caller's object loses its values too.
                conditions.clear();//清空条件
                welfareCodes.clear();
                industryCodes.clear();
                // With keys 0 and 1 gone, the bar is set to the range 0 to 0.
                syncSalarySeekBar();
                for (TextView labelView : selectedLabels) {
                    labelView.setTag("0");
                    labelView.setTextColor(Color.parseColor("#666666"));
                    labelView.setBackground(activity.getResources().getDrawable(R.drawable.common_label_default_style));
                }
                // The labels were reset directly above, so the tracking list is emptied to match.
                selectedLabels.clear();
                break;
            case R.id.btn_ok://确定
                if (listener != null) {
                    // Joins the codes with commas and no trailing comma: codes 01 and 03 give
                    // "01,03", and an empty list gives "".
                    String welfares = "";//福利选项拼接字符串
                    if (welfareCodes != null && welfareCodes.size() > 0) {
                        for (int m = 0; m < welfareCodes.size(); m++) {
                            welfares += welfareCodes.get(m) + (m == welfareCodes.size() - 1 ? "" : ",");
                        }
                    }
                    conditions.put(2, welfares);

                    String industrys = "";//行业选项拼接字符串
                    if (industryCodes != null && industryCodes.size() > 0) {
                        for (int m = 0; m < industryCodes.size(); m++) {
                            industrys += industryCodes.get(m) + (m == industryCodes.size() - 1 ? "" : ",");
                        }
                    }
                    conditions.put(8, industrys);
                    listener.onConditionSelected(conditions);
                }
                // The popup closes on OK even when no listener is set; in that case keys 2 and 8
                // are not updated.
                dismiss();
                break;
        }
    }


    public interface OnConditionSelectListener {
        void onConditionSelected(SparseArray<String> conditions);
    }


    public void setOnConditionListener(OnConditionSelectListener listener) {
        this.listener = listener;
    }


    /**
     * Wraps the value in parentheses inside a coloured font tag after the 薪资 label, and renders it
     * as HTML.
     */
    private void setSalaryText(String value) {
        salaryText.setText(Html.fromHtml("薪资  <font color=#0ddfce>( " + value + " )</font>"));
    }


    /**
     * On API 24 and above the height becomes the screen height minus the anchor's visible bottom
     * edge, so the full-screen popup fits below the anchor; for example, 1920 minus 300 gives 1620
     * pixels.
     */
    @Override
    public void showAsDropDown(View parent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//android 7.0及以上重新计算弹窗高度
            Rect rect = new Rect();
            parent.getGlobalVisibleRect(rect);
            int DisplayHeight = parent.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(DisplayHeight);
        }
        super.showAsDropDown(parent);
    }


    /**
     * Divides the stored bounds by 1000 in integer maths before passing them to the bar, so "8500"
     * becomes 8. An empty bound becomes 0, and a non-numeric one throws and is swallowed, leaving
     * the bar unchanged.
     */
    private void syncSalarySeekBar() {
        try {
            String left = conditions.get(0);
            String right = conditions.get(1);
            int leftValue = 0;
            int rightValue = 0;
            if (!TextUtils.isEmpty(left)) {
                leftValue = Integer.valueOf(left) / 1000;
            }
            if (!TextUtils.isEmpty(right)) {
                rightValue = Integer.valueOf(right) / 1000;
            }
            salarySeekBar.setRange(leftValue, rightValue, 30);
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }

    }

    /**
     * Returns the code list for the multi-select categories 2 and 8, and null for any other key.
     */
    private List<String> getSelectedList(int labelType) {
        switch (labelType) {
            case 2:
                return welfareCodes;
            case 8:
                return industryCodes;
        }
        return null;
    }
}
