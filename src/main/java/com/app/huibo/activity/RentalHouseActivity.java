/*
 * Shows a paged list of rental houses loaded from the "get_rent_list" request, with a bar of four
 * filter tabs (area, price, mode, source) above it. Each tab opens a drop-down popup whose choice
 * is stored either in the shared requestParams map or as the tag of the tab's TextView. Any
 * confirmed choice reloads the list from page one. updateConditionStyles is the single place that
 * recolours the tabs, closes popups other than the one being opened and records which condition
 * popup is open. A banner shows the broker's real-name verification state read from
 * AppPreferences, refreshed after the first page loads and after a login or verification screen
 * returns.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.RentalHouseAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AreaPickerPopup;
import com.app.huibo.widget.GuideDialog;
import com.app.huibo.widget.RentHouseEntrancePopup;
import com.app.huibo.widget.RentHouseFilterPopup;
import com.app.huibo.widget.RentalConditionPopup;
import com.app.huibo.widget.SListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentalHouseActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;

    private SListView listView;
    private RentalHouseAdapter adapter;

    private TextView addressText,priceText,modeText,sourceText,identificationNoticeText;
    private RelativeLayout identificationLayout;
    private TextView identificationButton;
    private TextView selectedConditionView;
    private View anchorView;

    private AreaPickerPopup areaPopup = null;
    private RentalConditionPopup conditionPopup = null;
    private RentHouseFilterPopup filtratePopup = null;
    /**
     * Accumulates items across pages; it is cleared only when a first-page response succeeds, and
     * is handed to the adapter after every response, including failed ones.
     */
    private List<JSONObject> houseList = new ArrayList<JSONObject>();
    /**
     * Last region chosen in the area popup; element 3 is what gets sent as area_id, and the list
     * is passed back to the popup to restore its selection.
     */
    private List<String> areaList = new ArrayList<>();
    /**
     * One map reused for every request, so filters written by the popups (area_id, sex,
     * agent_type, other_require) stay in force across refreshes and later pages, while the paging
     * and tag-based keys are rewritten on each load.
     */
    private HashMap<String,String> requestParams = new HashMap<>();
    /**
     * Target name of the open price/mode popup, or "" when it is closed; toggleConditionPopup
     * compares against it so a second tap on the same tab closes the popup.
     */
    private String currentCondition = "";
    /**
     * Static and read only in the rejected case of the banner; nothing in this class assigns it.
     */
    public static String rejectReason = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rental_house);

        initViews();

        // initViews has already put the screen in loading state 1, so the list stays hidden until
        // the first response arrives.
        loadHouseList();
    }

    private void initViews() {
        initLoadingViews();
        initLoadingFailViews();
        initListView();
        addressText = (TextView) findView(R.id.tv_addressAndSize);
        priceText = (TextView) findView(R.id.tv_price);
        modeText = (TextView) findView(R.id.tv_mode);
        sourceText = (TextView) findView(R.id.tv_source);
        identificationLayout = (RelativeLayout)findView(R.id.rl_identification);
        identificationNoticeText = (TextView)findView(R.id.tv_identificationNotice);
        anchorView = findView(R.id.view_line);

        identificationButton = (TextView)findViewWithClick(R.id.tv_identification,true);

        findViewWithClick(R.id.iv_moreAboutRental,true);
        findViewWithClick(R.id.iv_releaseRental,true);

        findViewWithClick(R.id.iv_back,true);
        findViewWithClick(R.id.ll_price,true);
        findViewWithClick(R.id.ll_mode,true);
        findViewWithClick(R.id.ll_source,true);
        findViewWithClick(R.id.ll_selectAddress,true);

        // Kept hidden until refreshIdentificationState runs, which happens after a successful
        // first page or a returned login/verification screen.
        identificationLayout.setVisibility(View.GONE);
        showLoadingState(1);
    }

    // 初始化ListView相关信息
    private void initListView() {

        // The guide dialog appears whenever the stored flag is false; this class never sets that
        // flag itself.
        if(!AppPreferences.getRentalHouseFlag()){
            new GuideDialog(this,"8").show();
        }

        listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        listView.setSwipeRefreshLayout(refreshLayout);

        adapter = new RentalHouseAdapter(this);
        listView.setAdapter(adapter);

        // Pull-down restarts at page 1 with an empty updateflag, so the response is treated as a
        // fresh list and its "time" becomes the new updateflag.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                pageIndex = 1 ;
                defaultText = "" ;
                loadHouseList();
            }
        });

        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // The page number is advanced before the request; loadHouseList steps it back if
                // that page fails, so the next pull-up retries the same page.
                pageIndex++;
                loadHouseList();
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.iv_back: this.onBackPressed(); break;
            case R.id.ll_selectAddress: toggleAreaCondition("clickAddressCondition"); break;
            case R.id.ll_source: toggleFiltrateCondition("clickFiltrateCondition"); break;
            case R.id.ll_mode: toggleConditionPopup("clickModeCondition"); break;
            case R.id.ll_price: toggleConditionPopup("clickPriceCondition"); break;
            case R.id.iv_moreAboutRental:
                // Closes any open filter popup and resets tab styles before the entrance popup is
                // shown.
                updateConditionStyles("");
                new RentHouseEntrancePopup(RentalHouseActivity.this).showAsDropDown(view);
                break;
            case R.id.iv_releaseRental:
                // Publishing needs a stored token; without one the login screen opens with request
                // code 257.
                if(!TextUtils.isEmpty(AppPreferences.getTokens())){
                    CommonUtils.launchActivity(this, FaBuFangYuanActivity.class);
                }else {
                    CommonUtils.launchActivityForResult(this,LoginActivity.class,257);
                }
                break;
            case R.id.tv_identification:
                // Both login and the broker screen use request code 257, so returning with
                // RESULT_OK from either one refreshes the banner.
                if(TextUtils.isEmpty(AppPreferences.getTokens())){
                    CommonUtils.launchActivityForResult(this,LoginActivity.class,257);
                }else {
                    CommonUtils.launchActivityForResult(this,RentHouseBrokerActivity.class,257);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 257 && resultCode == RESULT_OK){
            // Only re-reads the stored state from preferences; no request is made here.
            refreshIdentificationState();
        }
    }

    private void loadHouseList() {
        // Paging and updateflag are rewritten on every call, while fee_id and type_id come from
        // the tags that the condition popup sets on the price and mode tabs.
        requestParams.put("page_pageno", pageIndex + "");
        requestParams.put("page_pagesize", pageSize + "");
        requestParams.put("updateflag", defaultText);
        requestParams.put("rent_type", "2");
        requestParams.put("fee_id", CommonUtils.getViewTag(priceText));
        requestParams.put("type_id", CommonUtils.getViewTag(modeText));
        ApiClient.postRequest(this, "get_rent_list", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    int dataLength = 0 ;
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.optBoolean("success");
                    if(success){
                        // A page number of 1 or less marks a fresh list: the server "time" is kept
                        // as updateflag for later pages and old items are dropped. Example:
                        // refresh sends updateflag "", the reply carries time T, and page 2 then
                        // sends updateflag T.
                        if(pageIndex <= 1){
                            pageIndex = 1 ;
                            defaultText = jsonObject.optString("time");
                            houseList.clear();
                        }
                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        dataLength = dataArray.length();
                        for (int i = 0; i < dataLength; i++) {
                            JSONObject item = dataArray.optJSONObject(i);
                            houseList.add(item);
                        }

                        // Only the first page stores the "rend_data" user info and refreshes the
                        // banner, so paging further does not repeat that work.
                        if(pageIndex == 1){
                            JSONObject item = jsonObject.optJSONObject("rend_data");
                            AppPreferences.applyUserInfoJson(item.toString());
                            refreshIdentificationState();
                        }
                    } else if(pageIndex > 1){
                        // A failed later page rolls the number back. Example: pageIndex 3 fails,
                        // becomes 2, and the next pull-up asks for 3 again.
                        pageIndex--;
                    }

                    // Tells the list whether the request succeeded and whether this page brought
                    // any items.
                    listView.onLoadDataOver(success,dataLength > 0);
                    // Items already shown keep the list visible even when this request failed,
                    // with only a toast; an empty list shows state 3 with either the empty-result
                    // text or the server's msg.
                    if(houseList.size() > 0){
                        showLoadingState(2);
                        if(!success){
                            ToastUtils.showToast("加载数据失败!");
                        }
                    }else {
                        String msg = success ? "暂无信息！":jsonObject.optString("msg");
                        showLoadingState(3,msg);
                    }
                } catch (JSONException e){
                    // A parse error rolls back a later page like a failed reply, but always
                    // switches to error state 3, which hides the list even if earlier pages had
                    // items.
                    if(pageIndex > 1){
                        pageIndex--;
                    }
                    showLoadingState(3,"对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }finally {
                    // Runs on every outcome, so the spinner always stops and the adapter always
                    // receives the current list.
                    refreshLayout.setRefreshing(false);
                    adapter.setData(houseList);
                }
            }
        });
    }

    // 检查中介的审核状态
    private void refreshIdentificationState(){
        String state = AppPreferences.getRentalSourceStatus();
        // Layout and button are made visible first; individual cases below hide them again.
        identificationLayout.setVisibility(View.VISIBLE);
        identificationButton.setVisibility(View.VISIBLE);
        // Any state other than approved resets the shown flag from "1" to "0", so a later approval
        // shows its dialog exactly once. Example: state "0" sets the flag to "0", state "1" then
        // shows the dialog and sets "1", and a further "1" shows nothing.
        if(!"1".equals(state)){
            if("1".equals(AppPreferences.getShowHouseSource())){
                AppPreferences.setShowHouseSource("0");
            }
        }
        switch (state) {
            case "-1":
                identificationNoticeText.setText("未进行实名认证，发布房源将不会对外展示");
                identificationButton.setText("去认证");
                break;
            case "0":
                identificationNoticeText.setText("实名认证中，请耐心等候");
                // While verification is pending there is nothing to act on, so only the notice
                // remains.
                identificationButton.setVisibility(View.GONE);
                break;
            case "1":
                // Approved brokers get no banner; the texts set below are invisible while the
                // layout is gone.
                identificationLayout.setVisibility(View.GONE);
                identificationNoticeText.setText("未进行实名认证，发布房源将不会对外展示");
                identificationButton.setText("去认证");
                if(AppPreferences.getShowHouseSource().equals("0")){
                    showMessageDialog("实名认证已通过，您的房源已对外展示");
                    AppPreferences.setShowHouseSource("1");
                }
                break;
            case "2":
                identificationButton.setText("重新认证");
                identificationNoticeText.setText("实名认证已拒绝："+ rejectReason);
                break;
            default:
                identificationNoticeText.setText("未进行实名认证，发布房源将不会对外展示");
                identificationButton.setText("去认证");
                break;
        }
    }

    /**
     * The parameter is the tab name passed to updateConditionStyles and shadows the field of the
     * same name.
     */
    private void toggleAreaCondition(String currentCondition){
        if(areaPopup == null){
            String areaSource = "zufang_chongqing_area";  // 默认值
            // The area data source follows the stored city code prefix: "15" selects the chengdu
            // source, and "03" or any other prefix keeps the chongqing source.
            if(AppPreferences.getHistoryLocationCityCode().startsWith("03")){
                areaSource = "zufang_chongqing_area";
            } else if(AppPreferences.getHistoryLocationCityCode().startsWith("15")){
                areaSource = "zufang_chengdu_area";
            }
            areaPopup = new AreaPickerPopup(this,areaSource,areaList,"");
            areaPopup.showAsDropDown(anchorView);
            // Styling after showing keeps this popup open while closing the source and condition
            // popups, since the address target dismisses both.
            updateConditionStyles(currentCondition);

            areaPopup.setOnRegionSelectedListener(new AreaPickerPopup.OnRegionSelectedListener() {
                @Override
                public void onSelected(List<String> areaList) {
                    if(areaList != null){
                        RentalHouseActivity.this.areaList = areaList;
                        // Element 3 of the selection becomes both the request's area_id and the
                        // address tab's tag, which updateConditionStyles uses for highlighting;
                        // the list must therefore hold at least four entries.
                        requestParams.put("area_id", areaList.get(3));
                        addressText.setTag(areaList.get(3));
                        // Reused as "reload from page 1": it resets paging and the updateflag,
                        // shows loading and requests again.
                        onLoadingFailClick();
                    }
                    updateConditionStyles("");
                }
            });
        }else {
            // Later taps reuse the same popup: reopen it with the saved selection, or close it if
            // it is already showing.
            if(!areaPopup.isShowing()){
                updateConditionStyles(currentCondition);
                areaPopup.showAsDropDown(anchorView);
                areaPopup.updateSelection(areaList);
            }else {
                updateConditionStyles("");
            }
        }
    }
    private void toggleFiltrateCondition(String currentCondition){
        if(filtratePopup == null){
            filtratePopup = new RentHouseFilterPopup(this);
            filtratePopup.showAsDropDown(anchorView);
            updateConditionStyles(currentCondition);
            filtratePopup.setListener(new RentHouseFilterPopup.FilterConfirmListener() {
                @Override
                public void onFilterConfirm(String sex, String agent_type, String other_require) {
                    // Stored straight into requestParams, so these values ride along on every
                    // later request until changed.
                    requestParams.put("sex",sex);
                    requestParams.put("agent_type",agent_type);
                    requestParams.put("other_require",other_require);
                    // Sex "1" and other "0" are the 不限 defaults, so they count as no filter.
                    sourceText.setTag("1".equals(sex) && TextUtils.isEmpty(agent_type)
                            && (TextUtils.isEmpty(other_require) || "0".equals(other_require)) ? "" : "1");
                    // Reloads from page 1 with the new filter values.
                    onLoadingFailClick();
                    updateConditionStyles("");
                }
            });
        }else {
            if(!filtratePopup.isShowing()){
                updateConditionStyles(currentCondition);
                filtratePopup.showAsDropDown(anchorView);
                // The popup is reset from the values last written into requestParams, not from its
                // own previous state.
                filtratePopup.restoreSelection(
                        CommonUtils.getMapValue(requestParams,"sex"),
                        CommonUtils.getMapValue(requestParams,"agent_type"),
                        CommonUtils.getMapValue(requestParams,"other_require")
                        );
            }else {
                updateConditionStyles("");
            }
        }
    }

    // 显示筛选项
    private void toggleConditionPopup(String targetCondition) {
        // Must run first so selectedConditionView is the tab whose tag this popup reads and
        // writes.
        selectConditionView(targetCondition);
        if (conditionPopup == null) {
            // One popup serves both price and mode, created lazily with the tab's current tag as
            // its selection.
            conditionPopup = new RentalConditionPopup(this, targetCondition, CommonUtils.getViewTag(selectedConditionView));
            conditionPopup.showAsDropDown(anchorView);
            updateConditionStyles(targetCondition);
            conditionPopup.setListener(new RentalConditionPopup.ConditionListener() {
                @Override
                public void onConditionSelected(String itemTag, String itemValue) {
                    // The tag on the tab is what loadHouseList sends as fee_id or type_id.
                    selectedConditionView.setTag(itemTag);
                    onLoadingFailClick();
                    updateConditionStyles("");
                }
            });
        } else if(currentCondition.equals(targetCondition)){
            updateConditionStyles("");
        } else {
            // Switching between price and mode keeps the popup and reloads its content for the new
            // tab.
            updateConditionStyles(targetCondition);
            conditionPopup.showAsDropDown(anchorView);
            conditionPopup.update(targetCondition, CommonUtils.getViewTag(selectedConditionView));
        }
    }

    private void selectConditionView(String selectedCondition) {
        // Names not matched here leave selectedConditionView unchanged.
        if (selectedCondition.equals("clickPriceCondition")) {
            selectedConditionView = priceText;
        } else if (selectedCondition.equals("clickModeCondition")) {
            selectedConditionView = modeText;
        } else if (selectedCondition.equals("clickFiltrateCondition")) {
            selectedConditionView = sourceText;
        }else if(selectedCondition.equals("clickAddressCondition")){
            selectedConditionView = addressText;
        }
    }

    // 修改筛选样式
    private void updateConditionStyles(String searchTarget) {
        int activeColor = ContextCompat.getColor(this, R.color.base_color);
        int defaultColor = ContextCompat.getColor(this, R.color.color_333333);

        String addressTag = CommonUtils.getViewTag(addressText);

        // A tab is highlighted when it is the one being opened or when its tag is non-empty,
        // meaning a filter is set.
        boolean priceActive = !TextUtils.isEmpty(CommonUtils.getViewTag(priceText));
        boolean modeActive = !TextUtils.isEmpty(CommonUtils.getViewTag(modeText));
        boolean sourceActive = !TextUtils.isEmpty(CommonUtils.getViewTag(sourceText));
        boolean addressActive;
        // The address tab counts as active when it is the target or its tag is set to something
        // other than "0300" or "1501", which are both treated as unfiltered.
        if(searchTarget.equals("clickAddressCondition") || (!TextUtils.isEmpty(addressTag) && !(addressTag.equals("0300") || addressTag.equals("1501")))){
            addressActive = true;
        }else {
            addressActive = false;
        }

        priceActive = searchTarget.equals("clickPriceCondition") || priceActive;
        modeActive = searchTarget.equals("clickModeCondition") || modeActive;
        sourceActive = searchTarget.equals("clickFiltrateCondition") || sourceActive;

        addressText.setTextColor(addressActive ? activeColor : defaultColor);
        addressText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,addressActive ? R.mipmap.arrow_up_icon : R.mipmap.xialax1,0);

        priceText.setTextColor(priceActive ? activeColor : defaultColor);
        priceText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,priceActive ? R.mipmap.arrow_up_icon : R.mipmap.xialax1,0);

        modeText.setTextColor(modeActive ? activeColor : defaultColor);
        modeText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,modeActive ? R.mipmap.arrow_up_icon : R.mipmap.xialax1,0);

        sourceText.setTextColor(sourceActive ? activeColor : defaultColor);
        sourceText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,sourceActive ? R.mipmap.arrow_up_icon : R.mipmap.xialax1,0);

        // Area and source popups are closed unless they are the target, so at most one of them
        // stays open.
        if(!searchTarget.equals("clickAddressCondition") && areaPopup != null && areaPopup.isShowing()){
            areaPopup.dismiss();
        }
        if(!searchTarget.equals("clickFiltrateCondition") && filtratePopup != null && filtratePopup.isShowing()){
            filtratePopup.dismiss();
        }

        // The condition popup is closed only for "" or the address target; any other target leaves
        // it as is and is recorded in currentCondition. Example: calling with "" and every popup
        // open closes all three and leaves currentCondition "".
        if ((searchTarget.equals("") || searchTarget.equals("clickAddressCondition")) && conditionPopup != null && conditionPopup.isShowing()) {
            currentCondition = "";
            conditionPopup.dismiss();
        } else {
            currentCondition = searchTarget;
        }
    }

    @Override
    public void showLoadingState(int state, String msg) {
        super.showLoadingState(state, msg);
        boolean success = state == 2;
        // The refreshable list is shown only in state 2; every other state hides it behind the
        // base loading or error views.
        refreshLayout.setVisibility(success ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        // Resetting the page and updateflag makes the next response replace the list rather than
        // append to it.
        pageIndex = 1;
        defaultText = "";
        showLoadingState(1);
        loadHouseList();
    }

    @Override
    public void onBackPressed() {
        // The first Back press closes any open popup and resets tab styles; only a press with no
        // popup open finishes the activity.
        boolean areaShowing = areaPopup != null && areaPopup.isShowing();
        boolean filtrateShowing = filtratePopup != null && filtratePopup.isShowing();
        boolean conditionShowing = conditionPopup != null && conditionPopup.isShowing();
        if(areaShowing || conditionShowing || filtrateShowing){
            updateConditionStyles("");
        }else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Closes every popup and resets the tab styles whenever the activity is paused.
        updateConditionStyles("");
        super.onPause();
    }
}
