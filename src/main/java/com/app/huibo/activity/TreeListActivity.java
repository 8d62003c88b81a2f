/*
 * Shows a three-level job category picker: groups from the bundled job_category_datas resource
 * expand into second-level rows, and tapping a row lays out its third-level categories as
 * clickable labels under it. The adapter and the click handlers share the activity's index fields.
 * groupIndex, childIndex and selectedCode carry a preselection from the intent, while
 * expandedGroup, expandedChild and selectedChildHolder track what is open now. Picking a label
 * either returns the choice as a result or, for the two resume-flow callers, writes it into
 * NoCacheResumeBasicOrLoginInfoActivity's shared resume data and opens MainActivity.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.widget.AutoLineFeedWidget;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 职位类别列表
 */
public class TreeListActivity extends BaseActivity {

    private ExpandableListView listView;
    private JSONArray jobCategories = new JSONArray();
    private TreeListAdapter adapter;
    /**
     * groupIndex, childIndex and selectedCode hold the preselection read from the intent, where -1
     * or empty means none; a group tap clears all three.
     */
    private int groupIndex = -1;
    private int childIndex = -1;
    private String selectedCode = "";
    /**
     * expandedGroup and expandedChild hold the positions currently open, -1 when none;
     * expandedChild is a child position only and is compared against childPosition in every group.
     */
    private int expandedGroup = -1;
    private int expandedChild = -1;

    /**
     * Holder of the row whose labels are showing, kept so that opening another row can collapse it
     * directly; it is set and cleared together with expandedChild.
     */
    private ChildViewHolder selectedChildHolder = null;
    /**
     * Simple class name of the caller, from the comeFromThatActivity extra; it decides where a
     * picked label goes and what back does.
     */
    private String comeFromActivity = "";

