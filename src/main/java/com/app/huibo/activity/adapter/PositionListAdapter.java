/*
 * Lists campus recruitment positions from JSON objects, showing the title with status icons, area,
 * degree, major and salary. setData requires the hosting activity to be a
 * CampusRecruitPositionListActivity, whose pageIndex decides between invalidating and refreshing
 * the list. getView draws rows whose job_flag StatParams already holds in flagged colors. Clicking
 * a row opens CampusRecruitPositionDetailActivity, records the row's flag with StatParams.putFlag
 * and refreshes the list, so the clicked row redraws as flagged.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.CampusRecruitPositionDetailActivity;
import com.app.huibo.activity.CampusRecruitPositionListActivity;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CustomTextImageMix;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 职位列表数据显示
 */

public class PositionListAdapter extends BaseAdapter {
    private Activity activity;
    private List<JSONObject> items = new ArrayList<>();
    //职位标签图标
    private List<Integer> iconIds = new ArrayList<>();

    public PositionListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The cast throws ClassCastException unless the activity is a
     * CampusRecruitPositionListActivity. Page 1 invalidates the list; later pages only refresh it.
     * A null list keeps the old rows but still triggers the refresh or invalidation.
     */
    public void setData(List<JSONObject> data) {
        if(data!=null){
            this.items=data;
        }
        //											刷新时
        if (((CampusRecruitPositionListActivity) activity).pageIndex == 1) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Exceptions during inflation or binding are logged to ExceptionLog by message only, and
        // convertView is returned in whatever state it had reached.
        try {
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_school_recruit_recommend_job, null);
                holder.station = convertView.findViewById(R.id.tv_position);//职位名字
                holder.companyName = convertView.findViewById(R.id.tv_companyName);//企业名字
                holder.address = convertView.findViewById(R.id.tv_jobAddress);//地址
                holder.salary = convertView.findViewById(R.id.tv_salary);//薪水
                holder.education = convertView.findViewById(R.id.tv_jobEdu);//学历
                holder.time = convertView.findViewById(R.id.tv_time);//时间
                holder.major = convertView.findViewById(R.id.tv_jobMajor);//专业
                convertView.setTag(holder);
            }
            final JSONObject job = items.get(i);
            // The layout's time and company views are hidden on every row of this list.
            holder.time.setVisibility(View.GONE);//将时间隐藏
            holder.companyName.setVisibility(View.GONE);//将公司名字隐藏

            final String flag = job.optString("job_flag");
            // Flagged positions use color_999999 for both title and salary. Other positions use
            // color_333333 for the title and color_ff8a00 for the salary.
            final boolean isFlagged = StatParams.contains(flag);
            holder.station.setTextColor(ContextCompat.getColor(activity,
                    isFlagged ?  R.color.color_999999: R.color.color_333333));
            holder.salary.setTextColor(ContextCompat.getColor(activity,
                    isFlagged ? R.color.color_999999:R.color.color_ff8a00));
            //地点
            holder.address.setText((TextUtils.isEmpty(job.optString("area_name")))?"未知区域"
                    :job.optString("area_name"));
            //学历
            holder.education.setText(job.optString("degree"));
            //专业
            holder.major.setText(job.optString("profession_text"));
            holder.major.setVisibility(!TextUtils.isEmpty(job.optString("profession_text"))
                    ? View.VISIBLE : View.GONE);
            //图标
            String reApplyType = job.optString("re_apply_type");
            String isUrgent = job.optString("is_urgent");
            int isApplied = job.optInt("is_applied");
            // Cleared first because the list is shared across rows; otherwise the previous row's
            // icons would carry over.
            iconIds.clear();
            // An applied position shows only the applied icon. Otherwise, re_apply_type "2" or "5"
            // adds one reply-time icon, and is_urgent "1" and allow_online_talk "1" each add their
            // own icon. For example, type "5", urgent "1" and chat "0" give two icons.
            if(isApplied==1){
                iconIds.add(R.mipmap.yitoudix1);
            }else{
                if(reApplyType.equals("2")){
                    iconIds.add(R.mipmap.liangrihuifu);
                }else if(reApplyType.equals("5")){
                    iconIds.add(R.mipmap.wurihuifu);
                }
                if(!TextUtils.isEmpty(isUrgent)&&isUrgent.equals("1")){
                    iconIds.add(R.mipmap.jipinx1);
                }
                if(job.optString("allow_online_talk").equals("1")){
                    iconIds.add(R.mipmap.position_chat_icon);
                }


            }
            //薪资、职位
            holder.salary.setText((TextUtils.isEmpty(job.optString("salary_text")))?"薪资面议"
                            :job.optString("salary_text"));
            // The title view draws the station name together with the icons gathered above.
            holder.station.updateContent(iconIds, job.optString("station"));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /*跳转到详情页面*/
                    Intent intent=new Intent(activity, CampusRecruitPositionDetailActivity.class);
                    intent.putExtra("content",job.optString("content"));
                    // Passes the title text as the view currently displays it, not the raw station
                    // field.
                    intent.putExtra("station",holder.station.getText());
                    activity.startActivity(intent);
                    // Recording the flag and then refreshing makes this row show the flagged
                    // colors the next time it is bound.
                    StatParams.putFlag(flag);
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return convertView;
    }

    class ViewHolder {
        CustomTextImageMix station;//职位
        TextView companyName,time;//公司名字  时间
        TextView major;//专业
        TextView address;//地址
        TextView education;//学历
        TextView salary;//薪资
    }

}
