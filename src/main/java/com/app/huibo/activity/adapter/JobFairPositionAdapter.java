/*
 * Lists the positions a company offers at a job fair: setData supplies the JSON rows, and getView
 * shows the station, an optional description, a graduate tag and up to four requirement labels.
 * The labels are degree, work years, sex and age. bindLabels rebuilds the label views on every
 * bind and hides the label area when all four are empty.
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
import com.app.huibo.widget.AutoLineFeedWidget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 招聘会参加企业职位列表
 */

public class JobFairPositionAdapter extends BaseAdapter {

    private Activity activity;
    private List<JSONObject> jobs = new ArrayList<>();

    public JobFairPositionAdapter(Activity context) {

        activity = context;
    }

    /**
     * A null list is ignored, keeping the current rows.
     */
    public void setData(List<JSONObject> data) {

        if (data != null) {
            jobs = data;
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
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        PositionViewHolder holder;
        if (convertView == null) {

            convertView = LayoutInflater.from(activity).inflate(R.layout.item_job_fair_company_position_list, null);
            holder = new PositionViewHolder();

            holder.jobName = (TextView) convertView.findViewById(R.id.tv_jobName);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.graduateTag = (TextView) convertView.findViewById(R.id.tv_acceptGraduatingStudent);
            holder.labelsLayout = (AutoLineFeedWidget) convertView.findViewById(R.id.autoLineFeedWidget);

            convertView.setTag(holder);

        } else {
            holder = (PositionViewHolder) convertView.getTag();
        }

        try {

            JSONObject jsonObject = jobs.get(i);
            // getString throws when content or station is missing. The catch then skips the rest
            // of the binding, so a recycled row can keep the previous row's values.
            String content = jsonObject.getString("content");

            // Drops only one trailing CRLF. For example, "a\r\n\r\n" becomes "a\r\n".
            if (!TextUtils.isEmpty(content) && content.endsWith("\r\n")) {
                content = content.substring(0, content.lastIndexOf("\r\n"));
            }

            holder.content.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
            holder.content.setText(content);
            // The graduate tag shows only when is_grad is exactly "1".
            holder.graduateTag.setVisibility(jsonObject.optString("is_grad").equals("1") ? View.VISIBLE : View.GONE);
            holder.jobName.setText(jsonObject.getString("station"));

            // Four labels are always added in this order; empty ones are skipped later in
            // bindLabels.
            List<String> labels = new ArrayList<>();
            labels.add(jsonObject.optString("degree_text"));
            labels.add(jsonObject.optString("workyear_text"));
            labels.add(jsonObject.optString("sex_text"));
            labels.add(jsonObject.optString("age_text"));

            bindLabels(holder.labelsLayout, labels);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Clears the old children first, because the layout is recycled with the row and would
     * otherwise gather labels from earlier bindings. One label view is inflated for each non-empty
     * string. For example, labels "本科", "", "不限", "" give two views.
     */
    private void bindLabels(AutoLineFeedWidget labelsLayout, List<String> labelList) {

        labelsLayout.setSpacing(10, 10);
        labelsLayout.removeAllViews();

        for (int i = 0; i < labelList.size(); i++) {

            String label = labelList.get(i);

            if (!TextUtils.isEmpty(label)) {

                View recruitLabelView = LayoutInflater.from(activity).inflate(R.layout.item_common_fair_job_recruit_label, null);
                TextView labelText = (TextView) recruitLabelView.findViewById(R.id.tv_label);
                labelText.setText(label);
                labelsLayout.addView(recruitLabelView);
            }
        }

        // Hides the whole widget when no label survived, so an empty bar takes no space.
        labelsLayout.setVisibility(labelsLayout.getChildCount() <= 0 ? View.GONE : View.VISIBLE);
    }

    class PositionViewHolder {

        TextView jobName;
        TextView content;
        TextView graduateTag;
        AutoLineFeedWidget labelsLayout;
    }
}
