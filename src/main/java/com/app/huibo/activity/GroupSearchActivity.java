/*
 * Collects advanced job-search criteria and hands them to JobListActivity. The keyword comes from
 * an edit box and the salary range from a slider. The area comes from a drop-down popup, and the
 * job category and release time come back as results from other screens. Chosen values are kept
 * partly in fields and partly in the text and tag of the label views. The search button packs all
 * of them into one parameter map. A saved history list, reloaded on every onResume, relaunches
 * JobListActivity with each entry's stored parameters.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.JsonUtils;
import com.app.huibo.widget.AreaPickerPopup;
import com.app.huibo.widget.LeftAndRightSlideSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSearchActivity extends BaseActivity implements LeftAndRightSlideSeekBar.RangeChangeListener{
    private EditText m_etTitle;

    private TextView m_tvJobCategory, m_tvAddress,m_tvTime,m_tvSalary;

    private AreaPickerPopup m_areaPickerPopup = null;

    private RelativeLayout m_rlTitle,m_rlHistorySearch;

    private LinearLayout m_llAddHistory;

    /**
     * Shared scratch map used both for the search launch and for the release-time picker launch,
     * so each use clears it first.
     */
    private HashMap<String, String> m_hmParams = new HashMap<>();

    /**
     * Last area selection from the popup, passed back to updateSelection so reopening the popup
     * restores it.
     */
    private List<String> m_areas = new ArrayList<>();

    /**
     * Raw JSON string of the chosen category; it is sent back into TreeListActivity and forwarded
     * unchanged as jobSortObject.
     */
    private String m_selectedJobCategoryData = null;//选中的职能分类数据

    /**
     * Salary bounds as reported by the slider; an empty string is passed through as-is, and an
     * empty maximum is shown as unlimited.
     */
    private String m_salaryMin = "";

    private String m_salaryMax = "";

    /**
     * Request codes that let onActivityResult tell the category result apart from the release-time
     * result.
     */
    private final int m_jobCategoryRequest = 0x201;
    private final int m_releaseTimeRequest = 0x202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_search);
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();

        m_tvJobCategory = (TextView) findView(R.id.tv_jobCategory);
        m_etTitle = (EditText) findView(R.id.et_station);
        m_tvAddress = (TextView) findView(R.id.tv_addressAndSize);
        m_tvTime = (TextView) findView(R.id.tv_releaseTime);
        m_tvSalary = (TextView) findView(R.id.tv_salary);
        m_rlHistorySearch = (RelativeLayout) findView(R.id.rl_historySearch);
        m_rlTitle = (RelativeLayout) findView(R.id.rl_titleBar);
        m_llAddHistory = (LinearLayout) findView(R.id.ll_addHistorySearch);
        findViewWithClick(R.id.tv_clearHistorySearch, true);

        findViewWithClick(R.id.rl_jobCategory, true);
        findViewWithClick(R.id.rl_address, true);
        findViewWithClick(R.id.rl_releaseTime, true);
        findViewWithClick(R.id.btn_search, true);

        LeftAndRightSlideSeekBar seekBar = (LeftAndRightSlideSeekBar)findView(R.id.salary_seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setRange(0,0,30);
    }

    private void initData(){
        setTitle2("高级搜索");
        // The label starts as unlimited while both salary fields stay empty until the slider first
        // reports a range.
        setSalaryText("不限");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.btn_search://岗位搜索
                m_hmParams.clear();
                m_hmParams.put("keyword", m_etTitle.getText().toString());
                m_hmParams.put("salary_min", m_salaryMin);
                m_hmParams.put("salary_max", m_salaryMax);
                // The area code lives in the address label's tag (set from the popup selection),
                // so an untouched area sends an empty code.
                m_hmParams.put("area", m_tvAddress.getTag() == null ? "" : m_tvAddress.getTag().toString());
                m_hmParams.put("areatext", m_tvAddress.getText().toString());
                m_hmParams.put("jobsort", CommonUtils.getViewTag(m_tvJobCategory));
                m_hmParams.put("jobSortObject", m_selectedJobCategoryData);
                m_hmParams.put("jobSort_name", m_tvJobCategory.getText().toString());
                m_hmParams.put("issuetime", CommonUtils.getViewTag(m_tvTime));
                m_hmParams.put("issuetimetext", m_tvTime.getText().toString());
                // Uses the same key that HomePageSearchActivity reads to decide its search mode.
                m_hmParams.put("comeFromThatActivity", GroupSearchActivity.class.getSimpleName());
                CommonUtils.launchActivityWithParams(this, JobListActivity.class, m_hmParams);
                break;
            case R.id.rl_address://选择地区
                if(m_areaPickerPopup == null){
                    // The popup is built on first tap only; later taps reuse it, so the listener
                    // below is attached once.
                    m_areaPickerPopup = new AreaPickerPopup(this, "a" + AppPreferences.getHistoryLocationCityCode(), null, "");
                    m_areaPickerPopup.showAsDropDown(m_rlTitle);
                    m_areaPickerPopup.setOnRegionSelectedListener(new AreaPickerPopup.OnRegionSelectedListener() {
                        @Override
                        public void onSelected(List<String> selectedData) {
                            if (selectedData != null) {
                                m_areas = selectedData;
                                // Selection index 2 is shown as text and index 3 is kept as the
                                // area code, so the list needs at least four items.
                                m_tvAddress.setText(selectedData.get(2));
                                m_tvAddress.setTag(selectedData.get(3));
                            }
                            // Dismissed whether or not a selection arrived, so a null result
                            // simply closes the popup.
                            m_areaPickerPopup.dismiss();
                        }
                    });
                }else{
                    // A tap while the popup is open acts as a toggle and closes it without
                    // reopening.
                    if(m_areaPickerPopup.isShowing()){
                        m_areaPickerPopup.dismiss();
                        return;
                    }
                    m_areaPickerPopup.showAsDropDown(m_rlTitle);
                    m_areaPickerPopup.updateSelection(m_areas);
                }
                break;
            case R.id.rl_jobCategory://选择职能分类
                Intent intent = new Intent(this, TreeListActivity.class);
                intent.putExtra("selectedJobCategoryData", m_selectedJobCategoryData);
                startActivityForResult(intent, m_jobCategoryRequest);
                break;
            case R.id.rl_releaseTime://选择发布时间
                m_hmParams.clear();
                m_hmParams.put("titleName", "发布时间");
                m_hmParams.put("parentcode", "");
                // Single-select options handed to the picker; the first option carries an empty
                // code, so choosing it sends an empty issuetime.
                m_hmParams.put("selectData", "[{'code':'','name':'不限'},{'code':1,'name':'近一天'},{'code':3,'name':'近三天'},{'code':7,'name':'近七天'}]");
                m_hmParams.put("widgetSelectedKey", "singleSelected");
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, m_hmParams, m_releaseTimeRequest);
                break;
            case R.id.tv_clearHistorySearch://清空历史记录
            	// The file is deleted before reloading, so the reload shows the list without the
            	// removed file.
            	File historyFile = new File(AppPaths.combinedSearchHistoryFile);
            	if(historyFile.exists()){
            		historyFile.delete();
            	}
            	loadSearchHistory();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null result intent is ignored, leaving the previous release-time label and tag in
        // place.
        if(requestCode == m_releaseTimeRequest && resultCode == RESULT_OK){
            if(data != null){
                m_tvTime.setText(data.getStringExtra("name"));
                m_tvTime.setTag(data.getStringExtra("code"));
            }
        }
        else if(requestCode == m_jobCategoryRequest && resultCode == RESULT_OK){
        	// The raw value is stored before parsing, so malformed JSON updates the field but
        	// leaves the label and tag as they were; any exception is printed and swallowed.
        	try {
                String value = data.getStringExtra("jobSortObject");
                if(!TextUtils.isEmpty(value)){
                    m_selectedJobCategoryData = value;
                    JSONObject data_json = new JSONObject(value);
                    String text = data_json.optString("name");
                    m_tvJobCategory.setText(TextUtils.isEmpty(text) ? "" : text);
                    String code = data_json.optString("code");
                    m_tvJobCategory.setTag(code);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 加载搜索历史
     */
    private void loadSearchHistory() {
    	// Each array item renders appendStr and jobCount, and tapping it converts the whole item
    	// into launch parameters. If anything fails, such as unparsable text or a non-object item,
    	// the history file is deleted and the section hidden.
    	try {
            String historyStr = FileUtils.readFile(AppPaths.combinedSearchHistoryFile);

            if(TextUtils.isEmpty(historyStr)){
            	m_rlHistorySearch.setVisibility(View.GONE);
            }else {
            	JSONArray jsonArray = new JSONArray(historyStr);
            	m_rlHistorySearch.setVisibility(View.VISIBLE);
            	// Old rows are removed first because this runs on every onResume and would
            	// otherwise duplicate the list.
            	m_llAddHistory.removeAllViews();
        		final int length = jsonArray.length();
        		for(int i=0;i<length;i++){
        			final JSONObject item = jsonArray.optJSONObject(i);
        			View view = LayoutInflater.from(this).inflate(R.layout.item_group_search_history, null);
        			final TextView tv_historySearch = (TextView)view.findViewById(R.id.tv_historySearch);
        			TextView tv_jobCount = (TextView)view.findViewById(R.id.tv_jobCount);
        			tv_historySearch.setText(item.optString("appendStr"));
        			tv_jobCount.setText(item.optString("jobCount"));
        			view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HashMap<String, String> otherParams = JsonUtils.toHashMap(item);
				            CommonUtils.launchActivityWithParams(GroupSearchActivity.this, JobListActivity.class, otherParams);
						}
					});
        			m_llAddHistory.addView(view);
        		}
            }
		} catch (Exception e) {
			ExceptionLog.logMessage(e.getLocalizedMessage());
            File file = new File(AppPaths.combinedSearchHistoryFile);
            if (file.exists()) {
                file.delete();
            }
			m_rlHistorySearch.setVisibility(View.GONE);
		}
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // Routes the title-bar back through onBackPressed so an open area popup is closed before
        // the screen is.
        onBackPressed();
    }

    private void setSalaryText(String salary){
        // Wraps the value in a colored HTML span; for example, min "5" and an empty max arrive
        // here as "5-" followed by the unlimited label.
        m_tvSalary.setText(CommonUtils.parseHtml("薪资  <font color=#0ddfce>( " + salary + " )</font>"));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open area popup; only a second back finishes the activity.
        if(m_areaPickerPopup != null && m_areaPickerPopup.isShowing()){
            m_areaPickerPopup.dismiss();
        }else{
            finish();
        }
    }

    @Override
    public void onRangeChanged(LeftAndRightSlideSeekBar seekBar, String minValue, String maxValue) {
        m_salaryMin = minValue;
        m_salaryMax = maxValue;

        setSalaryText(m_salaryMin + "-" + (TextUtils.isEmpty(m_salaryMax) ? "不限" : m_salaryMax));
    }

    /**
     * Touch callbacks are required by the slider listener interface; this screen only reacts to
     * range changes.
     */
    @Override
    public void onTouchDown() {

    }

    @Override
    public void onTouchUp() {

    }

    @Override
    protected void onResume() {
        // Reloading here refreshes the history list after returning from a search.
        super.onResume();
        //加载搜索历史
        loadSearchHistory();
    }
}
