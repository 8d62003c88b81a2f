/*
 * Shows a paged list of companies fetched from the "search_company" endpoint, either with a filter
 * bar for size, nature and industry or, when params carry "whichPage" equal to
 * "SearchCompanyActivity", with a back button and no filter bar. First-page loads go through
 * fetchLocationThenRequest, which waits for a location callback, copies stored coordinates into
 * mapX and mapY and then calls requestCompanies. The next-page pull calls requestCompanies
 * directly with the coordinates already held. requestCompanies writes paging, keyword, filters and
 * coordinates into the shared params map, posts it, then replaces or extends companies and hands
 * that list to the current adapter. The three filter popups share updateFilterHighlights, which
 * colors the labels and dismisses every popup but the one being opened.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.CompanySearchAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.IndustryPopup;
import com.app.huibo.widget.SListView;
import com.app.huibo.widget.ScreenListPopup;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐公司/搜索公司Fragment
 */

public class SearchCompanyFragment extends BaseFragment implements View.OnClickListener, MainActivity.BackListener {

    private EditText keywordInput;
    private TextView sizeText, natureText, industryText;
    private ImageView backButton;
    private ImageView sizeArrow, natureArrow, industryArrow;
    private LinearLayout sizeLayout, natureLayout, industryLayout;
    private SListView listView;
    private RelativeLayout conditionTitleLayout;
    /**
     * Replaced by a new instance in resetAndSearch; the response callback reads this field when it
     * finishes, so it always fills whichever adapter is current at that moment.
     */
    private CompanySearchAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 数据源
     */
    private List<JSONObject> companies = new ArrayList<>();

    /**
     * 保存页面间传递的参数
     */
    private HashMap<String, String> params = new HashMap<>();

    /**
     * 搜索类型
     */
    private String searchType = "";

    /**
     * 公司规模选择框
     */
    private ScreenListPopup sizePopup = null;
    /**
     * 公司性质选择框
     */
    private ScreenListPopup naturePopup = null;

    /**
     * 行业选择框
     */
    private IndustryPopup industryPopup = null;

    /**
     * 搜索条件
     */
    private List<String> sizeSelection = new ArrayList<>(), natureSelection = new ArrayList<>(), industrySelection = new ArrayList<>();
    // 公司规模字段，公司性质字段

    /**
     * 定位地图X坐标和Y坐标
     */
    private double mapX, mapY;

    /**
     * City code copied from AppPreferences at each first-page load; refreshIfChanged compares it
     * with the stored value to decide whether to reload.
     */
    private String cachedStamp = "";

    /**
     * Replaced in bindViews by the "is_famous" entry of params and sent back under the same key on
     * every request.
     */
    private String isFamous = "0";

    /**
     * Taken from the "search_type" entry of params and sent back unchanged; it is separate from
     * searchType, which is sent as "searchtype" and becomes "company" after a keyword search
     * returns.
     */
    private String searchTypeCode = "0";

    /**
     * Set by applyPageMode: true when the filter bar is shown. Every adapter created here receives
     * it through setRecommendMode.
     */
    private boolean showConditionBar;


    /**
     * @param params 搜索交互需要的参数
     */
    public static SearchCompanyFragment newInstance(HashMap<String, String> params) {

        SearchCompanyFragment fragment = new SearchCompanyFragment();

        // The map is stored under "data" only when non-null; without arguments onCreate keeps the
        // empty params map created by the field initializer.
        if (params != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", params);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    /**
     * Kept across onCreateView calls so the inflated views, adapter and loaded rows survive when
     * the fragment's view is recreated.
     */
    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Arguments are read before super.onCreate; the cast relies on newInstance having stored a
        // HashMap under "data".
        if (getArguments() != null)
            params = (HashMap<String, String>) getArguments().getSerializable("data");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates, binds views and starts the first load; later calls reuse
        // rootView as it is.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search_company, null);
            bindViews();
            loadFirstPage();
        }

        // A reused rootView may still be attached to its previous container, and adding a view
        // that already has a parent throws, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();

        if (parent != null) {
            parent.removeView(rootView);
        }

        // On the first call this does nothing, because loadFirstPage has just set cachedStamp to
        // the current city code; on reuse it reloads if the code has changed since.
        refreshIfChanged();

        return rootView;
    }

