/*
 * Shows a list of codes, fetched from the server or passed in, and lets the user pick one or
 * several, then returns the choice to the caller as an activity result. Intent parameters set the
 * mode, the request name, the parent code and any earlier selection. Rows with is_child 1 open
 * another instance of this same activity one level down and pass the current selection along. The
 * selection lives in the static selectedData array, which every open level shares. Each row's JSON
 * carries its index and parentCode, so chips and ticks can be matched back to rows. When a lower
 * level returns RESULT_OK, each level forwards that intent and finishes, which unwinds the whole
 * chain.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.JsonUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AutoLineFeedWidget;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonCodeMultiSelectActivity extends BaseActivity {

    // 多选或者单选标签
    public String selectionMode = "";
    /**
     * Intent parameters; a tap on a parent row rewrites parentcode, name and selectData in this
     * same map before handing it to the next level.
     */
    private HashMap<String, String> params = new HashMap<>();
    private LinearLayout dataLayout;
    // 选项列表，多选时保存当前页面的数据
    private JSONArray multiSelectData;
    // 已选数据
    public static JSONArray selectedData;
    // 已选数据layout
    private AutoLineFeedWidget selectedLayout;
    // 父项code
    private String parentCode = "";
    private String parentName = "";
    // ScrollView
    private ScrollView scrollView;
    // 请求接口名
    private String apiName = "";
    /**
     * Used both to launch the next level and to recognise that level's result in onActivityResult.
     */
    private final int requestCode = 0x201;
    /**
     * Maps row index to tick icon for the current page; keys run 0..n-1 as rows are added, which
     * updateOptionIcons relies on when it loops up to size().
     */
    private HashMap<Integer, ImageView> selectedIcons = new HashMap<>();

    /**
     * Set once the first row is an already-selected all row and never cleared, so every later row
     * drawn by showOptions is ticked too.
     */
    boolean allSelected = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_multi_select);
        initViews();
        loadSelectionData();
    }

    public void initViews() {
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        scrollView = (ScrollView)findView(R.id.scrollview);
        dataLayout = (LinearLayout) findView(R.id.ll_addDataLayout);
        selectedLayout = (AutoLineFeedWidget) findView(R.id.addOrDelSelectDataLayout);
        selectedLayout.removeAllViews();
        dataLayout.removeAllViews();
    }

    // 获取和设置selectData
    private void loadSelectionData() {
        // Cleared first so that a fresh level does not inherit the array another instance left
        // behind; the selectData parameter decides what is restored.
        selectedData = null;
        // 从intent获取数据
        params = CommonUtils.getParamMap(this);
        if (params == null || params.size() == 0){
            // 没获取到，结束界面
            finish();
        } else {
            selectionMode = CommonUtils.getMapValue(params, "widgetSelectedKey"); // 区分类型，是单选还是多选
            apiName = params.get("apiName");
            parentCode = params.get("parentcode"); // 传一级
            parentName = params.get("name");

            String selectData = CommonUtils.getMapValue(params, "selectData");
            if (!TextUtils.isEmpty(selectData)) {
                // 复原已选数据
                try {
                    // A malformed string leaves selectedData null, which the rest of the code
                    // treats as an empty selection.
                    selectedData = new JSONArray(selectData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // 页面标题，通过传入参数设置
        setTitle2(params.get("titleName"));
        // 多选时设置右侧“保存”按钮，单选选择完成就返回了就不需要保存按钮了
        setRightTextWithVisibility(selectionMode.equals("multiSelection"), "保存");

        // Multi mode and multilevel single mode fetch their rows from the server; plain
        // singleSelected uses the passed selectData array as the row list itself.
        if (selectionMode.equals("multiSelection") || selectionMode.equals("singleSelectedMultilevel")) {
            // 请求数据
            loadOptions();
        } else if (selectionMode.equals("singleSelected")) {
            // 单选，显示默认数据，数据已配置好
            showOptions(selectedData);
        }

        refreshSelectedViews();
    }

    public void loadOptions() {
        // 请求数据
        // 加载中
        showLoadingState(1,"加载中...");
        // Expects a JSON reply with a success flag, the rows in data and an error text in msg; a
        // parse failure or a missing field falls into the catch and shows a fixed not-found
        // message.
        ApiClient.request(this, apiName + "&parentcode=" +parentCode, null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject o = new JSONObject(result);
                    if (o.getBoolean("success")) {
                        showLoadingState(2);
                        showOptions(o.optJSONArray("data"));

                    } else {
                        // 请求失败，显示错误信息
                        showLoadingState(3, o.getString("msg"));
                    }
                } catch (Exception e) {
                    showLoadingState(3,"对不起，没找到您要的信息");
                    e.getLocalizedMessage();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A lower level sends RESULT_OK only after a save or a single pick, so this level passes
        // that same intent up and closes, and the chain unwinds to the first caller in one step. A
        // back press at a lower level sends no RESULT_OK and leaves this level open.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // 下级更新了selectedData
            setResult(RESULT_OK, data);
            finish();
        }
    }

    // 解析展示数据
    private void showOptions(JSONArray data) {
        // Nothing is drawn, and multiSelectData keeps whatever value it had before.
        if (data == null || data.length() == 0) {

            return;
        }
        // 多选时保存当前页面的数据，选择“全部”选项时使用
        if (selectionMode.equals("multiSelection")) {
            // Kept so that the all-row check in selectOption and syncOptionIcons can inspect this
            // page's rows later.
            multiSelectData = data;
        }
        dataLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < data.length(); i++) {
            // 填充布局
            View view = LayoutInflater.from(this).inflate(R.layout.item_code_multi_select, dataLayout, false);
            final TextView valueTextView = (TextView) view.findViewById(R.id.tv_value);
            final ImageView selectedImageView = (ImageView) view.findViewById(R.id.iv_selected);
            selectedImageView.setTag("0");
            // 解析数据并展示
            final JSONObject o = data.optJSONObject(i);

            // 给对象加上序号和父项code
            try {
                // The same object is what addSelectedItem stores, so tagging it with its position
                // and this page's parent code lets a selected entry be traced back to its row and
                // its sibling group.
                o.put("index", i);
                o.put("parentCode", parentCode);
            } catch (JSONException e){
                ExceptionLog.logMessage(e.getLocalizedMessage());
            }
            // 展示用名称
            final String name = o.optString("name");
            // code，在选项和已选中用来标识数据
            final String code = o.optString("code");
            // 存在下级
            final boolean isChild = o.optString("is_child").equals("1");
            // 是否为全部选项
            final boolean isAll = i == 0 && o.optInt("all") == 1;

            // 以下判断是否已经选择
            boolean isSelected = markPreselected(isChild, code, i);

            if (isAll && isSelected) {
                allSelected = true;
            }

            if (allSelected || isSelected) {
                selectedImageView.setBackground(getResources().getDrawable(R.mipmap.dianjixiaoguo));
                selectedImageView.setTag("1");
            }


            // Parent rows show an arrow instead of a tick, and the single modes show no tick at
            // all.
            if (selectionMode.equals("multiSelection") && !isChild) {
                // 多选并且不是可以选择下级的父项，展示选择的imageview
                selectedImageView.setVisibility(View.VISIBLE);
            } else {
                selectedImageView.setVisibility(View.GONE);
            }
            // 带下级标识
            valueTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, isChild ? R.mipmap.list_row_arrow : 0, 0);
            valueTextView.setText(name);

            // 设置点击事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening a child writes into the shared params map, so a later tap on another
                    // parent here overwrites these keys. The name becomes a dash-joined path, for
                    // example A-B, which is used for display and for results.
                    if (isChild) {
                        // 有下级就跳转显示下级
                        params.put("parentcode", code);
                        // 顶部拼接parent的name
                        params.put("name", TextUtils.isEmpty(parentName) ? name : parentName + "-" + name);
                        params.put("selectData", selectedData == null ? "" : selectedData.toString());
                        // 打开下级页面
                        CommonUtils.launchActivityWithParamsForResult(CommonCodeMultiSelectActivity.this,
                                CommonCodeMultiSelectActivity.class, params, requestCode);
                    } else {
                        // Single pick: returns the dash-joined path as name along with the code;
                        // for example, parent A and row B give the name A-B.
                        if (selectionMode.equals("singleSelected") || selectionMode.equals("singleSelectedMultilevel")) {
                            // 单选
                            Intent intent = new Intent();
                            intent.putExtra("name", TextUtils.isEmpty(parentName) ? name : parentName + "-" + name);
                            intent.putExtra("code", code);
                            intent.putExtra("titleName", params.get("titleName"));
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // 多选
                            // 是否选中
                            boolean isSel = CommonUtils.getViewTag(selectedImageView).equals("1");
                            // 是否达到最大选择数
                            boolean overflow = selectedLayout.getChildCount() == 5;
                            // The chip row holds one chip per selected entry, so five chips means
                            // five picks across all levels. A tap on an unticked row at that point
                            // only shows the limit toast, while ticked rows can still be cleared.
                            if (!isSel) {
                                if(overflow){
                                    showSelectionLimitToast(true);
                                    return;
                                }
                                addSelectedItem(isAll, o, o.optInt("index")); // 未被选中
                            } else {
                                // 选中直接删除
                                selectOption(isAll, code, o.optInt("index"));
                            }
                        }
                    }
                }
            });

            // 记录按钮
            selectedIcons.put(i, selectedImageView);
            // 将布局添加到列表中
            dataLayout.addView(view);
        }
        // State 2 makes the ScrollView visible through the showLoadingState override below.
        showLoadingState(2);
    }

    /**
     * A true argument gives the at-most-five message and false the at-least-one message; only the
     * three known request names have texts, and any other name gets no toast.
     */
    private void showSelectionLimitToast(boolean up) {
        if(!TextUtils.isEmpty(apiName) || selectionMode.equals("multiSelection")){
            if(apiName.equals("get_expect_area"))
                ToastUtils.showToast(up ? "工作地点最多选择五条" : "至少选择一条工作地点");
            else if(apiName.equals("get_callings"))
                ToastUtils.showToast( up ? "所属行业最多选择五条" : "至少选择一条所属行业");
            else if(apiName.equals("get_jobsorts"))
                ToastUtils.showToast( up ? "职位类别最多选择五条" : "至少选择一条职位类别");
        }
    }

    // 标记预选项目
    private boolean markPreselected(boolean isChild, String code, int index) {
        // Matches by code across the whole shared selection, including entries picked on other
        // levels. It rewrites the match's index and parentCode to this page, so a later chip
        // deletion unticks the right row. Returns false for parent rows, for the single modes, for
        // an empty code and when nothing matches.
        if (selectionMode.equals("multiSelection") && !isChild) {
            if (selectedData != null && selectedData.length() > 0 && !TextUtils.isEmpty(code)) {
                for (int i = 0; i < selectedData.length(); i++) {
                    JSONObject o = selectedData.optJSONObject(i);
                    if (o.optString("code").equals(code)) {
                        // 更新已选项的序号和父项code
                        try {
                            o.put("index", index);
                            o.put("parentCode", parentCode);
                        } catch (JSONException e) {
                            ExceptionLog.logMessage(e.getLocalizedMessage());
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picking all drops every entry from this page's parent group, stores the all row and ticks
     * every row. For example, with B and C picked under parent P, tapping P's all row leaves only
     * P's all entry from that group. Any other pick is appended and ticks just its own row. The
     * chip row is rebuilt afterwards.
     */
    private void addSelectedItem(boolean isAll, JSONObject o, int index) {
        if (o == null) {
            return;
        }
        // 当前没有选中的数据，初始化已选数据
        if (selectedData == null) {
            selectedData = new JSONArray();
        }

        if (isAll && multiSelectData != null){
            // 所选是全部选项，移除同父的所有子项，添加选项，更新所有选项UI
            removeItemsOfParent();
            selectedData.put(o);
            updateOptionIcons(true, true, 0);
        } else {
            selectedData.put(o);
            updateOptionIcons(false, true, index);
        }

        refreshSelectedViews();
    }

    // 直接取消选择
    private void selectOption(boolean isAll, String code, int index){
        // “全部”选项已选中时，其他项不能单独取消
        if(index != 0 && multiSelectData != null && multiSelectData.optJSONObject(0).optInt("all") == 1
                && CommonUtils.getViewTag(selectedIcons.get(0)).equals("1")){
            // While the all row is ticked, every row on the page shows ticked, so tapping another
            // row here is ignored; only the all row or its chip can clear them.
            return;
        }

        // 从已选择列表移除选项
        removeSelectedByCode(code);
        // 更新选项UI
        updateOptionIcons(isAll, false, index);
    }

    // 移除已选中同级项
    private void removeItemsOfParent() {
        // Builds a new array without the entries whose parentCode equals this page's, keeping the
        // picks made on other levels.
        if (selectedData == null || selectedData.length() == 0) {
            return;
        }
        JSONArray remainingJsonArray = new JSONArray();
        for (int i = 0; i < selectedData.length(); i++) {
            JSONObject o = selectedData.optJSONObject(i);
            if (!o.optString("parentCode").equals(parentCode)) {
                // 不是同parent的，加入新数组
                remainingJsonArray.put(o);
            }
        }

        selectedData = remainingJsonArray;
    }

    // 更新已选项目列表
    private void refreshSelectedViews() {
        // Rebuilds one chip per entry from scratch, so it has to run after every change to
        // selectedData.
        if (!selectionMode.equals("multiSelection")) {
            // 只有多选才有动态UI啊
            return;
        }
        if (selectedData == null || selectedData.length() == 0) {
            selectedLayout.setVisibility(View.GONE);
            return;
        }
        // 移除旧试图
        selectedLayout.removeAllViews();
        selectedLayout.setVisibility(View.VISIBLE);
        // 添加新的选项UI
        for (int i = 0; i < selectedData.length(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_code_multi_selected, null);
            Button valueTextView = (Button) view.findViewById(R.id.btn_del);
            final JSONObject selected = selectedData.optJSONObject(i);
            valueTextView.setText(selected.optString("name"));
            final String code = selected.optString("code");
            valueTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A chip's stored index only refers to a row on this page when its parentCode
                    // matches; chips from other levels are just removed.
                    removeSelectedByCode(code);
                    // 同级选项才更新选项UI
                    if(selected.optString("parentCode").equals(parentCode)){
                        updateOptionIcons(selected.optInt("index") ==0 && selected.optInt("all") == 1,false,selected.optInt("index"));
                    }
                }
            });
            selectedLayout.addView(view);
        }
    }

    //----------处理删除逻辑----------//

    // 从已选项中删除指定code的数据
    private void removeSelectedByCode(String code) {
        if (selectedData == null || selectedData.length() == 0) {
            return;
        }
        // Replaces the array with what JsonUtils.removeByKey returns for the code key, then
        // rebuilds the chips.
        selectedData = JsonUtils.removeByKey(selectedData, "code", code);
        refreshSelectedViews(); // 刷新完成
    }

    // 选择模式按钮UI
    private void updateOptionIcons(boolean isAll, boolean checked, int index) {
        // The tag, 1 or 0, mirrors the tick image; the click handlers and selectOption read the
        // tag, not the image, to decide whether a row is ticked.
        if (isAll) {
            // 全部选项
            for (int i = 0; i < selectedIcons.size(); i++) {
                selectedIcons.get(i).setBackground(getResources().getDrawable(checked ? R.mipmap.dianjixiaoguo : R.mipmap.fuxuan01));
                selectedIcons.get(i).setTag(checked ? "1" : "0");
            }
        } else {
            selectedIcons.get(index).setBackground(getResources().getDrawable(checked ? R.mipmap.dianjixiaoguo : R.mipmap.fuxuan01));
            selectedIcons.get(index).setTag(checked ? "1" : "0");
        }
    }

    @Override
    public void showLoadingState(int state, String msg) {
        super.showLoadingState(state, msg);
        // 数据页显示scroolview，其他隐藏
        scrollView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    //    Activity导航
    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    // 点击保存完成数据选择
    @Override
    public void onRightClick() {
        super.onRightClick();
        // An empty selection cannot be saved and shows the at-least-one toast. Otherwise the whole
        // shared selection, across all levels, is returned as a JSON string under selectData.
        if (selectionMode.equals("multiSelection")) {
            if (selectedData == null || selectedData.length() <= 0) {
                showSelectionLimitToast(false);
            } else {
                Intent intent = new Intent();
                intent.putExtra("selectData", selectedData.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // A child level may have changed the shared static selection before the user came back, so
        // the chips and row ticks are redrawn.
        refreshSelectedViews();
        syncOptionIcons();
        super.onRestart();
    }

    // 按已选数据重设当前页选项UI
    private void syncOptionIcons() {
        // Recomputes each row's tick from the shared selection; once the first row is a selected
        // all row, every row after it is ticked. The loop stops at the shorter of the row list and
        // the icon map.
        if (multiSelectData == null) {
            return;
        }
        boolean all = false;
        for (int i = 0; i < multiSelectData.length() && i < selectedIcons.size(); i++) {
            JSONObject o = multiSelectData.optJSONObject(i);
            boolean sel = markPreselected(o.optString("is_child").equals("1"), o.optString("code"), i);
            if (i == 0 && o.optInt("all") == 1 && sel) {
                all = true;
            }
            updateOptionIcons(false, all || sel, i);
        }
    }
}
