/*
 * Lists the companies taking part in a job fair: setData supplies the JSON rows and getView shows
 * each company's name, its jobs text and its booth numbers. Tapping a company with jobs opens
 * JobFairCompanyPositionListActivity with date_url, company_name and service_scene_id. A company
 * with no jobs shows a toast instead. setDateUrl must be called before any tap, because the value
 * is read only when a row is clicked.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.JobFairCompanyPositionListActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 招聘会参加企业列表
 */

public class JobFairCompanyAdapter extends BaseAdapter {

    private Activity activity;
    private List<JSONObject> jobs = new ArrayList<>();
    /**
     * One map is shared by every row's click handler; it is cleared before each launch, so no keys
     * carry over from an earlier tap.
     */
    private HashMap<String, String> params = new HashMap<>();
    private String dateUrl;

    public JobFairCompanyAdapter(Activity context) {

        activity = context;
    }

    /**
     * A null list is ignored, so the old rows stay shown and nothing is redrawn.
     */
    public void setData(List<JSONObject> data) {

        if (data != null) {
            jobs = data;
            notifyDataSetChanged();
        }
    }

    public void setDateUrl(String url) {

        dateUrl = url;
    }

    @Override
    public int getCount() {

        return jobs.size();
    }

    @Override
    public Object getItem(int i) {

        return jobs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        CompanyViewHolder holder;
        if (convertView == null) {

            // The holder is built outside the try, so a failure while binding still returns a
            // usable recycled view.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_job_fair_company_list, null);
            holder = new CompanyViewHolder();

            holder.companyName = (TextView) convertView.findViewById(R.id.tv_companyName);
            holder.jobName = (TextView) convertView.findViewById(R.id.tv_jobName);
            holder.boothNumber = (TextView) convertView.findViewById(R.id.tv_boothNumber);
            convertView.setTag(holder);

        } else {
            holder = (CompanyViewHolder) convertView.getTag();
        }

        try {

            final JSONObject jsonObject = jobs.get(i);
            final int jobCount = jsonObject.optInt("job_count");
            final String companyName = jsonObject.optString("company_name");
            String jobString = jsonObject.optString("jobs");
            String boothIds = jsonObject.optString("booth_ids");

            // job_count drives the text, not the jobs string: a count of 0 shows a "no jobs
            // posted" placeholder, and a count above 20 adds "....." to the string. For example, a
            // count of 25 shows the jobs text plus ".....", while a count of 20 shows the text as
            // is.
            if (jobCount == 0) {
                holder.jobName.setText("暂未发布职位");
            } else {
                holder.jobName.setText(jobCount > 20 ? jobString + "....." : jobString);
            }

            holder.companyName.setText(companyName);
            // An empty booth_ids shows "to be arranged" in the same teal colour; parseHtml turns
            // the font tag into a span.
            holder.boothNumber.setText(CommonUtils.parseHtml("展位号 : <font color='#0ddfce'>" + (TextUtils.isEmpty(boothIds) ? "待安排" : boothIds) + "</font>"));

            final String serviceSceneId = jsonObject.optString("service_scene_id");
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // jobCount is captured at bind time, so the tap branch agrees with the text
                    // shown on the row.
                    if (jobCount == 0) {

                        ToastUtils.showToast("抱歉，该企业暂无招聘职位!");
                    } else {

                        params.clear();
                        params.put("date_url", dateUrl);
                        params.put("company_name", companyName);
                        params.put("service_scene_id", serviceSceneId);
                        CommonUtils.launchActivityWithParams(activity, JobFairCompanyPositionListActivity.class, params);
                    }
                }
            });

        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }

        return convertView;
    }

    class CompanyViewHolder {

        TextView companyName;
        TextView jobName;
        TextView boothNumber;
    }
}