    private void bindViews() {
        // applyPageMode needs conditionTitleLayout and backButton bound, so the view lookups come
        // first and setupListView runs last.
        initLoadingViews(rootView);
        initLoadingFailViews(rootView);
        sizeText = findChildView(rootView, R.id.tv_companySize);
        natureText = findChildView(rootView, R.id.tv_companyNature);
        industryText = findChildView(rootView, R.id.tv_companyIndustry);
        sizeArrow = findChildView(rootView, R.id.iv_companySize);
        natureArrow = findChildView(rootView, R.id.iv_companyNature);
        industryArrow = findChildView(rootView, R.id.iv_companyIndustry);
        conditionTitleLayout = findChildView(rootView, R.id.rl_conditionTitle);
        backButton = findChildViewWithClick(rootView, R.id.iv_back, true);
        keywordInput = findChildViewWithClick(rootView, R.id.et_key, true);
        sizeLayout = findChildViewWithClick(rootView, R.id.ll_companySize, true);
        natureLayout = findChildViewWithClick(rootView, R.id.ll_companyNature, true);
        industryLayout = findChildViewWithClick(rootView, R.id.ll_companyIndustry, true);

        // Only a MainActivity host gets this fragment as its back listener; in any other host,
        // open popups close only through the filter taps.
        if (getActivity() instanceof MainActivity) {

            MainActivity mainActivity = (MainActivity) getActivity();

            mainActivity.setBackListener(this);
        }

        keywordInput.setText(CommonUtils.getMapValue(params, "keyword"));

        searchType = CommonUtils.getMapValue(params, "searchtype");

        isFamous = CommonUtils.getMapValue(params, "is_famous");

        searchTypeCode = CommonUtils.getMapValue(params, "search_type");

        applyPageMode();

        setupListView();
    }

