/*
 * Search entry screen with a position mode and a company mode, plus a blue-job variant chosen from
 * preferences. History for each variant is one semicolon-separated file whose entries end in
 * "/job" or "/company". loadHistory splits that file into two lists, and showHistory renders the
 * list for the current mode. Hot searches come from a raw JSON resource. Typing sends
 * like_position requests whose suggestions replace the history view. startSearch either returns
 * the keyword as a result or opens the matching list screen, and finishes in both cases.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.HomePageSearchAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.widget.AutoLineFeedWidget;
import com.app.huibo.widget.GuideDialog;
import com.app.huibo.widget.HomeSearchPopup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageSearchActivity extends BaseActivity implements TextWatcher {
    private EditText mEt_searchKey;
    
    private LinearLayout mLl_hotSearch, mLl_searchHistory;
    
    private AutoLineFeedWidget mAlf_hotPositionOrCompany;

    private LinearLayout m_llAddSearchHistoryItem;

    private TextView tv_searchPositionOrCompany;

    /**
     * Suggestion rows for the adapter; cleared on every text change and refilled from the latest
     * response.
     */
    private List<JSONObject> m_itemList = new ArrayList<>();
    
    /**
     * Entries keep their mode suffix, e.g. "java/job", which showHistory strips for display.
     */
    private List<String> m_positionList = new ArrayList<>();

    private List<String> m_companyList = new ArrayList<>();

    private RelativeLayout m_rlTitle;

    private RelativeLayout m_rlGroupSearch;

    private HashMap<String, String> m_hmParams = new HashMap<>();

    /**
     * Selects the history file, the hot-search resource, the result list screen and a centered,
     * switcherless search box.
     */
    private boolean m_isBlueJob = false;

    private boolean m_comeFromSearchCompanyFrag = false;//判断是否从SearchCompanyFragment进入

    private boolean m_currentIsSearchCompany = false;//判断当前是否是公司搜索模式

    private ScrollView m_scrollView;

    private ListView m_listView;

    private HomePageSearchAdapter m_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page_search);
        initViews();
        initData();
    }

    private void initViews() {

        m_scrollView = (ScrollView) findView(R.id.scrollView);
        m_listView = (ListView) findView(R.id.listView);
        m_adapter = new HomePageSearchAdapter(this);
        m_listView.setAdapter(m_adapter);

        m_rlTitle =  (RelativeLayout) this.findView(R.id.rl_title);
        m_llAddSearchHistoryItem =  (LinearLayout) this.findView(R.id.ll_addSearchHistoryItem);
        m_rlGroupSearch =  (RelativeLayout) this.findViewWithClick(R.id.rl_groupSearch, true);
        tv_searchPositionOrCompany = (TextView) findViewWithClick(R.id.tv_searchPositionOrCompany, true);
        mEt_searchKey = (EditText) findView(R.id.et_searchKey);
        mLl_hotSearch = (LinearLayout) findView(R.id.ll_hotSearch);
        mLl_searchHistory = (LinearLayout) findView(R.id.ll_searchHistory);
        mAlf_hotPositionOrCompany = (AutoLineFeedWidget) findView(R.id.alf_hotPositionOrCompany);
        mEt_searchKey.addTextChangedListener(this);

        findViewWithClick(R.id.tv_clearHistoryData, true);
        findViewWithClick(R.id.tv_search, true);
        findViewWithClick(R.id.iv_back, true);

        m_listView.setVisibility(View.GONE);
        m_scrollView.setVisibility(View.VISIBLE);
    }

    private void initData() {
    	// Compared against simple class names, matching the value GroupSearchActivity and others
    	// put under this key.
    	String comeFromActivity = getIntent().getStringExtra("comeFromThatActivity");
        m_isBlueJob = AppPreferences.getChange();
        if (!AppPreferences.getHighSearchGuideFlag() && !m_isBlueJob) {
            new GuideDialog(this, "5").show();
        }

        if(!TextUtils.isEmpty(comeFromActivity)){
        	m_comeFromSearchCompanyFrag = comeFromActivity.equals(SearchCompanyFragment.class.getSimpleName());
        	// Company mode starts on when coming from either company screen, but only the fragment
        	// case returns the keyword as a result.
        	m_currentIsSearchCompany = m_comeFromSearchCompanyFrag || comeFromActivity.equals(SearchCompanyActivity.class.getSimpleName());
        }

        mEt_searchKey.setHint(m_currentIsSearchCompany ? "请输入公司名称" : "请输入搜索的职位");
        tv_searchPositionOrCompany.setText(m_currentIsSearchCompany ? "公司" : "职位");
        if(m_isBlueJob){
        	tv_searchPositionOrCompany.setVisibility(View.GONE);
            mEt_searchKey.setPadding(0, 0, 0, 0);
            mEt_searchKey.setGravity(Gravity.CENTER);
        }

        // Group search applies only to ordinary position search, so it is hidden in blue-job and
        // company modes.
        m_rlGroupSearch.setVisibility((m_isBlueJob || m_currentIsSearchCompany) ? View.GONE : View.VISIBLE);
        // History must be loaded into the two lists before showHistory reads them.
        loadHistory();
        showHistory();
        showHotSearch();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_search:
                // Saved before searching because startSearch finishes the activity.
                saveHistory(mEt_searchKey.getText().toString());
                startSearch(mEt_searchKey.getText().toString(), "");
                break;
            case R.id.tv_clearHistoryData:
                clearHistory();
                break;
            case R.id.rl_groupSearch:
                CommonUtils.launchActivity(this, GroupSearchActivity.class);
                break;
            case R.id.tv_searchPositionOrCompany:
                showModePopup();
                break;
            default:
                break;
        }
    }

    /**
     * 显示当前搜索模式下的搜索历史
     */
    private void showHistory() {
        try {
        	// Picks the list for the current mode, so switching modes re-renders from the other
        	// list without rereading the file.
        	List<String> currentSearchModeHistory = m_currentIsSearchCompany ? m_companyList : m_positionList;
            if (currentSearchModeHistory == null || currentSearchModeHistory.size() <= 0) {
                mLl_searchHistory.setVisibility(View.GONE);
            } else {
                mLl_searchHistory.setVisibility(View.VISIBLE);
                m_llAddSearchHistoryItem.removeAllViews();
                for (String accord : currentSearchModeHistory) {
                    View view = LayoutInflater.from(this).inflate(R.layout.item_common_home_page_search, null);
                    // The text is cut at the last '/', so "a/b/job" shows "a/b". An entry with no
                    // '/' throws, and the catch below hides the section.
                    String content = accord.substring(0, accord.lastIndexOf("/"));
                    ((TextView) view.findViewById(R.id.tv_searchValue)).setText(content);
                    // The stripped text is searched, so tapping "java/job" searches for "java".
                    final String keyword = content;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startSearch(keyword, "");
                        }
                    });
                    m_llAddSearchHistoryItem.addView(view);
                }
            }
        } catch (Exception e) {
            mLl_searchHistory.setVisibility(View.GONE);
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    private void showHotSearch() {
        try {
        	// Company mode has no hot list; the section is hidden.
        	if (m_currentIsSearchCompany) {
				mLl_hotSearch.setVisibility(View.GONE);
				return;
			}
            mLl_hotSearch.setVisibility(View.VISIBLE);
            mAlf_hotPositionOrCompany.removeAllViews();
            mAlf_hotPositionOrCompany.setSpacing(7, 15);
            InputStream inputStream = getResources().openRawResource(m_isBlueJob ? R.raw.home_page_search_blue_hot_job : R.raw.home_page_search_hot_job);
			String jsonStr = FileUtils.readStream(inputStream);
            if(TextUtils.isEmpty(jsonStr)){
                mLl_hotSearch.setVisibility(View.GONE);
                return;
            }
            // Expects an object with a data array of name/code items; a missing array throws
            // inside the try and hides the section.
            JSONArray json_dataArray = new JSONObject(jsonStr).optJSONArray("data");
            for (int i = 0; i < json_dataArray.length(); i++) {
                final JSONObject json_dataItem = json_dataArray.optJSONObject(i);

                View view = LayoutInflater.from(this).inflate(R.layout.item_home_page_search_hot, null);
                TextView textView = (TextView) view.findViewById(R.id.tv_hotPositionOrCompany);
                final String name = json_dataItem.optString("name");
                textView.setText(name);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In blue-job mode a hot item searches by its code with an empty keyword;
                        // otherwise by its name plus code.
                        startSearch(m_isBlueJob ? "" : name, json_dataItem.optString("code"));
                    }
                });
                mAlf_hotPositionOrCompany.addView(view);
            }
        } catch (Exception e) {
            mLl_hotSearch.setVisibility(View.GONE);
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    private void loadHistory() {
        // An empty or unread file returns early and leaves both lists as they were.
        String positionStr = FileUtils.readFile(m_isBlueJob ? AppPaths.blueHistorySearchFile : AppPaths.historySearchFile);
       
        if(TextUtils.isEmpty(positionStr)){
        	return;
        }
        m_companyList.clear();
        m_positionList.clear();
        List<String> stringList = new ArrayList<>();
        // Trailing empty pieces are dropped by split, so "java/job;acme/company;" gives position
        // ["java/job"] and company ["acme/company"].
        String[] strArr = positionStr.split(";");
        Collections.addAll(stringList, strArr);
        
        for (String str : stringList) {
			// Anything not ending in "company" counts as a position entry.
			if(str.endsWith("company")){
				m_companyList.add(str);
			}else {
				m_positionList.add(str);
			}
		}
    }

    /**
     * Only the current mode's list is emptied; the other mode's entries are written back so they
     * survive. For example, clearing in company mode with ["java/job"] and ["acme/company"] leaves
     * the file as "java/job;".
     */
    private void clearHistory() {
    	(m_currentIsSearchCompany ? m_companyList : m_positionList).clear();
    	
    	//每次清空的时候保障其余搜索模式下的搜索历史不受影响，这里将两种模式下的搜索历史存放到另一个集合里保存起来
    	List<String> allHistory = new ArrayList<>(m_positionList);
    	allHistory.addAll(m_companyList);
        
    	String historyStr = "";
        if (allHistory.size() > 0) {
            for (String str : allHistory) {
            	historyStr += str + ";";
            }
        }
        FileUtils.writeFile(m_isBlueJob ? AppPaths.blueHistorySearchFile : AppPaths.historySearchFile, historyStr);
        // Hidden directly instead of re-rendering, since the current list is now empty.
        mLl_searchHistory.setVisibility(View.GONE);
    }

    public void startSearch(String keyword, String jobsort) {
    	// Only when opened from SearchCompanyFragment in company mode is the keyword handed back
    	// as a result; otherwise a new list screen is launched.
    	if(m_comeFromSearchCompanyFrag && m_currentIsSearchCompany){	
    		Intent intent = new Intent();
    		intent.putExtra("keyword", keyword);
    		setResult(RESULT_OK, intent);
    	}
    	else {
    		m_hmParams.clear();
            m_hmParams.put("keyword", keyword);
            m_hmParams.put("searchtype", m_currentIsSearchCompany ? "company" : "job");
            m_hmParams.put("code", jobsort);
            if(m_currentIsSearchCompany == true){
            	CommonUtils.launchActivityWithParams(this, SearchCompanyActivity.class, m_hmParams);
            }
            else{
                CommonUtils.launchActivityWithParams(this, m_isBlueJob ? BlueJobListActivity.class : JobListActivity.class, m_hmParams);
            }
    	}
        // Finishes in both branches, so a search always closes this screen.
        finish();
    }

    /**
     * 保存历史记录
     * 搜索历史记录(文件) 只保存五条，超过五条，删除最后一条，把新的数据放第一个位置
     *
     * @param accord 搜索词
     */
    public void saveHistory(String accord) {
        // Empty input is not recorded, though startSearch still runs afterward.
        if (TextUtils.isEmpty(accord))
        	return;
        //在文件中字符串存储的时候需要对搜索历史内容加上是公司还是职位这种模式
        List<String> searchHistoryList = m_currentIsSearchCompany ? m_companyList : m_positionList;
        // The suffix keeps modes apart, so "acme" saved in company mode and in position mode are
        // different entries.
        accord += "/" + (m_currentIsSearchCompany ? "company" : "job");
        // An existing identical entry is left where it is rather than moved to the front.
        boolean has = false;
        for (String str : searchHistoryList) {
            if (str.equals(accord)) {
                has = true;
                break;
            }
        }
        if (!has) { // 原来没有的就加到第一个
        	// Under five entries the new one goes first; at five it goes first and the last is
        	// dropped, keeping five.
        	if (searchHistoryList.size() < 5) {
                if(searchHistoryList.size() == 0){
                	searchHistoryList.add(accord);
                }else {
                	searchHistoryList.add(0, accord);
				}
            } else { // 够5个的加到第一个，剩下的删除最后那个
            	searchHistoryList.add(0, accord);
            	searchHistoryList.remove(searchHistoryList.size() - 1);
            }
		}
        
        //每次保存搜索历史时保障所有搜索模式下的搜索历史都存放到最终总的搜索历史里
        m_positionList.addAll(m_companyList);
        
        String historyStr = "";
        if (m_positionList != null && m_positionList.size() > 0) {
            for (String str : m_positionList) {
            	historyStr += str + ";";
            }
        }
        FileUtils.writeFile(m_isBlueJob ? AppPaths.blueHistorySearchFile : AppPaths.historySearchFile, historyStr);
    }

    private void showModePopup() {
        // The mode label's screen x-position is used to place the popup under it inside the title
        // bar.
        int[] location = new int[2];
        tv_searchPositionOrCompany.getLocationOnScreen(location);
        int parentStartX = location[0];
        // A new popup is built on every tap; its listeners switch the mode and re-render hot
        // search, history and the group-search entry.
        HomeSearchPopup popup = new HomeSearchPopup(HomePageSearchActivity.this);
        popup.toggleAt(m_rlTitle, parentStartX);
        popup.setListener(new HomeSearchPopup.SearchSelectListener() {
            @Override
            public void onPositionClick() {
                m_currentIsSearchCompany = false;
                mEt_searchKey.setHint("请输入职位名称");
                tv_searchPositionOrCompany.setText("职位");
                showHotSearch();
                showHistory();
                m_rlGroupSearch.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCompanyClick() {
                m_currentIsSearchCompany = true;
                mEt_searchKey.setHint("请输入公司名称");
                tv_searchPositionOrCompany.setText("公司");
                showHotSearch();
                showHistory();
                m_rlGroupSearch.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Empty text restores the history view and clears the adapter; any other text hides it and
        // requests up to 15 matches.
        m_itemList.clear();

        if(TextUtils.isEmpty(mEt_searchKey.getText().toString())){
            m_listView.setVisibility(View.GONE);
            m_scrollView.setVisibility(View.VISIBLE);
            showHistory();
            showHotSearch();
            m_adapter.refresh(m_itemList, mEt_searchKey.getText().toString());
        }
        else{
            m_scrollView.setVisibility(View.GONE);
            m_listView.setVisibility(View.VISIBLE);

            m_hmParams.clear();
            m_hmParams.put("keyword", mEt_searchKey.getText().toString());
            m_hmParams.put("searchtype", m_currentIsSearchCompany ? "company" : "job");
            m_hmParams.put("topnum", "15");
            // Captured so a late reply can be checked against the current text.
            final String requestKey = mEt_searchKey.getText().toString();
            ApiClient.request(HomePageSearchActivity.this, "like_position", m_hmParams, new StringCallback() {
                @Override
                public void onResult(String result) {
                    // Stale replies are dropped: if "ja" was requested but the box now says "jav",
                    // the "ja" result is ignored.
                    if (!requestKey.equals(mEt_searchKey.getText().toString())) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A reply without a success field throws JSONException, which is printed
                        // and leaves the list unchanged.
                        if (jsonObject.getBoolean("success")) {
                            JSONArray data = jsonObject.optJSONArray("data");
                            m_itemList.clear();
                            for (int i = 0; i < data.length(); i++) {
                                m_itemList.add(data.optJSONObject(i));
                            }
                            m_adapter.refresh(m_itemList, mEt_searchKey.getText().toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
