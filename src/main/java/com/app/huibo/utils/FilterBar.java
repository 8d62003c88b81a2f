/*
 * Drives a job list's filter bar, which has four tabs: fast select, area, release time and more
 * conditions. It binds the tab views from the host activity, and the host is expected to send each
 * clicked view id to onTabClick. Each tab's popup is built, shown and given a listener on its
 * first click; later clicks reuse it and toggle it open or closed. A selection is saved in that
 * tab's field, merged into filterParams, and pushed into the host's query map before the list
 * reloads. updateTabs is shared by every path: it highlights tabs that hold a selection or are
 * being opened, and it dismisses every other popup.
 */
package com.app.huibo.utils;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.BlueJobListActivity;
import com.app.huibo.activity.JobListActivity;
import com.app.huibo.widget.AreaPickerPopup;
import com.app.huibo.widget.ConditionPopupWindow;
import com.app.huibo.widget.SelectPopupWindow;
import com.app.huibo.widget.date.JobFastSearchPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class FilterBar {

    private Activity activity;
    /**
     * The same listener is set on all four tab views, so the host must route each clicked id back
     * to onTabClick.
     */
    private View.OnClickListener clickListener;

    private TextView fastSelectText, addressText, releaseTimeText, moreConditionText;

    private LinearLayout fastSelectLayout, addressLayout, releaseTimeLayout;
    private View divider;

    /**
     * Tab ids 1 to 4 tell updateTabs which tab is opening. The value 0 matches none of them, so
     * updateTabs(0) closes every popup and leaves only saved selections highlighted.
     */
    private final int fastSelectTab = 1;
    private final int addressTab = fastSelectTab + 1;
    private final int releaseTimeTab = addressTab + 1;
    private final int moreConditionTab = releaseTimeTab + 1;

    /**
     * Each popup is null until its tab is first clicked, then kept for reuse.
     */
    private AreaPickerPopup addressPopup = null;
    private JobFastSearchPopup fastSelectPopup = null;
    private SelectPopupWindow releaseTimePopup = null;
    private ConditionPopupWindow moreConditionPopup = null;
    /**
     * These selections are passed back to the reused popups when they reopen, so each popup shows
     * the previous choice.
     */
    private List<String> releaseTimeSelection = new ArrayList<>(); //记录发布时间
    private List<String> addressSelection = new ArrayList<>(); //记录工作地点
    /**
     * The keys used are 0 salary_min, 1 salary_max, 2 com_rewards, 3 workyear, 4 degree_id, 5
     * com_size, 6 property and 8 calling_ids.
     */
    private SparseArray<String> moreConditionSelection = new SparseArray<>(); //记录更多

    /**
     * This map builds up across all popups and is copied whole to the host each time, so a new
     * choice in one popup keeps the values set in the others.
     */
    private HashMap<String, String> filterParams = new HashMap<>(); //筛选参数 column，tag名称,value,选择参数
    /**
     * Keeps the fast-select tab highlighted after its popup closes.
     */
    private boolean filterApplied = false; //是否包含快捷筛选数据
    private JSONArray filterData;
    private String categoryName;
    private String categoryId;
    /**
     * Read only when the area popup is first built, and cleared by showAddressPopup after every
     * click.
     */
    private String areaCode = "";
    /**
     * Read only when the fast-select popup is constructed, so it must be set before that tab is
     * first opened.
     */
    private Boolean fastFilterEnabled = false;

    /**
     * Views are looked up at once, so this must run after the activity's layout holding these ids
     * is set.
     */
    public FilterBar(Activity act, View.OnClickListener listener) {
        activity = act;
        clickListener = listener;
        bindViews();
    }

    /**
     * 设置弹出框信息
     *
     * @param datas
     * @param cateName
     * @param cateId
     */
    public void setPopupData(JSONArray datas, String cateName, String cateId){
        // Must be called before the fast-select tab is first opened, because the popup reads
        // filterData only when it is built or when addFastReply runs.
        filterData = datas;
        categoryName = cateName;
        categoryId = cateId;
    }

    private void bindViews() {
        fastSelectText = (TextView) activity.findViewById(R.id.tv_fastSelect);
        addressText = (TextView) activity.findViewById(R.id.tv_addressAndSize);
        releaseTimeText = (TextView) activity.findViewById(R.id.tv_releaseTime);
        moreConditionText = (TextView) activity.findViewById(R.id.tv_moreCondition);

        fastSelectLayout = (LinearLayout) activity.findViewById(R.id.ll_fastSelect);
        addressLayout = (LinearLayout) activity.findViewById(R.id.ll_selectAddress);
        releaseTimeLayout = (LinearLayout) activity.findViewById(R.id.ll_releaseTime);
        divider = activity.findViewById(R.id.view_line);
        moreConditionText.setOnClickListener(clickListener);
        fastSelectLayout.setOnClickListener(clickListener);
        addressLayout.setOnClickListener(clickListener);
        releaseTimeLayout.setOnClickListener(clickListener);
    }

    /**
     * 直接点击弹窗
     *
     * @param resId
     */
    public void onTabClick(int resId) {
        // Ids other than these four are ignored.
        switch (resId) {
            case R.id.ll_fastSelect:
                showFastSelect();
                break;
            case R.id.ll_selectAddress:
                showAddressPopup();
                break;
            case R.id.ll_releaseTime:
                showReleaseTimePopup();
                break;
            case R.id.tv_moreCondition:
                showMoreCondition();
                break;
        }
    }

    /**
     * 显示提示类型的历史筛选数据
     *
     * @param addres_code   地址code
     * @param address       地址显示
     * @param salaryMax     最高薪资
     * @param salaryMin     最低薪资
     * @param issuetime     发布时间
     * @param issuetimeText 发布时间显示
     * @param rewards       悬赏
     */
    public void applyFilters(String addres_code, String address, String salaryMax, String salaryMin, String issuetime, String issuetimeText, String rewards) {
        // Restores saved filters. The area code is kept only so the area popup can preselect it
        // when it is first built.
        areaCode = addres_code;
        if (!TextUtils.isEmpty(salaryMax)) {
            // Uses the same SparseArray keys that onConditionSelected reads back: 1 max, 0 min, 2
            // rewards.
            moreConditionSelection.put(1, salaryMax);
        }
        if (!TextUtils.isEmpty(salaryMin)) {
            moreConditionSelection.put(0, salaryMin);
        }
        if (!TextUtils.isEmpty(rewards)) {
            moreConditionSelection.put(2, rewards);
        }
        // The more tab is highlighted only when the restored values differ from the defaults that
        // isMoreConditionDefault checks.
        if (!isMoreConditionDefault()) {
            updateTabs(moreConditionTab);
        }
        // The value is appended even when empty; updateTabs and the popup read only index 0, and
        // an empty entry counts as not set.
        releaseTimeSelection.add(issuetime);
        if (!TextUtils.isEmpty(issuetimeText) && !"不限".equals(issuetimeText)) {
            releaseTimeText.setText(issuetimeText);
            updateTabs(releaseTimeTab);
        }
        // The "s5" code gets its own fixed label whatever the address text is.
        if ("s5".equals(addres_code)) {
            addressText.setText("5公里以内");
            updateTabs(addressTab);
        } else {
            // "不限" (no limit) counts as no choice, so the label and highlight are left as they
            // are.
            if (!TextUtils.isEmpty(address) && !address.equals("不限")) {
                addressText.setText(address);
                updateTabs(addressTab);
            }
        }
    }

    private void showFastSelect() {
        // On first use the popup is built, shown, highlighted and then given its listener.
        if (fastSelectPopup == null) {
            fastSelectPopup = new JobFastSearchPopup(activity, fastFilterEnabled);
            fastSelectPopup.showSearchResults(filterData, categoryName, categoryId, "");
            fastSelectPopup.showAsDropDown(divider);
            updateTabs(fastSelectTab);
            fastSelectPopup.setListener(new JobFastSearchPopup.FastSearchListener() {
                @Override
                public void onSelected(String params, String names, String keys, boolean need_save_keywords) {
                    filterParams.put("fast_reply", params);//record params
                    filterParams.put("filter_keywords", names);//record the show names
                    filterParams.put("save_filter_keywords", keys);//record the show keys
                    // The save flag is always sent as "1"; only filterApplied follows the boolean
                    // passed in.
                    filterParams.put("need_save_keywords", "1");//need record the param
                    filterApplied = need_save_keywords;//check whether fast select applied
                    applyParamsToList();
                    // Passing 0 closes the popup and keeps the tab highlighted through
                    // filterApplied.
                    updateTabs(0);
                }

                @Override
                public void onResultsUpdated(JSONArray array) {
                    // Keeps filterData in step with the popup's list, so addFastReply appends to
                    // the latest array.
                    if (array != null) {
                        filterData = array;
                    }
                }
            });
        } else {
            // A click on a tab that is already open closes it.
            if (fastSelectPopup.isShowing()) {
                updateTabs(0);
            } else {
                updateTabs(fastSelectTab);
                fastSelectPopup.showAsDropDown(divider);
            }
        }
    }

    private void showAddressPopup() {
        if (addressPopup == null) {
            // The city code gets an "a" prefix. areaCode is passed only here, so a restored area
            // affects only the popup built on this first click.
            addressPopup = new AreaPickerPopup(activity, "a" + AppPreferences.getHistoryLocationCityCode(), addressSelection, areaCode, true);
            addressPopup.showAsDropDown(addressLayout);
            updateTabs(addressTab);
            addressPopup.setOnRegionSelectedListener(new AreaPickerPopup.OnRegionSelectedListener() {
                @Override
                public void onSelected(List<String> selections) {
                    if (selections != null) {
                        addressSelection = selections;
                        // Index 2 of the selection is the display name and index 3 the area
                        // parameter, so at least four entries are expected.
                        String areaName = selections.get(2);
                        // An empty name or "不限" resets the label to exactly "地区", which updateTabs
                        // reads as no selection.
                        addressText.setText(TextUtils.isEmpty(areaName) || areaName.equals("不限") ? "地区" : areaName);
                        filterParams.put("area", selections.get(3));//record params
                        applyParamsToList();
                    }
                    // Runs even when selections is null, so the popup always closes.
                    updateTabs(0);
                }
            });
        } else {
            if (addressPopup.isShowing()) {
                updateTabs(0);
            } else {
                updateTabs(addressTab);
                addressPopup.showAsDropDown(addressLayout);
                // The reused popup is given the stored selection after it is shown.
                addressPopup.updateSelection(addressSelection);
            }
        }
        areaCode = "";
    }

    private void showReleaseTimePopup() {
        if (releaseTimePopup == null) {
            // The same "2" type is passed here and on refresh.
            releaseTimePopup = new SelectPopupWindow(activity, "2", releaseTimeSelection);
            releaseTimePopup.showAsDropDown(releaseTimeLayout);
            updateTabs(releaseTimeTab);
            releaseTimePopup.setOnSelectListener(new SelectPopupWindow.OnSelectListener() {
                @Override
                public void onSelected(List<String> selections, String text) {
                    if (selections != null) {
                        releaseTimeSelection = selections;
                        // With no choice the label falls back to "最新发布".
                        releaseTimeText.setText(TextUtils.isEmpty(text) || text.equals("不限") ? "最新发布" : text);
                        // Only the first selected entry is sent as issuetime.
                        filterParams.put("issuetime", selections.get(0));//record params
                        applyParamsToList();
                    }
                    updateTabs(0);
                }
            });
        } else {
            if (releaseTimePopup.isShowing()) {
                updateTabs(0);
            } else {
                updateTabs(releaseTimeTab);
                releaseTimePopup.showAsDropDown(releaseTimeLayout);
                releaseTimePopup.refresh("2", releaseTimeSelection);
            }
        }
    }

    private void showMoreCondition() {
        if (moreConditionPopup == null) {
            moreConditionPopup = new ConditionPopupWindow(activity, moreConditionSelection);
            moreConditionPopup.showAsDropDown(divider);
            updateTabs(moreConditionTab);
            moreConditionPopup.setOnConditionListener(new ConditionPopupWindow.OnConditionSelectListener() {
                @Override
                public void onConditionSelected(SparseArray<String> conditions) {
                    if (conditions != null) {
                        moreConditionSelection = conditions;
                        // A missing key makes SparseArray.get return null, so null values go into
                        // the map and, through putAll, replace the host's earlier values.
                        filterParams.put("salary_min", conditions.get(0));//record params
                        filterParams.put("salary_max", conditions.get(1));//record params
                        filterParams.put("com_rewards", conditions.get(2));//record params
                        filterParams.put("workyear", conditions.get(3));//record params
                        filterParams.put("degree_id", conditions.get(4));//record params
                        filterParams.put("com_size", conditions.get(5));//record params
                        filterParams.put("property", conditions.get(6));//record params
                        filterParams.put("calling_ids", conditions.get(8));//record params
                        applyParamsToList();
                    }
                    updateTabs(0);
                }
            });
        } else {
            if (moreConditionPopup.isShowing()) {
                updateTabs(0);
            } else {
                updateTabs(moreConditionTab);
                moreConditionPopup.showAsDropDown(divider);
                moreConditionPopup.refreshConditions(moreConditionSelection);
            }
        }
    }

    /**
     * 更新所以的选项功能
     *
     * @param tab
     */
    public void updateTabs(int tab) {
        // Both colours are looked up again on every call.
        int colorAccent = ContextCompat.getColor(activity, R.color.base_color);
        int colorDivider = ContextCompat.getColor(activity, R.color.color_333333);

        // A tab is highlighted, with an up-arrow icon, when it holds a selection or is the tab
        // being opened. For example, updateTabs(2) highlights the area tab even if its label is
        // "地区".
        boolean applied = filterApplied || tab == fastSelectTab;
        fastSelectText.setTextColor(applied ? colorAccent : colorDivider);
        fastSelectText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, applied ? R.mipmap.arrow_up_icon : R.mipmap.xialax1, 0);

        // The area state comes from the label text rather than from addressSelection.
        applied = !addressText.getText().equals("地区") || tab == addressTab;
        addressText.setTextColor(applied ? colorAccent : colorDivider);
        addressText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, applied ? R.mipmap.arrow_up_icon : R.mipmap.xialax1, 0);

        // && binds tighter than ||, so this means "first entry present and non-empty" or "this tab
        // is opening".
        applied = releaseTimeSelection.size() != 0 && !TextUtils.isEmpty(releaseTimeSelection.get(0)) || tab == releaseTimeTab;
        releaseTimeText.setTextColor(applied ? colorAccent : colorDivider);
        releaseTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, applied ? R.mipmap.arrow_up_icon : R.mipmap.xialax1, 0);

        // Only the text colour changes for this tab; it has no arrow icon.
        moreConditionText.setTextColor(isMoreConditionDefault() && tab != moreConditionTab ? colorDivider : colorAccent);

        // Every popup except the one for the given tab is dismissed; with 0, all of them are.
        if (tab != fastSelectTab && fastSelectPopup != null && fastSelectPopup.isShowing()) {
            fastSelectPopup.dismiss();
        }
        if (tab != addressTab && addressPopup != null && addressPopup.isShowing()) {
            addressPopup.dismiss();
        }
        if (tab != releaseTimeTab && releaseTimePopup != null && releaseTimePopup.isShowing()) {
            releaseTimePopup.dismiss();
        }
        if (tab != moreConditionTab && moreConditionPopup != null && moreConditionPopup.isShowing()) {
            moreConditionPopup.dismiss();
        }
    }

    /**
     * Enabling sets filterApplied and highlights the tab. Disabling only stores the flag, and that
     * flag affects only a popup that has not been built yet.
     */
    public void setFastSelectEnabled(boolean enabled) {
        fastFilterEnabled = enabled;
        if (fastFilterEnabled) {
            filterApplied = true;
            updateTabs(fastSelectTab);
        }
    }

    private boolean isMoreConditionDefault() {
        if (moreConditionSelection != null && moreConditionSelection.size() > 0) {
            // A minimum of "1000" with an empty maximum still counts as default. A minimum of
            // "3000", or any maximum, does not.
            boolean selected = (!TextUtils.isEmpty(moreConditionSelection.get(0)) && !moreConditionSelection.get(0).equals("1000")) || !TextUtils.isEmpty(moreConditionSelection.get(1));
            if (selected) {
                return false;
            }
            // Keys 2 through 8 are checked; any non-empty value means a condition is set.
            for (int i = 2; i < 9; i++) {
                String temp = moreConditionSelection.get(i);
                if (!TextUtils.isEmpty(moreConditionSelection.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 把参数和值放到列表参数，并刷新列表
     */
    private void applyParamsToList() {
        // Only the two host activity types are updated. putAll merges the map, so keys not in
        // filterParams stay in the host's map.
        if (activity != null) {
            if (activity instanceof JobListActivity) {
                ((JobListActivity) activity).getQueryParams().putAll(filterParams);
                ((JobListActivity) activity).reloadJobList();
            } else if (activity instanceof BlueJobListActivity) {
                ((BlueJobListActivity) activity).getSearchParams().putAll(filterParams);
                ((BlueJobListActivity) activity).reloadList();
            }
        }
    }

    /**
     * 增加最新的快捷的关键字
     *
     * @param name 关键字名称
     */
    public void addFastReply(String name) {
        // fastSelectPopup and filterData are used directly here, so setPopupData must have run and
        // the fast-select popup must already exist.
        filterData.put(name);
        fastSelectPopup.showSearchResults(filterData, categoryName, categoryId, name);
        // Goes through the toggle in showFastSelect, so this closes the popup if it is showing and
        // opens it otherwise.
        showFastSelect();
    }

    /**
     * 关闭弹窗，或者关闭界面
     */
    public void onBackPressed() {
        // Back first closes any open popup; the activity finishes only when no popup is showing.
        boolean addressShowing = addressPopup != null && addressPopup.isShowing();
        boolean fastSelectShowing = fastSelectPopup != null && fastSelectPopup.isShowing();
        boolean releaseTimeShowing = releaseTimePopup != null && releaseTimePopup.isShowing();
        boolean moreConditionShowing = moreConditionPopup != null && moreConditionPopup.isShowing();
        if (!addressShowing && !fastSelectShowing && !releaseTimeShowing && !moreConditionShowing) {//addressPopup,fastSelectPopup,releaseTimePopup,moreConditionPopup
            activity.finish();
        } else {
            updateTabs(0);
        }
    }
}
