/*
 * Shows a full-screen filter popup in one of two layouts. In mode "1" it lists tag filters with
 * checkmarks, multi-select and clear/OK buttons; in any other non-empty mode it lists time ranges,
 * and mode "2" picks one and reports it at once. The selection is a list of codes shared with the
 * caller: bindItems reads it to draw highlights, and the item clicks and buttons change it in
 * place. refresh swaps the mode and list and rebuilds the rows.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.huibo.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 筛选条件的popup window
 */
public class SelectPopupWindow extends PopupWindow implements View.OnClickListener {

    private Activity activity;
    /**
     * An empty or null mode makes bindItems do nothing, leaving the previous rows in place.
     */
    private String selectMode;
    private OnSelectListener listener;//选择button 监听
    private LinearLayout itemLayout;//item 列表
    private LinearLayout buttonLayout;//清除和确定按钮布局(仅多选时显示)
    /**
     * Once a caller list is passed, this is that same list object, so changes made here show in
     * the caller's list.
     */
    private List<String> selectedCodes = new ArrayList<>();//已选中的code

    public SelectPopupWindow(Activity context, String mode, List<String> selectCodes) {
        this.activity = context;
        this.selectMode = mode;
        if (selectCodes != null) {
            this.selectedCodes = selectCodes;
        }
        initView();
        bindItems();
    }

    /**
     * A null list keeps the current selection; the mode is always replaced before the rows are
     * rebuilt.
     */
    public void refresh(String mode, List<String> selectCodes) {
        if (selectCodes != null) {
            this.selectedCodes = selectCodes;
        }
        this.selectMode = mode;
        bindItems();
    }


    /**
     * 获取视图和初始化view
     */
    private void initView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_search_list_screen_and_time_condition, null);
        setContentView(view);
        setWidth(-1);//-1代表充满全屏 WindowManager.LayoutParams.MATCH_PARENT
        setHeight(-1);
        setBackgroundDrawable(new ColorDrawable(0x00000000));//设置背景变成透明
        LinearLayout layout_popup = view.findViewById(R.id.ll_popup);
        // An alpha of 110 out of 255 makes the panel background partly see-through.
        layout_popup.getBackground().setAlpha(110);//设置view的背景透明度
        itemLayout = view.findViewById(R.id.ll_item);//item 列表
        buttonLayout = view.findViewById(R.id.ll_btn);//清除和确定按钮布局(仅多选时显示)
        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        // Stays hidden until bindItems decides the mode.
        buttonLayout.setVisibility(View.GONE);
    }


    /**
     * Clear empties the shared list and redraws all rows unselected but keeps the popup open; OK
     * reports the list with empty text and closes, even when no listener is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear://清除
                selectedCodes.clear();
                bindItems();
                break;
            case R.id.btn_ok://确定
                if (listener != null)
                    listener.onSelected(selectedCodes, "");
                dismiss();
                break;
        }
    }


    /**
     * 动态给 view 添加数据项
     */
    private void bindItems() {
        try {
            if (TextUtils.isEmpty(selectMode) || activity == null) return;
            itemLayout.removeAllViews();
            // Clear and OK only matter in multi-select mode, so they are shown only then.
            buttonLayout.setVisibility("1".equals(selectMode) ? View.VISIBLE : View.GONE);
            JSONArray selectArray;
            if ("1".equals(selectMode)) {//多选
                selectArray = new JSONArray("[{'code':'07','name':'聊工作'},{'code':'01','name':'回复率高'},{'code':'02','name':'急聘'},{'code':'03','name':'名企'},{'code':'04','name':'简历必回'}]");
            } else {//时间条件
                // Numeric codes such as 1 come back from optString as "1"; 不限 carries the empty
                // code, so it is highlighted when the list holds an empty string.
                selectArray = new JSONArray("[{'code':'','name':'不限'},{'code':1,'name':'近一天'},{'code':3,'name':'近三天'},{'code':7,'name':'近七天'}]");
            }
            for (int i = 0; i < selectArray.length(); i++) {
                final View itemView = LayoutInflater.from(activity).inflate(R.layout.dialog_search_list_scren_and_time_condition_item, null);
                final TextView nameView = itemView.findViewById(R.id.tv_name);//名称view
                final ImageView selectIcon = itemView.findViewById(R.id.iv_select);//勾勾view
                JSONObject itemObject = selectArray.optJSONObject(i);//获取单项data
                final String alertName = itemObject.optString("name");
                final String alertCode = itemObject.optString("code");
                nameView.setText(alertName);
                // The "0"/"1" tag records each row's selected state for the click handler.
                itemView.setTag("0");
                selectIcon.setVisibility(View.GONE);
                nameView.setTextColor(Color.parseColor("#666666"));
                // A row is highlighted if its code appears anywhere in the selected list; in mode
                // "1", the list [02, 04] highlights 急聘 and 简历必回.
                for (String code : selectedCodes) {
                    if (alertCode.equals(code)) {//查询当前item是否需要高亮
                        selectIcon.setVisibility(View.VISIBLE);
                        nameView.setTextColor(Color.parseColor("#0ddfce"));
                        itemView.setTag("1");
                    }
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            // Multi-select toggles the row and adds or removes its code; the list
                            // reaches the listener only when OK is pressed.
                            if ("1".equals(selectMode)) {//多选
                                boolean isSelected = "1".equals(v.getTag().toString());
                                selectIcon.setVisibility(isSelected ? View.GONE : View.VISIBLE);
                                nameView.setTextColor(Color.parseColor(isSelected ? "#666666" : "#0ddfce"));
                                v.setTag(isSelected ? "0" : "1");
                                if (isSelected) {
                                    selectedCodes.remove(alertCode);
                                } else {
                                    selectedCodes.add(alertCode);
                                }
                            } else if ("2".equals(selectMode)) {//单选
                                selectedCodes.clear();
                                selectedCodes.add(alertCode);
                                if (listener != null) {
                                    listener.onSelected(selectedCodes, alertName);
                                    dismiss();
                                }

                            }
                        }

                    }
                });
                itemLayout.addView(itemView);
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }

    }


    /**
     * On API 24 and above the height becomes the screen height minus the anchor's visible bottom
     * edge, so the popup sits below the anchor; for example, 2000 minus 400 gives 1600 pixels.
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
     * ids is the shared selection list itself; text is the chosen row name in single-select mode
     * and empty when sent from the OK button.
     */
    public interface OnSelectListener {
        void onSelected(List<String> ids, String text);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

}
