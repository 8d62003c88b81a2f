/*
 * Lets the user pick up to five job categories from a two-level list read from a raw JSON
 * resource. The picks go back either to the calling screen or into the guided signup data.
 * renderCategories builds one labelled group per first-level category and preselects any codes
 * passed in the intent. toggleCategory keeps selectedCategories and the label styles in step, and
 * refreshSelectedLabels redraws the strip of chosen labels from that list. selectedViews lets a
 * tap on a strip label find and reset its matching list row by code. The right button confirms,
 * and whichPage decides where the result goes.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AutoLineFeedWidget;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluePositionCategoryListActivity extends BaseActivity {

    private TextView titleView;
    private AutoLineFeedWidget positionWidget;
    private LinearLayout addPositionLayout;
    private RelativeLayout otherCategoryLayout;             //其它职位类别布局 | Other Job Category Layout
    private RelativeLayout changeFullLayout;                //一键切换全功能布局 | One-Click Switch Full-Featured Layout
    private View otherCategoryLine;                         //其它职位类别的线 | Other job categories line
    /**
     * Chosen category objects, at most five. Every add and remove passes the instance read from
     * the category data, so lookups match that same object.
     */
    private ArrayList<JSONObject> selectedCategories = new ArrayList<>();
    private String fromPage = "";                           //从哪个页面过来的 | Which page is coming from
    /**
     * Selected row views in the category groups. Each row carries its code under
     * R.id.blue_position_category_code so the strip can find it.
     */
    private List<View> selectedViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_position_category_list);
        initViews();
        initData();
    }

    private void initViews(){
        initTitleBar();
        setRightTextWithVisibility(true, "确定");
        setTitle2("请选择职位类别");

        titleView = (TextView) findView(R.id.tv_selectMoreTitle);
        positionWidget = (AutoLineFeedWidget) findView(R.id.al_selectPosition);
        addPositionLayout = (LinearLayout) findView(R.id.ll_addPositionLayout);
        otherCategoryLayout = (RelativeLayout) findView(R.id.rl_otherCategory);
        changeFullLayout = (RelativeLayout) findView(R.id.rl_changeFull);
        otherCategoryLine = findView(R.id.view_otherCategoryLine);

        // Both listeners go to onClick below, which reacts only to these two ids.
        findView(R.id.tv_qiehuanwanzhengban).setOnClickListener(this);
        otherCategoryLayout.setOnClickListener(this);
    }

    private void initData(){
       // A JSON array of previously chosen category objects; only their "code" fields are used for
       // preselection.
       String data = getIntent().getStringExtra("getSelectPositionCategoryData");
        fromPage = getIntent().getStringExtra("whichPage");

        // The highlighted 5 in the hint must match the cap enforced in toggleCategory.
        titleView.setText(Html.fromHtml("最多选<font color=#0ddfce>5</font>个"));
        addPositionLayout.removeAllViews();
        positionWidget.removeAllViews();
        positionWidget.setSpacing(10,10);

        // Must follow the removeAllViews calls above, since it appends groups to addPositionLayout
        // and, through toggleCategory, labels to positionWidget.
        renderCategories(data);

        //如果是从无会员登录页面过来的流程则直接显示其它职位类别布局
        boolean isGuideSelect = false;
        // The guided no-member flow hides the switch-to-full-version row and shows the
        // other-category entry and its divider instead.
        if (!TextUtils.isEmpty(fromPage) && fromPage.equals("NoCacheResumeBasicOrLoginInfoActivity")){
            isGuideSelect = true;
        }

        changeFullLayout.setVisibility(isGuideSelect ? View.GONE : View.VISIBLE);
        otherCategoryLayout.setVisibility(isGuideSelect ? View.VISIBLE : View.GONE);
        otherCategoryLine.setVisibility(isGuideSelect ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // Confirming with nothing chosen only shows a toast and keeps the screen open.
        if (selectedCategories==null||!(selectedCategories.size() > 0)){
            ToastUtils.showToast("请至少选择一条职位类别");
            return;
        }
        // Codes are joined with a trailing comma; for example, picks with codes A and B give
        // "A,B,".
        String codes = "";
        JSONArray selectedJobSortsArray = new JSONArray();
        for (int i=0;i<selectedCategories.size();i++){
            try {
                JSONObject jsonObject = selectedCategories.get(i);
                codes += jsonObject.optString("code")+",";
                selectedJobSortsArray.put(jsonObject);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        //是否来自无会员登录页面 | Whether it's from a no-member login page
        boolean isGuideSelect = false;
        if (!TextUtils.isEmpty(fromPage) && fromPage.equals("NoCacheResumeBasicOrLoginInfoActivity")){
            isGuideSelect = true;
        }

        if (isGuideSelect){
            try{
                // In the guided flow the picks are merged into the static resumeBasicInfo and
                // marked isBlue. It is saved to preferences and then cleared, so it must be
                // non-null when this runs.
                NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo.put("exp_jobsort", codes);
                NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo.put("jobsorts", selectedJobSortsArray);
                NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo.put("isBlue","1");
                AppPreferences.setGuideRecommendData(NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo.toString());
                NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo = null;
                AppPreferences.setChange(true);
                // Closes the guided screen if it is still open, then opens MainActivity after the
                // change flag is stored as true.
                if (NoCacheResumeBasicOrLoginInfoActivity.currentActivity !=null)NoCacheResumeBasicOrLoginInfoActivity.currentActivity.finish();
                CommonUtils.launchActivity(this,MainActivity.class);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else {
            //设置回调结果
            Intent intent = new Intent();
            // Other callers receive the chosen objects as a JSON array string under
            // setSelectPositionCategoryData.
            intent.putExtra("setSelectPositionCategoryData", selectedJobSortsArray.toString());
            setResult(RESULT_OK, intent);
        }
        // Reached on both paths, including after a JSONException in the guided branch.
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            // This screen finishes when the other-category tree opens, so no result comes back
            // from this path.
            case R.id.rl_otherCategory:          //其它职位
                Intent intent = new Intent(this,TreeListActivity.class);
                intent.putExtra("comeFromThatActivity", BluePositionCategoryListActivity.class.getSimpleName());
                startActivity(intent);
                finish();
                break;
            case R.id.tv_qiehuanwanzhengban:   //切换到完整版 | Switch to the complete version
                Intent mainIntent = new Intent(this, MainActivity.class);
                // CLEAR_TOP closes any screens above an existing MainActivity; the change flag is
                // stored as false before the launch.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppPreferences.setChange(false);
                startActivity(mainIntent);
                finish();
                break;
        }
    }

    /**
     * 渲染职位类别
     */
    private void renderCategories(String data) {
        // Failures here are swallowed, leaving the list partly or wholly empty. A null or empty
        // array from readCategoryData renders no groups.
        try{
            JSONArray categories = readCategoryData();
            JSONArray selectedJobSortsArray = new JSONArray();
            if (!TextUtils.isEmpty(data)) {
                try {
                    // Malformed incoming data leaves the array empty, so nothing is preselected.
                    selectedJobSortsArray = new JSONArray(data);
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
            if (categories == null || categories.length() <= 0) return;
            for (int i = 0; i < categories.length(); i++) {
                JSONObject firstCate = categories.optJSONObject(i);
                // Each child object supplies the code and name of one selectable label.
                JSONArray childArray = firstCate.optJSONArray("children");
                View itemView = LayoutInflater.from(this).inflate(R.layout.activity_blue_position_category_item, null);
                final AutoLineFeedWidget widget = (AutoLineFeedWidget) itemView.findViewById(R.id.al_positionLayout);
                final TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);
                titleView.setText(firstCate.optString("name"));
                widget.removeAllViews();
                widget.setSpacing(10, 10);
                for (int j=0;j<childArray.length();j++){
                    final JSONObject item = childArray.optJSONObject(j);
                    final String code = item.optString("code");
                    View iterView = LayoutInflater.from(this).inflate(R.layout.dialog_search_list_more_condition_lable, null);
                    final TextView label = (TextView) iterView.findViewById(R.id.tv_lable);
                    label.setText(item.optString("name"));
                    // The plain tag holds the row's selected flag, read by the click listener; the
                    // keyed tag holds the code that the strip uses to find the row.
                    iterView.setTag(false);
                    iterView.setTag(R.id.blue_position_category_code, code);
                    // Preselects this label when any incoming object has the same code, then stops
                    // scanning.
                    for (int k=0;k<selectedJobSortsArray.length();k++){
                        JSONObject jsonObject = selectedJobSortsArray.optJSONObject(k);
                        if (jsonObject.optString("code").equals(code)){
                            toggleCategory(label,true,item);
                            iterView.setTag(true);
                            selectedViews.add(iterView);
                            break;
                        }
                    }
                    iterView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean isSelect = (boolean) v.getTag();
                            toggleCategory(label,!isSelect,item);
                            // If selecting was refused because five are already chosen,
                            // toggleCategory added nothing, so the flag stays false. For example,
                            // with five picks, tapping a sixth shows the toast and the row stays
                            // unselected.
                            if (!isSelect && !selectedCategories.contains(item)) return;
                            v.setTag(!isSelect);
                            if (isSelect){
                                //不是选中（再点一次就是放弃选中） | Not selected (click again to deselect)
                                selectedViews.remove(v);
                            }else {
                                //选中
                                selectedViews.add(v);
                            }
                        }
                    });
                    widget.addView(iterView);
                }
                addPositionLayout.addView(itemView);
            }
        }catch (Exception e){
            e.getLocalizedMessage();
        }
    }

    /**
     * 点击选中类别事件
     * @param label 显示的类别
     * @param isSelect 是否被选中
     * @param resultItem 选中的数据
     */
    private void toggleCategory(TextView label, boolean isSelect, JSONObject resultItem){
        if (label == null || resultItem == null) return;
        int color;
        //选中状态背景 | Selected Status Background
        Drawable selectedDrawable = getResources().getDrawable(R.drawable.common_label_selected_style);
        //未选中状态背景 | Unselected Status Background
        Drawable unSelectedDrawable = getResources().getDrawable(R.drawable.common_label_default_style);

        // The limit check comes before any styling, so a refused pick leaves colors, tags and
        // lists unchanged.
        if (isSelect){
            //判断最多能选几条 | Determine how many pieces can be selected at most
            if (selectedCategories.size() == 5) {
                ToastUtils.showToast("最多选择五条");
                return;
            }
            color = Color.parseColor("#0ddfce");
            selectedCategories.add(resultItem);
        }else {
            color = Color.parseColor("#666666");
            selectedCategories.remove(resultItem);
        }
        // This tag is set on the label itself; the row's own tag is what the click listeners read.
        label.setTag(isSelect);
        label.setTextColor(color);
        // Every toggle, on or off, ends by rebuilding the strip from selectedCategories.
        label.setBackground(isSelect?selectedDrawable:unSelectedDrawable);
        //刷新选中的列表 | Refresh selected list
        refreshSelectedLabels();
    }

    /**
     * 刷新选中的列表
     */
    private void refreshSelectedLabels(){
        try {
            // The strip is rebuilt from scratch in selection order on each call, so it always
            // mirrors selectedCategories.
            positionWidget.removeAllViews();
            positionWidget.setSpacing(10, 10);
            for (int i = 0; i < selectedCategories.size(); i++) {
                final JSONObject categoryItem = selectedCategories.get(i);
                View iterView = LayoutInflater.from(this).inflate(R.layout.dialog_search_list_more_condition_lable, null);
                final TextView label = (TextView) iterView.findViewById(R.id.tv_lable);
                final String code = categoryItem.optString("code");
                // The end drawable marks each strip label as removable by tapping it.
                label.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.guanbix1, 0);
                label.setText(categoryItem.optString("name"));
                label.setTextColor(Color.parseColor("#0ddfce"));
                label.setBackground(getResources().getDrawable(R.drawable.common_label_selected_style));
                iterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finds the list row whose code tag matches the tapped strip label. It
                        // resets that row's flag and style, drops it from both lists, then redraws
                        // the strip.
                        for (int j = 0; j < selectedViews.size(); j++) {
                            View iterView = selectedViews.get(j);
                            Object codeObj = iterView.getTag(R.id.blue_position_category_code);
                            if (codeObj != null && codeObj.toString().equals(code)) {
                                iterView.setTag(false);
                                TextView label2 = (TextView) iterView.findViewById(R.id.tv_lable);
                                label2.setTextColor(Color.parseColor("#666666"));
                                label2.setBackground(getResources().getDrawable(R.drawable.common_label_default_style));
                                selectedViews.remove(iterView);
                                selectedCategories.remove(categoryItem);
                                //刷新选中的列表
                                refreshSelectedLabels();
                            }
                        }
                    }
                });
                positionWidget.addView(iterView);
            }
        }catch (Exception e){
            e.getLocalizedMessage();
        }
    }

    /**
     * 读取职位类别数据
     */
    private JSONArray readCategoryData() {
        try {
            Resources res = getResources();
            // The resource must hold a JSON object whose "data" array lists first-level
            // categories, each with a "name" and a "children" array of code/name objects.
            InputStream is = res.openRawResource(R.raw.blue_job_category);
            String content = FileUtils.readStream(is);
            if (!TextUtils.isEmpty(content)) {
                JSONObject obj = new JSONObject(content);
                return obj.optJSONArray("data");
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        // Null is returned for empty content or for any read or parse error.
        return null;
    }
}
