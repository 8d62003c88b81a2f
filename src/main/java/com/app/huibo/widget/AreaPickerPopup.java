/*
 * Shows a full-screen two-column region picker whose data comes from a raw JSON resource, with
 * parent regions on the left and the children of the tapped parent on the right. The constructor
 * fills leftItems and rightItems before it builds the views. leftItems and rightItems are parallel
 * SparseArrays keyed by left position, and every value in them is a JSON string. refreshLists then
 * draws the current selection. The shared selection list holds four strings: left index, right
 * index, name and code. Both adapters read this list, and the listener receives it. With
 * includeNearby, a distance entry takes position 0 and every region moves down one position.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地区选择弹窗
 */
public class AreaPickerPopup extends PopupWindow {

    /**
     * Used to inflate layouts, look up the raw resource and resolve colors, so it must stay valid
     * while the popup is in use.
     */
    private Activity activity;
    private View contentView;

    private ListView leftList;
    private ListView rightList;
    private ParentAdapter leftAdapter;
    private ChildAdapter rightAdapter;
    private OnRegionSelectedListener listener;

    /**
     * Resource name, not an id; loadRegionData turns it into an id through getIdentifier in the
     * raw folder.
     */
    private String rawResourceName;

    /**
     * Left rows keyed 0..n-1 in display order. Each value is a JSON object string with code and
     * name.
     */
    private SparseArray<String> leftItems = new SparseArray<>();
    /**
     * Uses the same keys as leftItems. Each value is a JSON array string of the child rows for
     * that left row.
     */
    private SparseArray<String> rightItems = new SparseArray<>();

    /**
     * Parsed children of the left row that is currently open. ChildAdapter reads only this field,
     * and it stays null until selectLeftItem or the selected branch of refreshLists sets it.
     */
    private JSONArray currentChildren = null;
    /**
     * Must be set before loadRegionData runs, because parseRegions reads it to decide whether to
     * insert the nearby entry and shift the keys.
     */
    private boolean withNearby = false;

    /**
     * Paired by index with distanceLabels. buildNearbyOption walks both arrays with one counter,
     * so they must keep the same length.
     */
    private String[] distanceCodes = {"", "s1", "s3", "s5", "s10"};
    private String[] distanceLabels = {"不限", "1公里以内", "3公里以内", "5公里以内", "10公里以内"};

    /**
     * Layout is [left index, right index, name, code], all as strings. An empty list means nothing
     * is chosen. The code clears and refills this list in place rather than replacing it.
     */
    private List<String> selection = new ArrayList<>();
    /**
     * Code to preselect once the data is loaded. applyPendingSelection resets it to empty after a
     * match, so later calls do nothing.
     */
    private String pendingCode = "";

    /**
     * 城市选择监听
     */
    public interface OnRegionSelectedListener {
        /**
         * Receives the popup's own selection list, not a copy, so later clicks change the same
         * object.
         */
        void onSelected(List<String> result);
    }

    /**
     * 左侧列表适配器
     */
    class ParentAdapter extends BaseAdapter {

        private Context context;

        /**
         * -1 means no left row is highlighted. Otherwise it is a key into leftItems.
         */
        private int selectedIndex = -1;

        public ParentAdapter(Context context) {
            this.context = context;
        }

