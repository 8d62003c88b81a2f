/*
 * Shows school recruitment job rows from JSON and opens job details when a row is tapped. setData
 * replaces the list, using notifyDataSetInvalidated when the host SchoolRecruitActivity is on page
 * 1 and notifyDataSetChanged otherwise. getView reuses rows through SchoolRecruitViewHolder, greys
 * out jobs whose job_flag is held in StatParams, and fills the text with fallbacks. It also builds
 * a list of badge icons that is passed with the station name to CustomTextImageMix. A click
 * records a statistics event, opens JobDetailSlideActivity, adds the job_flag to StatParams and
 * redraws so the row turns grey.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.SchoolRecruitActivity;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CustomTextImageMix;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 高校招聘适配器
 */

public class SchoolRecruitAdapter extends BaseAdapter {

    private Activity activity;
    private List<JSONObject> jobs = new ArrayList<>();
    /**
     * One list is reused by every getView call; it is cleared and refilled on each bind, just
     * before it is passed to updateContent.
     */
    private List<Integer> appliedIcons = new ArrayList<>();

    public SchoolRecruitAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setData(List<JSONObject> list) {
        if (list != null) {
            this.jobs = list;
        }
        // The host's pageIndex decides the notify: page 1 invalidates the whole data set, while
        // later pages only signal a change.
        if (((SchoolRecruitActivity) activity).pageIndex == 1) {
            notifyDataSetInvalidated();
        } else {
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

        final JSONObject job = jobs.get(i);

        final SchoolRecruitViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new SchoolRecruitViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_school_recruit_recommend_job, null);
            viewHolder.positionView = (CustomTextImageMix) convertView.findViewById(R.id.tv_position);
            viewHolder.companyNameView = (TextView) convertView.findViewById(R.id.tv_companyName);
            viewHolder.jobAddressView = (TextView) convertView.findViewById(R.id.tv_jobAddress);
            viewHolder.salaryView = (TextView) convertView.findViewById(R.id.tv_salary);
            viewHolder.eduView = (TextView) convertView.findViewById(R.id.tv_jobEdu);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.majorView = (TextView) convertView.findViewById(R.id.tv_jobMajor);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SchoolRecruitViewHolder) convertView.getTag();
        }

        final String jobFlag = job.optString("job_flag");
        // A job already held in StatParams shows its position, salary and company name in grey
        // 999999; otherwise each view gets its own colour.
        boolean contains = StatParams.contains(jobFlag);
        viewHolder.positionView.setTextColor(ContextCompat.getColor(activity, contains ? R.color.color_999999 : R.color.color_333333));
        viewHolder.salaryView.setTextColor(ContextCompat.getColor(activity, contains ? R.color.color_999999 : R.color.color_ff8a00));
        viewHolder.companyNameView.setTextColor(ContextCompat.getColor(activity, contains ? R.color.color_999999 : R.color.color_444444));

        viewHolder.companyNameView.setText(job.optString("company_shortname"));
        // An empty area_name falls back to "未知区域"; salary_text likewise falls back to "薪资面议".
        viewHolder.jobAddressView.setText(TextUtils.isEmpty(job.optString("area_name")) ? "未知区域" : job.optString("area_name"));
        viewHolder.eduView.setText(job.optString("degree_text"));
        viewHolder.timeView.setText(job.optString("issue_time"));
        viewHolder.majorView.setText(job.optString("profession_text"));
        // The major line is hidden when profession_text is empty.
        viewHolder.majorView.setVisibility(TextUtils.isEmpty(job.optString("profession_text")) ? View.GONE : View.VISIBLE);
        //回复类型
        final String reApplyType = job.optString("re_apply_type");
        //是否是急聘
        final String urgentFlag = job.optString("is_urgent");
        // 是否是已经投递
        final int applied = job.optInt("is_applied");

        appliedIcons.clear();

        // An applied job (is_applied 1; optInt gives 0 when missing) shows only the applied icon.
        // Otherwise the icons are added in this order: reply badge for re_apply_type "2" or "5",
        // urgent badge for is_urgent "1", chat badge for allow_online_talk "1". Example: "5", "1",
        // "0" gives [wurihuifu, jipinx1].
        if (applied == 1) {

            appliedIcons.add(R.mipmap.yitoudix1);

        } else {
            //是否显示两日回复
            if (reApplyType.equals("2")) {
                appliedIcons.add(R.mipmap.liangrihuifu);
            } else {
                //是否显示五日回复
                if (reApplyType.equals("5")) {
                    appliedIcons.add(R.mipmap.wurihuifu);
                }
            }
            if (!TextUtils.isEmpty(urgentFlag)) {
                if (urgentFlag.equals("1")) {
                    appliedIcons.add(R.mipmap.jipinx1);
                }
            }
            //是否在线交流职位
            if (job.optString("allow_online_talk").equals("1")) {
                appliedIcons.add(R.mipmap.position_chat_icon);
            }
        }

        viewHolder.salaryView.setText(TextUtils.isEmpty(job.optString("salary_text")) ? "薪资面议" : job.optString("salary_text"));
        viewHolder.positionView.updateContent(appliedIcons, job.optString("station"));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MiStatInterface.recordCountEvent("汇博校园推荐职位", "huibo_school_recommend_event");
                JobDetailSlideActivity.startJobDetail(activity, "", jobFlag, "", "1", "", 0);
                // The flag is recorded after the detail screen is started; the redraw that follows
                // turns this row grey.
                StatParams.putFlag(jobFlag);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    public class SchoolRecruitViewHolder {
        CustomTextImageMix positionView;
        TextView companyNameView;
        TextView jobAddressView;
        TextView salaryView;
        TextView eduView;
        TextView timeView;
        TextView majorView;


    }
}