    private void setupListView() {
        listView = findChildView(rootView, R.id.listView);
        swipeRefreshLayout = findChildView(rootView, R.id.swipeRefreshLayout);

        adapter = new CompanySearchAdapter(getActivity());
        listView.setSwipeRefreshLayout(swipeRefreshLayout);
        listView.setAdapter(adapter);
        adapter.setRecommendMode(showConditionBar);

        // Pull-down restarts from page 1 with an empty update flag and re-reads the location
        // before requesting.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                pageIndex = 1;
                defaultText = "";
                fetchLocationThenRequest();
            }
        });


        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // pageIndex is advanced before the request; requestCompanies steps it back when
                // that page fails, so the next pull asks for the same page again.
                pageIndex++;
                requestCompanies();
            }
        });
    }

    /**
     * Records the current city code and requests page 1. The loading view is shown only when no
     * rows are held yet, so a reload keeps the old list visible until the response arrives.
     */
    private void loadFirstPage() {
        cachedStamp = AppPreferences.getHistoryLocationCityCode();
        if (companies == null || companies.size() <= 0) {
            showLoadingState(1, "努力加载中...");
        }
        pageIndex = 1;
        defaultText = "";
        fetchLocationThenRequest();
    }

    private void refreshIfChanged() {
        // Reloads only when a city code was recorded before, it differs from the one now stored,
        // and the filter bar is visible; in back-button mode a city change never triggers a reload
        // here.
        if (!TextUtils.isEmpty(cachedStamp) && !cachedStamp.equals(AppPreferences.getHistoryLocationCityCode())) {
            if (conditionTitleLayout.getVisibility() == View.VISIBLE) {
                loadFirstPage();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // With the filter bar shown, the tap closes any popup and opens the search screen for
            // a result under request code 257, handled in onActivityResult; otherwise it opens the
            // search screen and finishes the hosting activity.
            case R.id.et_key:
                Intent intent = new Intent(getActivity(), HomePageSearchActivity.class);
                if (conditionTitleLayout.getVisibility() == View.VISIBLE) {
                    updateFilterHighlights(0);
                    intent.putExtra("comeFromThatActivity", SearchCompanyFragment.class.getSimpleName());
                    startActivityForResult(intent, 257);
                } else {
                    intent.putExtra("comeFromThatActivity", SearchCompanyActivity.class.getSimpleName());
                    startActivity(intent);
                    getActivity().finish();
                }
                break;
            case R.id.iv_back:
                getActivity().finish();
                break;
            case R.id.ll_companyIndustry:
                // Each filter popup is built, shown and given its listener on the first tap. Later
                // taps toggle it: a tap while it is open passes 0, which dismisses it, and a tap
                // while it is closed refreshes its selection and shows it again.
                if (industryPopup == null) {
                    industryPopup = new IndustryPopup(getActivity(), industrySelection);
                    industryPopup.showAsDropDown(industryLayout);
                    updateFilterHighlights(3);
                    industryPopup.setListener(new IndustryPopup.IndustryListener() {
                        @Override
                        public void onIndustriesSelected(List<String> list) {
                            // The industry listener takes over the list the popup returns, so
                            // industrySelection can hold several ids, while size and nature keep
                            // one.
                            industrySelection = list;
                            updateFilterHighlights(0);
                            resetAndSearch();
                        }
                    });
                } else {
                    if (industryPopup.isShowing()) {
                        updateFilterHighlights(0);
                    } else {
                        industryPopup.update(industrySelection);
                        industryPopup.showAsDropDown(industryLayout);
                        updateFilterHighlights(3);
                    }
                }
                break;
            case R.id.ll_companyNature:
                if (naturePopup == null) {
                    naturePopup = new ScreenListPopup(getActivity(), "2", natureSelection);
                    naturePopup.showAsDropDown(natureLayout);
                    updateFilterHighlights(2);
                    naturePopup.setListener(new ScreenListPopup.ScreenItemListener() {
                        @Override
                        public void onItemSelected(String typeId, String text) {
                            // Nature keeps a single id: the list is cleared, refilled with the
                            // chosen id, and the whole result set is reloaded from page 1.
                            natureSelection.clear();
                            natureSelection.add(typeId);
                            updateFilterHighlights(0);
                            resetAndSearch();
                        }
                    });
                } else {
                    if (naturePopup.isShowing()) {
                        updateFilterHighlights(0);
                    } else {
                        updateFilterHighlights(2);
                        naturePopup.showAsDropDown(natureLayout);
                        naturePopup.update("2", natureSelection);
                    }
                }
                break;
            case R.id.ll_companySize:
                if (sizePopup == null) {
                    sizePopup = new ScreenListPopup(getActivity(), "1", sizeSelection);
                    sizePopup.setBackgroundDrawable(null);
                    sizePopup.showAsDropDown(sizeLayout);
                    updateFilterHighlights(1);
                    sizePopup.setListener(new ScreenListPopup.ScreenItemListener() {
                        @Override
                        public void onItemSelected(String typeId, String text) {
                            // Size works like nature: one id replaces any earlier choice before
                            // the reload from page 1.
                            sizeSelection.clear();
                            sizeSelection.add(typeId);
                            updateFilterHighlights(0);
                            resetAndSearch();
                        }
                    });
                } else {
                    if (sizePopup.isShowing()) {
                        updateFilterHighlights(0);
                    } else {
                        updateFilterHighlights(1);
                        sizePopup.showAsDropDown(sizeLayout);
                        sizePopup.update("1", sizeSelection);
                    }
                }
                break;
        }
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();

        // A retry from the failure view restarts at page 1 with a fresh location lookup, showing
        // the loading view first.
        showLoadingState(1, "努力加载中...");

        pageIndex = 1;
        defaultText = "";
        fetchLocationThenRequest();
    }

    @Override
    public void onResume() {
        super.onResume();

        String pageName = "推荐公司";

        // recordPageStart here pairs with recordPageEnd in onPause under the same page name, so
        // the statistics SDK can time each visit.
        MiStatInterface.recordPageStart(getActivity(), pageName);
    }

    @Override
    public void onPause() {
        super.onPause();

        String pageName = "推荐公司";

        MiStatInterface.recordPageEnd(getActivity(), pageName);
    }

    /**
     * 搜索回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 257:

                // Only a successful return from the keyword search applies: the returned keyword
                // fills the input, all three filters are cleared and their labels reset, and page
                // 1 is reloaded.
                if (Activity.RESULT_OK == resultCode) {

                    searchType = "company";

                    String keyWords = data.getStringExtra("keyword");

                    keywordInput.setText(keyWords);

                    industrySelection.clear();
                    sizeSelection.clear();
                    natureSelection.clear();

                    updateFilterHighlights(0);
                    resetAndSearch();
                }

                break;
            default:
        }
    }

    @Override
    public void showLoadingState(int state, String hint) {
        super.showLoadingState(state, hint);

        // The list container is visible only in state 2, which requestCompanies sets whenever it
        // holds rows; every other state hides it.
        swipeRefreshLayout.setVisibility(2 == state ? View.VISIBLE : View.GONE);
    }

    /**
     * 1.弹出选择框的高亮显示
     * 2.同一时间只能弹出一个选择框,提交后关闭其他框
     *
     * @param whatPopup 0 1 2 3
     */
    private void updateFilterHighlights(int whatPopup) {

        // Openers pass their popup's index (1 size, 2 nature, 3 industry) and closers pass 0, so
        // the static MainActivity.interceptBack flag is true only while a filter popup is meant to
        // be open.
        MainActivity.interceptBack = whatPopup != 0;

        // A label turns the base color and its arrow points up when its filter has a non-empty
        // first id or its popup is the one being opened. For example, whatPopup 2 with no size or
        // industry chosen highlights only nature.
        sizeText.setTextColor((sizeSelection.size() > 0 && !sizeSelection.get(0).equals("")) || whatPopup == 1 ?
                ContextCompat.getColor(getActivity(), R.color.base_color) : Color.parseColor("#3d4b4d"));
        sizeArrow.setImageResource(sizeSelection.size() > 0 && !sizeSelection.get(0).equals("") || whatPopup == 1 ?
                R.mipmap.arrow_up_icon : R.mipmap.xialax1);

        natureText.setTextColor((natureSelection.size() > 0 && !natureSelection.get(0).equals("")) || whatPopup == 2 ?
                ContextCompat.getColor(getActivity(), R.color.base_color) : Color.parseColor("#3d4b4d"));
        natureArrow.setImageResource(natureSelection.size() > 0 && !natureSelection.get(0).equals("") || whatPopup == 2 ?
                R.mipmap.arrow_up_icon : R.mipmap.xialax1);

        industryText.setTextColor((industrySelection.size() > 0 && !industrySelection.get(0).equals("")) || whatPopup == 3 ?
                ContextCompat.getColor(getActivity(), R.color.base_color) : Color.parseColor("#3d4b4d"));
        industryArrow.setImageResource(industrySelection.size() > 0 && !industrySelection.get(0).equals("")|| whatPopup == 3 ?
                R.mipmap.arrow_up_icon : R.mipmap.xialax1);

        // Every popup other than the one named by whatPopup is dismissed; passing 0 dismisses all
        // three.
        if (whatPopup != 1 && sizePopup != null && sizePopup.isShowing())
            sizePopup.dismiss();
        if (whatPopup != 2 && naturePopup != null && naturePopup.isShowing())
            naturePopup.dismiss();
        if (whatPopup != 3 && industryPopup != null && industryPopup.isShowing())
            industryPopup.dismiss();
    }

    private void resetAndSearch() {

        // Starts a filtered search over: page 1, empty update flag, loading view, and a new
        // adapter on the list so the previous query's rows disappear at once; companies itself is
        // cleared only when page 1 arrives successfully.
        pageIndex = 1;
        defaultText = "";

        showLoadingState(1);
        adapter = null;
        adapter = new CompanySearchAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setRecommendMode(showConditionBar);
        fetchLocationThenRequest();
    }

    /**
     * 隐藏弹出的Popup(条件栏消失)
     */
    private void hideOpenPopups() {
        // Highlights are reset only when some popup is open, so a back press with nothing open
        // leaves interceptBack and the label colors unchanged.
        boolean industryShowing = industryPopup != null && industryPopup.isShowing();
        boolean sizeShowing = sizePopup != null && sizePopup.isShowing();
        boolean natureShowing = naturePopup != null && naturePopup.isShowing();
        if (industryShowing || natureShowing || sizeShowing) {
            updateFilterHighlights(0);
        }
    }


    /**
     * 搜索公司数据
     */
    private void requestCompanies() {

        // params is the map received through the arguments, so each request overwrites these keys
        // in place, and any other entries the caller supplied, such as "whichPage", stay in the
        // map passed to ApiClient.post.
        params.put("page_pageno", pageIndex + "");
        params.put("page_pagesize", pageSize + "");
        // Empty for page 1; afterwards it holds the "time" value returned with page 1, so later
        // pages send that value back.
        params.put("updateflag", defaultText);
        params.put("searchtype", searchType);

        params.put("keyword", keywordInput.getText().toString());
        params.put("size_id", sizeSelection.size() > 0 ? sizeSelection.get(0) : "");
        params.put("com_property", natureSelection.size() > 0 ? natureSelection.get(0) : "");
        String callingId = "";
        // Industry ids are joined with a trailing comma: ids a and b give "a,b,", and no ids give
        // an empty string.
        for (int i = 0; i < industrySelection.size(); i++) {
            callingId += industrySelection.get(i);
            callingId += ",";
        }
        params.put("calling_id", callingId);

        params.put("is_famous", isFamous);
        params.put("search_type", searchTypeCode);
        // mapX and mapY stay 0.0 until a location callback supplies values, and are sent in their
        // double string form, such as "0.0".
        params.put("map_x", mapX + "");
        params.put("map_y", mapY + "");
        params.put("is_simple", AppPreferences.getChange() ? "1" : "0");

        ApiClient.post(getActivity(), "search_company", params, new StringCallback() {

            @Override
            public void onResult(String result) {

                try {

                    JSONObject jsonObject = new JSONObject(result);

                    boolean success = jsonObject.optBoolean("success");

                    int len = 0;
                    if (success) {

                        // Page 1 replaces the list and keeps the server "time" as the update flag
                        // for the pages after it; later pages only append.
                        if (pageIndex == 1) {
                            pageIndex = 1;
                            defaultText = jsonObject.optString("time");
                            companies.clear();
                        }

                        JSONArray array = jsonObject.optJSONArray("data");
                        len = array.length();
                        for (int i = 0; i < len; i++) {
                            companies.add(array.optJSONObject(i));
                        }
                    }

                    // The list view is told whether the request succeeded and whether any rows
                    // came back; a failed later page is then stepped back.
                    listView.onLoadDataOver(success, len > 0);
                    if (!success && pageIndex > 1) {
                        pageIndex--;
                    }

                    // Rows already held keep the list visible even on failure, with a toast; only
                    // an empty list shows the message view, using "msg" from a failed response.
                    if (companies.size() > 0) {
                        showLoadingState(2);
                        if (!success) {
                            ToastUtils.showToast("加载数据失败!");
                        }
                    } else {

                        String hint = success ? "暂无信息！" : jsonObject.optString("msg");

                        showLoadingState(3, hint);
                    }
                } catch (Exception e) {
                    // A response that cannot be parsed is handled like a failed page: the page
                    // number is stepped back and any rows already held stay on screen.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    listView.onLoadDataOver(false, false);
                    if (companies.size() > 0) {
                        showLoadingState(2);
                        ToastUtils.showToast("加载数据失败!");
                    } else {
                        showLoadingState(3, "对不起，没找到您要的信息");
                    }

                    e.getLocalizedMessage();
                } finally {
                    // Runs on every outcome, stopping the refresh spinner and pushing companies
                    // into the current adapter, so a freshly reset adapter is filled even after an
                    // error.
                    swipeRefreshLayout.setRefreshing(false);
                    adapter.setCompanies(companies);
                }

            }
        });
    }

    /**
     * 请求定位后再做搜索
     */
    private void fetchLocationThenRequest() {
        // The request runs whether or not the lookup succeeded; a stored value is parsed only when
        // non-empty, so an empty one keeps the previous mapX or mapY.
        LocationHelper.getInstance().requestLocation(getActivity(), new LocationHelper.LocationCallback() {
            @Override
            public void onLocationResult(boolean success) {
                String sy = StatParams.get("1");
                String sx = StatParams.get("2");
                if (!TextUtils.isEmpty(sy)) {
                    mapY = Double.valueOf(sy);
                }
                if (!TextUtils.isEmpty(sx)) {
                    mapX = Double.valueOf(sx);
                }
                requestCompanies();
            }
        });
    }

    /**
     * 点击返回，隐藏弹出框
     */
    @Override
    public void onBack() {
        // Reached through MainActivity's back listener; it closes any open filter popup and clears
        // interceptBack.
        hideOpenPopups();
    }

    private void applyPageMode() {
        if (params != null) {
            // A "whichPage" of "SearchCompanyActivity" hides the filter bar and shows the back
            // button, and any other value does the opposite. The bar's visibility later decides
            // the keyword-tap behavior and whether a city change reloads.
            String pageType = CommonUtils.getMapValue(params, "whichPage");
            if (!TextUtils.isEmpty(pageType) && pageType.equals("SearchCompanyActivity")) {
                showConditionBar = false;
                conditionTitleLayout.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else {
                showConditionBar = true;
                conditionTitleLayout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
            }
        }
    }
}