        public void setSelectedIndex(int ind) {
            selectedIndex = ind;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public int getCount() {
            return leftItems.size();
        }

        @Override
        public Object getItem(int position) {
            return leftItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ParentViewHolder holder;
            try {

                JSONObject jsonObject = new JSONObject(leftItems.get(position));
                if(convertView != null) {
                    holder = (ParentViewHolder) convertView.getTag();
                }else {
                    holder = new ParentViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.dialog_scroll_left_item, null);
                    holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_left);
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_left);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.iv_left);
                    convertView.setTag(holder);
                }
                // 选中
                if (selectedIndex == position) {
                    holder.container.setBackgroundColor(Color.parseColor("#f8f8f8"));
                    holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.base_color));
                    holder.iconView.setImageResource(R.mipmap.arrow_right);
                } else {
                    holder.container.setBackgroundColor(Color.parseColor("#ffffff"));
                    holder.nameView.setTextColor(Color.parseColor("#666666"));
                    holder.iconView.setImageResource(R.mipmap.list_row_arrow);
                }

                final String name = jsonObject.optString("name");
                holder.nameView.setText(name);

                // The listener is set again on every bind, so a recycled row always reports its
                // current position.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectLeftItem(position);
                    }
                });

            }catch(Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }

        /**
         * 左侧地区item ViewHolder
         */
        class ParentViewHolder {
            RelativeLayout container;
            TextView nameView;
            ImageView iconView;
        }

    }

    /**
     * 右侧列表Adapter
     */
    class ChildAdapter extends BaseAdapter {

        private Context context;

        public ChildAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return currentChildren.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return currentChildren.get(position);
            }catch (JSONException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            try {
                // Each child comes from currentChildren, which selectLeftItem or refreshLists set
                // just before notifyDataSetChanged.
                final JSONObject jsonObject = currentChildren.optJSONObject(position);

                if(convertView != null) {
                    holder = (ChildViewHolder) convertView.getTag();
                }else {
                    holder = new ChildViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.dialog_scroll_right_item, null);
                    holder.label = (TextView) convertView.findViewById(R.id.tv_right);
                    convertView.setTag(holder);
                }
                holder.label.setTextColor(Color.parseColor("#666666"));
                // Colors a row only when both stored indices match. For example, selection
                // ["2","3",…] colors row 3 only while left row 2 is highlighted.
                if(selection.size() > 0) {
                    if(leftAdapter.getSelectedIndex() == Integer.valueOf(selection.get(0)) && Integer.valueOf(selection.get(1)) == position) {
                        holder.label.setTextColor(ContextCompat.getColor(activity, R.color.base_color));
                    }
                }
                final String name = jsonObject.optString("name");
                final String code = jsonObject.optString("code");
                holder.label.setText(name);

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Rebuilds the list in place, so a caller holding the same list also sees
                        // the new values. The popup itself stays open after this.
                        selection.clear();
                        selection.add(String.valueOf(leftAdapter.getSelectedIndex()));
                        selection.add(String.valueOf(position));
                        selection.add(String.valueOf(name));
                        selection.add(String.valueOf(code));
                        if(listener != null) {
                            listener.onSelected(selection);
                        }
                    }
                });

            }catch(Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }

        /**
         * 右侧item ViewHolder
         */
        class ChildViewHolder {
            TextView label;
        }

    }

    /**
     * 构造方法
     */
    public AreaPickerPopup(Activity activity, String rawRes, List<String> selectedPath, String prevCode) {
        this.activity = activity;
        this.rawResourceName = rawRes;
        if(selectedPath != null) {
            // Keeps the caller's list by reference, so later clear and add calls change the
            // caller's object.
            selection = selectedPath;
        }
        this.pendingCode = prevCode;
        loadRegionData();
        initViews();
    }

    /**
     * 构造方法 (用于附近切换样式)
     */
    public AreaPickerPopup(Activity activity, String rawRes, List<String> selectedPath, String prevCode, boolean includeNearby) {
        this.activity = activity;
        this.rawResourceName = rawRes;
        if(selectedPath != null) {
            selection = selectedPath;
        }
        this.pendingCode = prevCode;
        // Set before loadRegionData so that parseRegions adds the nearby entry.
        withNearby = includeNearby;
        loadRegionData();
        initViews();
    }

    /**
     * 更新选中结果，调用此方法后界面会随之变化，同时会覆盖之前的结果
     */
    public void updateSelection(List<String> newSelection) {
        // A null argument keeps the old selection, and the lists are still redrawn from it.
        if(newSelection != null) this.selection = newSelection;
        refreshLists();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // 注意此处从布局文件获得View
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_left_and_right_scroll, null);
        // Inflated with a null parent. The popup's own width and height set the size instead.
        setContentView(contentView);

        // 设置大小
        setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);

        // 设置透明背景
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        leftList = (ListView) contentView.findViewById(R.id.lv_left);
        rightList = (ListView) contentView.findViewById(R.id.lv_right);

        refreshLists();
    }

    /**
     * [强制刷新] 列表数据
     */
    private void refreshLists() {
        // The left adapter is created once. Later calls only change its highlight and notify it.
        if(leftAdapter == null) {
            leftAdapter = new ParentAdapter(activity);
            leftList.setAdapter(leftAdapter);
        }
        // 已选中
        if(selection.size() > 0 && !TextUtils.isEmpty(selection.get(2))) {
            try {
                rightList.setVisibility(View.VISIBLE);
                leftAdapter.setSelectedIndex(Integer.valueOf(selection.get(0)));
                leftAdapter.notifyDataSetChanged();
                // Posted so that setSelection runs after the list has laid out, which scrolls the
                // chosen row into view.
                leftList.post(new Runnable() {
                    @Override
                    public void run() {
                        leftList.requestFocusFromTouch();
                        leftList.setSelection(Integer.valueOf(selection.get(0)));
                    }
                });
                // Loads the children of the chosen left row into currentChildren before the right
                // adapter is notified.
                currentChildren = new JSONArray(rightItems.get(Integer.valueOf(selection.get(0))));
                if(rightAdapter == null) {
                    rightAdapter = new ChildAdapter(activity);
                    rightList.setAdapter(rightAdapter);
                }
                rightList.post(new Runnable() {
                    @Override
                    public void run() {
                        rightList.requestFocusFromTouch();
                        rightList.setSelection(Integer.valueOf(selection.get(1)));
                    }
                });
                rightAdapter.notifyDataSetChanged();
            }catch(Exception ex) {
                ex.getLocalizedMessage();
            }
        }else {// 未选中
            // With nothing selected, the right column is hidden, the left list scrolls to the top
            // and no row is highlighted.
            leftList.setVisibility(View.VISIBLE);
            rightList.setVisibility(View.INVISIBLE);
            leftList.post(new Runnable() {
                @Override
                public void run() {
                    leftList.requestFocusFromTouch();
                    leftList.setSelection(0);
                }
            });
            leftAdapter.setSelectedIndex(-1);
            leftAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载地区数据
     */
    private void loadRegionData() {
        try {
            if(!TextUtils.isEmpty(rawResourceName)) {
                int resName = activity.getResources().getIdentifier(rawResourceName, "raw", activity.getPackageName());
                String json = FileUtils.readStream(activity.getResources().openRawResource(resName));
                if(!TextUtils.isEmpty(json)) {
                    leftItems.clear();
                    rightItems.clear();
                    // The resource must be a JSON object with a "data" array of regions. Each
                    // region has code, name and a "children" array.
                    parseRegions(new JSONObject(json).optJSONArray("data"));
                }
            }
        }catch(Exception ex) {
            ex.getLocalizedMessage();
        }
    }

    /**
     * 解析地区
     */
    private void parseRegions(JSONArray arr) throws Exception {
        // An empty array adds no rows, and no pending selection is applied.
        if(arr.length() > 0) {
            if(withNearby) {

                // 初始化附近按钮
                leftItems.put(0, "{'code':'0000x','name':'附近'}");
                JSONArray nearbyRestLevels = buildNearbyOption();
                // If the options could not be built, the right side falls back to a single object
                // string.
                rightItems.put(0, nearbyRestLevels != null ? nearbyRestLevels.toString() : "{'code':'0000x','name':'附近'}");

            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.optJSONObject(i);
                // Builds the row as a string with single quotes. The lenient org.json parser
                // accepts this form when the row is read back.
                String json = "{'code':'" + jsonObject.optString("code") + "','name':'" + jsonObject.opt("name") + "'}";
                leftItems.put(withNearby ? i+1 : i, json);

                JSONArray sublist = jsonObject.optJSONArray("children");
                // A region with no children gets one child equal to itself, so the right column
                // always has a row to pick. For example, {code A, name B} with [] becomes [{code
                // A, name B}].
                if(sublist.length() > 0) {
                    rightItems.put(withNearby ? i+1 : i, sublist.toString());
                }else {
                    sublist = new JSONArray();
                    sublist.put(0, new JSONObject(json));
                    rightItems.put(withNearby ? i+1 : i, sublist.toString());
                }
            }
            // 设置待选中是否存在，如果存在则选中
            applyPendingSelection();
        }
    }

    /**
     * 检查待选中code是否存在，是否需要选中
     */
    private void applyPendingSelection() {
        if(TextUtils.isEmpty(pendingCode)) return;
        // The loop counter i is used directly as the key, which works because parseRegions stores
        // keys 0..n-1 with no gaps. The first matching child wins.
        for (int i = 0; i < rightItems.size(); i++) {
            try {
                String strSub = rightItems.get(i);
                JSONArray jsonSub = new JSONArray(strSub);
                for (int ii = 0; ii < jsonSub.length(); ii++) {
                    if(jsonSub.optJSONObject(ii).optString("code").equals(pendingCode)) {
                        String cityName = jsonSub.optJSONObject(ii).optString("name");
                        selection.clear();
                        // Stores the left and right indices of the match, so refreshLists can
                        // highlight and scroll to it.
                        selection.add(String.valueOf(i));
                        selection.add(String.valueOf(ii));
                        selection.add(cityName);
                        selection.add(pendingCode);
                        pendingCode = "";
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置省市选择监听
     */
    public void setOnRegionSelectedListener(OnRegionSelectedListener ls) {
        this.listener = ls;
    }

    /**
     * 选择左侧item
     */
    private void selectLeftItem(int selectedIndex) {
        // Changes only the highlight and the right column. The selection list is left alone, so a
        // child row stays colored only when its left index matches.
        try {
            leftAdapter.setSelectedIndex(selectedIndex);
            leftAdapter.notifyDataSetChanged();
            rightList.setVisibility(View.VISIBLE);
            currentChildren = new JSONArray(rightItems.get(selectedIndex));
            if(rightAdapter == null) {
                rightAdapter = new ChildAdapter(activity);
                rightList.setAdapter(rightAdapter);
            }
            rightAdapter.notifyDataSetChanged();
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        // 适配 android 7.0
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);

            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
    }

    /**
     * 创建附近字段
     */
    private JSONArray buildNearbyOption() {
        try {
            JSONArray jsonArray = new JSONArray();
            // Builds one object for each index. For example, index 1 gives {code "s1", name
            // "1公里以内"}.
            for (int i=0; i<distanceCodes.length; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", distanceCodes[i]);
                jsonObject.put("name", distanceLabels[i]);
                jsonArray.put(jsonObject);
            }
            return jsonArray;
        }catch (Exception ex) {
            ex.getLocalizedMessage();
        }
        // Returns null only after an exception. parseRegions then uses its single-object fallback.
        return null;
    }

}
