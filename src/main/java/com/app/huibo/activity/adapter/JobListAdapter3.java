/*
 * Renders job postings from JSON objects into a shared job-item layout, with swiping switched off
 * and the company name and divider lines hidden. Each bind greys the title and salary for jobs
 * whose flag StatParams already contains. It then fills in salary, area and requirements and
 * builds an ordered icon list shown beside the position name. Tapping a row hands the job flag and
 * spread id to the hosting MorePositionsActivity.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.MorePositionsActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CustomTextImageMix;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JobListAdapter3 extends BaseAdapter {
    private Activity activity;
    private List<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * Scratch list reused for every row's icons; it is cleared at the start of each bind so icons
     * from a previous row are not carried over.
     */
    private List<Integer> salaryTagIcons = new ArrayList<>();

    public JobListAdapter3(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null list is ignored and the current rows stay; otherwise the given list is used directly.
     */
    public void setItems(List<JSONObject> items) {
        if (items != null)
            this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JobViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.common_layout_job_item, null);
            holder = new JobViewHolder();
            holder.tvIsDelivery = (TextView) convertView.findViewById(R.id.tv_isDelivery);
            holder.tvAddressAndSize = (TextView) convertView.findViewById(R.id.tv_addressAndSize);
            holder.tvEduAndExperience = (TextView) convertView.findViewById(R.id.tv_eduAndExperience);
            holder.tvSalary = (TextView) convertView.findViewById(R.id.tv_salary);
            holder.tvHideCompany = (TextView) convertView.findViewById(R.id.tv_hideCompany);
            holder.viewShortDivisionLine = convertView.findViewById(R.id.view_shortDivisionLine);
            holder.viewDivisionLine = convertView.findViewById(R.id.view_divisionLine);
            holder.positionNameView = (CustomTextImageMix) convertView.findViewById(R.id.customTextImageMix_positionName);
            holder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) convertView.findViewById(R.id.swipeMenuLayout);
            // The layout includes a swipe menu, configured here with swiping disabled so rows in
            // this list cannot be swiped open.
            swipeMenuLayout.setIos(false).setLeftSwipe(false).setSwipeEnable(false);
            convertView.setTag(holder);
        } else {
            holder = (JobViewHolder) convertView.getTag();
        }

        JSONObject item = items.get(position);
        final String jobFlag = item.optString("job_flag");
        final String spreadId = item.optString("spread_id");
        // Set on every bind, not only on inflate, so a recycled view always has this list's
        // background and its hidden extras.
        holder.rlItem.setBackground(ContextCompat.getDrawable(activity, R.drawable.common_list_item_fillet_click_effect));
        holder.tvHideCompany.setVisibility(View.GONE);
        holder.viewDivisionLine.setVisibility(View.GONE);
        holder.viewShortDivisionLine.setVisibility(View.GONE);
        // The greyed colors follow StatParams by job flag, while the delivered label in
        // bindJobData follows the item's is_applied field; the two are read from separate sources.
        boolean isApplied = StatParams.contains(jobFlag);
        holder.positionNameView.setTextColor(ContextCompat.getColor(activity, isApplied ? R.color.color_999999 : R.color.color_333333));
        holder.tvSalary.setTextColor(ContextCompat.getColor(activity, isApplied ? R.color.color_999999 : R.color.color_ff8a00));
        bindJobData(item, holder);
        // The cast needs the adapter to be created with a MorePositionsActivity; the flag and
        // spread id are captured per bind so each row opens its own job.
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MorePositionsActivity)activity).openJobDetail(jobFlag, spreadId);
            }
        });
        return convertView;
    }

    private void bindJobData(JSONObject item, JobViewHolder holder) {
        if (item == null || holder == null)
            return;
        try {
            // Any is_applied value other than 1 counts as not applied.
            int isApplied = item.optInt("is_applied") == 1 ? 1 : 0;
            String minSalary = item.optString("min_salary");
            String maxSalary = item.optString("max_salary");

            holder.tvSalary.setText(CommonUtils.formatSalaryRange(minSalary, maxSalary));
            holder.tvIsDelivery.setVisibility(isApplied == 0 ? View.GONE : View.VISIBLE);
            holder.tvAddressAndSize.setText(item.optString("area_name"));
            holder.tvEduAndExperience.setText(item.optString("require_text"));

            salaryTagIcons.clear();
            // Urgent and reply-type icons are added only for jobs not yet applied, in that order,
            // while the online-chat icon is added in both cases and always last. For example,
            // is_applied 0, is_urgent "1", re_apply_type "5" and allow_online_talk "1" give three
            // icons: urgent, the type-5 reply icon, then chat.
            if (isApplied == 0) {
                if (item.optString("is_urgent").equals("1")) {
                    salaryTagIcons.add(R.mipmap.jipinx1);
                }

                String reApplyType = item.optString("re_apply_type");
                // Only re_apply_type values "2" and "5" have an icon; other values add none.
                if (reApplyType.equals("2")) {
                    salaryTagIcons.add(R.mipmap.liangrihuifu);
                } else if (reApplyType.equals("5")) {
                    salaryTagIcons.add(R.mipmap.wurihuifu);
                }
            }
            if (item.optString("allow_online_talk").equals("1"))
                salaryTagIcons.add(R.mipmap.position_chat_icon);
            holder.positionNameView.updateContent(salaryTagIcons, item.optString("station"));
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    class JobViewHolder {
        private TextView tvIsDelivery;
        private TextView tvAddressAndSize;
        private TextView tvEduAndExperience;
        private TextView tvSalary;
        private TextView tvHideCompany;
        private View viewShortDivisionLine;
        private View viewDivisionLine;
        private CustomTextImageMix positionNameView;
        private RelativeLayout rlItem;
    }
}