    /**
     * Icons are indexed directly by group position in getGroupView, so the category data may hold
     * at most as many groups as there are entries here, in the same order.
     */
    private int[] groupIcons = {
            R.mipmap.position_sale_icon,
            R.mipmap.position_administration_icon,
            R.mipmap.position_workery_icon,
            R.mipmap.position_internet_icon,
            R.mipmap.position_communication_icon,
            R.mipmap.position_car_icon,
            R.mipmap.position_property_icon,
            R.mipmap.position_finance_icon,
            R.mipmap.position_advertisement_icon,
            R.mipmap.position_store_icon,
            R.mipmap.position_medical_icon,
            R.mipmap.position_education_icon,
            R.mipmap.position_energyr_icon,
            R.mipmap.position_driver_icon,
            R.mipmap.position_other_icon
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tree_list);
        // Data and preselection must be loaded before initView, because the adapter reads
        // jobCategories and initView expands the preselected group.
        loadJobCategoryData();
        initView();
    }


    private void initView() {
        initTitleBar();
        listView = (ExpandableListView) findViewById(R.id.expadnListView);
        adapter = new TreeListAdapter();
        listView.setAdapter(adapter);


        // A preselection is restored only when both indices and the code came from the intent; the
        // matching child view then reopens its labels through restoreSelectedChild.
        if (groupIndex >= 0 && (childIndex >= 0 && !TextUtils.isEmpty(selectedCode))) {
            listView.expandGroup(groupIndex);
            expandedGroup = groupIndex;
            expandedChild = childIndex;
            listView.setSelectedChild(groupIndex, childIndex, true);
        }

        setTitle2("职位类别");
    }


    @Override
    public void onBackClick() {
        super.onBackClick();
        returnToCaller();
    }

    private void loadJobCategoryData() {
        try {
            String json = FileUtils.readStream(getResources().openRawResource(R.raw.job_category_datas));
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                jobCategories = jsonObject.optJSONArray("data");
            }
            comeFromActivity = getIntent().getStringExtra("comeFromThatActivity");
            String data = getIntent().getStringExtra("selectedJobCategoryData");
            // selectedJobCategoryData is a JSON object with group_index, child_index and code, the
            // same keys a picked label writes into jobSortObject; missing indices fall back to -1.
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                groupIndex = jsonObject.optInt("group_index", -1);
                childIndex = jsonObject.optInt("child_index", -1);
                selectedCode = jsonObject.optString("code");
            }
        } catch (Exception ex) {
            // Any failure while reading or parsing closes the picker instead of showing a partial
            // list.
            finish();
            ex.getLocalizedMessage();
        }
    }

    class GroupViewHolder {
        public TextView tvName;
        public ImageView ivArrow;
    }

    class ChildViewHolder {
        public TextView tvName;
        public ImageView ivIcon;
        public AutoLineFeedWidget labelContainer;
    }


    /**
     * Exposes jobCategories to the list: each group's child array gives the rows under it, and
     * each row's own child array gives the labels that bindLabels draws. Every group object needs
     * a child array for the count and lookup calls to work.
     */
    class TreeListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return jobCategories.length();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return jobCategories.optJSONObject(groupPosition).optJSONArray("child").length();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return jobCategories.optJSONObject(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return jobCategories.optJSONObject(groupPosition).optJSONArray("child").optJSONObject(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.activity_tree_list_group_layout, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name_group);
                holder.ivArrow = (ImageView) convertView.findViewById(R.id.iv_group);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.tvName.setText(jobCategories.optJSONObject(groupPosition).optString("jobsort_name"));
            // Expanded groups get the base colour and an up arrow, collapsed ones grey text and a
            // down arrow.
            holder.tvName.setTextColor(ContextCompat.getColor(TreeListActivity.this, (isExpanded ? R.color.base_color : R.color.color_666666)));
            holder.ivArrow.setImageResource(isExpanded ? R.mipmap.arrow_up_icon : R.mipmap.arrow_down_icon);
            holder.tvName.setCompoundDrawablesRelativeWithIntrinsicBounds(groupIcons[groupPosition], 0, 0, 0);

            // The row handles its own taps, so expansion is driven here through expandGroup and
            // collapseGroup.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any group tap drops the intent's preselection, so restoreSelectedChild no
                    // longer reopens that row.
                    childIndex = -1;
                    groupIndex = -1;
                    selectedCode = "";
                    // Only one group stays open. For example, with group 2 open, tapping group 5
                    // collapses 2, forgets its open row and records 5; tapping the open group 5
                    // again records 5 and collapses it.
                    if (expandedGroup >= 0 && expandedGroup != groupPosition) {
                        listView.collapseGroup(expandedGroup);
                        expandedChild = -1;
                    } else {
                        expandedGroup = -1;
                    }

                    expandedGroup = groupPosition;
                    // isExpanded is the state captured when this view was last bound.
                    if (isExpanded) {
                        listView.collapseGroup(groupPosition);
                    } else {
                        listView.expandGroup(groupPosition);
                    }
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final ChildViewHolder holder;
            if (convertView == null) {
                holder = new TreeListActivity.ChildViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.activity_tree_list_child_layout, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name_child);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_child);
                holder.labelContainer = (AutoLineFeedWidget) convertView.findViewById(R.id.al_child);
                convertView.setTag(holder);
            } else {
                holder = (TreeListActivity.ChildViewHolder) convertView.getTag();
            }

            // A recycled child view may still carry labels from another row, so any row that is
            // not the open one is emptied and drawn closed.
            if (expandedChild != childPosition) {
                holder.labelContainer.removeAllViews();
                holder.labelContainer.setVisibility(View.GONE);
                setChildArrowState(holder, false);
            } else {
                // The open row rebuilds its labels here only when they came from the intent
                // preselection and are still hidden.
                restoreSelectedChild(holder, groupPosition, childPosition);
            }

            holder.labelContainer.setSpacing(10, 10);
            holder.tvName.setText(jobCategories.optJSONObject(groupPosition).optJSONArray("child").optJSONObject(childPosition).optString("jobsort_name"));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONArray jobSortArray = jobCategories
                                .optJSONObject(groupPosition)
                                .optJSONArray("child")
                                .optJSONObject(childPosition)
                                .optJSONArray("child");

                        // Label visibility is this row's open or closed state; the arrow is
                        // flipped before either branch runs.
                        boolean isOpened = holder.labelContainer.getVisibility() == View.VISIBLE;
                        setChildArrowState(holder, !isOpened);
                        if (!isOpened) {
                            // Opening a row first collapses the previously open one through its
                            // saved holder.
                            if (expandedChild >= 0 && expandedChild != childPosition) {
                                selectedChildHolder.labelContainer.removeAllViews();
                                selectedChildHolder.labelContainer.setVisibility(View.GONE);
                                setChildArrowState(selectedChildHolder, false);
                            } else {
                                expandedChild = -1;
                                selectedChildHolder = null;
                            }

                            expandedChild = childPosition;
                            selectedChildHolder = holder;
                            holder.labelContainer.setVisibility(View.VISIBLE);
                            // Labels opened by a tap start with none highlighted;
                            // notifyDataSetChanged then rebinds the rows, so recycled views re-run
                            // the expandedChild check.
                            bindLabels(holder, jobSortArray, groupPosition, childPosition, "");
                            adapter.notifyDataSetChanged();
                        } else {
                            holder.labelContainer.removeAllViews();
                            holder.labelContainer.setVisibility(View.GONE);
                            expandedChild = -1;
                            selectedChildHolder = null;
                            // Closing also clears the preselected row and code, so a later rebind
                            // does not reopen it through restoreSelectedChild.
                            childIndex = -1;
                            selectedCode = "";
                        }
                    } catch (Exception ex) {
                        ex.getLocalizedMessage();
                    }
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returns false; row taps are handled by the listener set in getChildView.
            return false;
        }

        /**
         * Appends one label view per third-level category to whatever the holder's container
         * already holds. When selectedJobSort is non-empty, the label whose jobsort equals it is
         * highlighted, and each label's tap ends the picker.
         */
        private void bindLabels(final ChildViewHolder holder, JSONArray subJobCategories, final int groupPosition, final int childPosition, String selectedJobSort) {
            try {
                for (int i = 0; i < subJobCategories.length(); i++) {
                    JSONObject timeObject = subJobCategories.optJSONObject(i);
                    View labelView = getLayoutInflater().inflate(R.layout.dialog_search_list_more_condition_lable, null);
                    final TextView tvLabel = (TextView) labelView.findViewById(R.id.tv_lable);
                    final String code = timeObject.optString("jobsort");
                    final String name = timeObject.optString("jobsort_name");
                    tvLabel.setText(name);

                    boolean isSelected = !TextUtils.isEmpty(selectedJobSort)
                            && code.equals(selectedJobSort);
                    String textColorStr = isSelected ?
                            "#0ddfce" : "#666666";
                    Drawable drawable = isSelected ?
                            getResources().getDrawable(R.drawable.common_label_selected_style) :
                            getResources().getDrawable(R.drawable.common_label_default_style);

                    tvLabel.setTextColor(Color.parseColor(textColorStr));
                    tvLabel.setBackground(drawable);
                    labelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds single-quoted JSON text, which org.json parses leniently. For
                            // example, group 0, child 2, code 123 and name Sales give
                            // {'group_index':0,'child_index':2,'code':'123','name':'Sales'},
                            // carrying the keys loadJobCategoryData reads back as a preselection.
                            String jobSortObject = "{'group_index':" + groupPosition + "," +
                                    "'child_index':" + childPosition + "," +
                                    "'code':'" + code + "'," +
                                    "'name':'" + name + "'}";

                            // A home-page caller also opens JobListActivity filtered by the picked
                            // jobsort; the result below is still set for it.
                            if (!TextUtils.isEmpty(comeFromActivity)
                                    && comeFromActivity.equals(HomePageFragment.class.getSimpleName())) {
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("jobSortObject", jobSortObject);
                                hashMap.put("jobsort", code);
                                CommonUtils.launchActivityWithParams(TreeListActivity.this, JobListActivity.class, hashMap);
                            }
                            // Every caller except NoCacheResumeBasicOrLoginInfoActivity and
                            // BluePositionCategoryListActivity gets the choice back as a
                            // jobSortObject result extra.
                            if (TextUtils.isEmpty(comeFromActivity)
                                    || (!TextUtils.isEmpty(comeFromActivity)
                                    && (!comeFromActivity.equals(NoCacheResumeBasicOrLoginInfoActivity.class.getSimpleName())
                                    && !comeFromActivity.equals(BluePositionCategoryListActivity.class.getSimpleName())))) {
                                Intent data = new Intent();
                                data.putExtra("jobSortObject", jobSortObject);
                                setResult(Activity.RESULT_OK, data);
                            } else {
                                try {
                                    // For the two resume-flow callers, the choice is written into
                                    // the shared resume data, which is saved through
                                    // AppPreferences and then set to null. The flag passed to
                                    // setChange is true only when the caller is
                                    // BluePositionCategoryListActivity.
                                    NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo.put("exp_jobsort", code);
                                    NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo.put("jobsorts", name);
                                    NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo.put("isBlue", "0");
                                    AppPreferences.setGuideRecommendData(NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo.toString());
                                    NoCacheResumeBasicOrLoginInfoActivity.resumeBasicInfo = null;
                                    AppPreferences.setChange(BluePositionCategoryListActivity.class.getSimpleName().equals(comeFromActivity));
                                    if (NoCacheResumeBasicOrLoginInfoActivity.currentActivity != null) {
                                        // The resume-flow screen is closed if it is still
                                        // referenced, and MainActivity is opened in its place.
                                        NoCacheResumeBasicOrLoginInfoActivity.currentActivity.finish();
                                    }
                                    CommonUtils.launchActivity(TreeListActivity.this, MainActivity.class);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Every label tap closes the picker, whichever branch ran.
                            finish();
                        }
                    });
                    holder.labelContainer.addView(labelView);
                }
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }

        /**
         * Draws a row as open (highlight colour, up arrow, triangle on) or closed (grey, down
         * arrow, triangle off).
         */
        private void setChildArrowState(ChildViewHolder holder, boolean isOpen) {
            holder.tvName.setTextColor(Color.parseColor(isOpen ? "#0ddfce" : "#666666"));
            holder.ivIcon.setImageResource(isOpen ? R.mipmap.arrow_up_icon : R.mipmap.arrow_down_icon);
            holder.tvName.setCompoundDrawablesWithIntrinsicBounds(isOpen ? R.mipmap.triangle_right_on_con : R.mipmap.triangle_right_off_con, 0, 0, 0);
        }

        /**
         * Reopens the intent's preselected row with its code highlighted, and records it as the
         * open row so a later tap elsewhere can collapse it. The hidden-container check keeps
         * repeated binds of the same row from appending a second set of labels.
         */
        private void restoreSelectedChild(final ChildViewHolder holder, int groupPosition, int childPosition) {
            try {
                if ((childIndex >= 0 && !TextUtils.isEmpty(selectedCode))
                        && (childIndex == childPosition && holder.labelContainer.getVisibility() == View.GONE)) {
                    expandedChild = childPosition;
                    selectedChildHolder = holder;
                    JSONArray jobSortArray = jobCategories
                            .optJSONObject(groupPosition)
                            .optJSONArray("child")
                            .optJSONObject(childPosition)
                            .optJSONArray("child");

                    selectedChildHolder.labelContainer.setVisibility(View.VISIBLE);
                    bindLabels(selectedChildHolder, jobSortArray, groupPosition, childPosition, selectedCode);
                    setChildArrowState(selectedChildHolder, true);
                }
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back bypasses the default handling and goes through returnToCaller, so no result is set
        // on this path.
        returnToCaller();
    }

    private void returnToCaller() {
        // A BluePositionCategoryListActivity caller is relaunched with whichPage set before this
        // screen closes.
        if (BluePositionCategoryListActivity.class.getSimpleName().equals(comeFromActivity)) {
            CommonUtils.launchActivityWithExtra(this, BluePositionCategoryListActivity.class, "whichPage", "NoCacheResumeBasicOrLoginInfoActivity");
        }
        finish();
    }
}
