/*
 * Shows job fair search results as rows in a ListView, with no tap handling. setData swaps in the
 * JSON rows, and getView reuses row views through a holder stored in the view's tag. Each row gets
 * company, post, booth and content text. fillLabels then rebuilds the row's label chips from four
 * requirement fields.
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
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.widget.AutoLineFeedWidget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JobFairSearchAdapter extends BaseAdapter {

    private Activity activity;
    private List<JSONObject> jobs = new ArrayList<JSONObject>();

    public JobFairSearchAdapter(Activity context) {
        activity = context;
    }

    /**
     * Keeps the caller's list object itself; a null argument leaves the current rows and skips the
     * refresh.
     */
    public void setData(List<JSONObject> datas) {
        if (datas != null) {
            jobs = datas;
            notifyDataSetChanged();
        }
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        JobFairSearchViewHolder holder;
        if (view == null) {
            LayoutInflater fairListLayout = LayoutInflater.from(activity);
            // No parent is passed here, so the inflater does not apply the root layout parameters
            // from the row XML.
            view = fairListLayout.inflate(R.layout.item_job_fair_search_list, null);
            holder = new JobFairSearchViewHolder();
            holder.companyNameText = (TextView) view.findViewById(R.id.tv_companyName);
            holder.jobNameText = (TextView) view.findViewById(R.id.tv_jobName);
            holder.contentText = (TextView) view.findViewById(R.id.tv_content);
            holder.boothNumberText = (TextView) view.findViewById(R.id.tv_boothNumber);
            holder.graduatingText = (TextView) view.findViewById(R.id.tv_acceptGraduatingStudent);
            holder.labelsWidget = (AutoLineFeedWidget) view.findViewById(R.id.autoLineFeedWidget);
            view.setTag(holder);
        } else {
            holder = (JobFairSearchViewHolder) view.getTag();
        }
        try {
            JSONObject jsonObject = jobs.get(i);
            // getString throws when a key is absent. A row missing booth_ids, content or station
            // therefore jumps to the catch, and the fields not yet set keep what the recycled view
            // showed before.
            String boothNumber = jsonObject.getString("booth_ids");
            String content = jsonObject.getString("content");
            // Only the final line break is cut, so "a\r\n\r\n" becomes "a\r\n", and content with
            // no trailing break is left as it is.
            if (!TextUtils.isEmpty(content) && content.endsWith("\r\n")) {
                content =  content.substring(0, content.lastIndexOf("\r\n"));
            }
            holder.contentText.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
            holder.contentText.setText(content);
            // An empty booth id gives a placeholder label instead of a number.
            holder.boothNumberText.setText(TextUtils.isEmpty(boothNumber) ? "展位号：待安排" : "展位号：" + boothNumber);
            // The graduate badge shows only when is_grad is exactly "1"; a missing key reads as ""
            // and hides it.
            holder.graduatingText.setVisibility(jsonObject.optString("is_grad").equals("1") ? View.VISIBLE : View.GONE);
            holder.companyNameText.setText(jsonObject.optString("company_name"));
            holder.jobNameText.setText(jsonObject.getString("station"));
            // The label order is fixed as degree, work years, sex, age; missing fields come back
            // as "" and are dropped by fillLabels.
            List<String> labels = new ArrayList<>();
            labels.add(jsonObject.optString("degree_text"));
            labels.add(jsonObject.optString("workyear_text"));
            labels.add(jsonObject.optString("sex_text"));
            labels.add(jsonObject.optString("age_text"));
            fillLabels(holder.labelsWidget,labels);
        } catch (JSONException e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return view;
    }
    /**
     * Rebuilds the chip row from scratch on every bind. It inflates one label view for each
     * non-empty string in the given order and hides the whole widget when nothing was added.
     */
    private void fillLabels(AutoLineFeedWidget labelFlow, List<String> labels) {
        labelFlow.setSpacing(10, 10);
        // A recycled row still holds the previous item's chips, so they must be cleared before
        // adding new ones.
        labelFlow.removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            String tag = labels.get(i);
            if (!TextUtils.isEmpty(tag)) {
                View flowView = LayoutInflater.from(activity).inflate(R.layout.item_common_fair_job_recruit_label, null);
                TextView tagTextView = (TextView) flowView.findViewById(R.id.tv_label);
                tagTextView.setText(tag);
                labelFlow.addView(flowView);
            }
        }
        // All four fields empty leaves zero children, so the widget is set to GONE and takes no
        // space.
        labelFlow.setVisibility(labelFlow.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }


    /*
         招聘会搜索列表条目的控件
     */
    class JobFairSearchViewHolder {
        TextView companyNameText;//公司名称
        TextView jobNameText;//职位
        TextView contentText;//内容
        TextView boothNumberText;//公司所属展位号
        TextView graduatingText;//接收应届毕业生
        AutoLineFeedWidget labelsWidget;//招聘信息标签
    }
}
