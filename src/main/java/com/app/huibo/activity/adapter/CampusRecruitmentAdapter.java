/*
 * Shows campus recruitment fairs from a list of JSON objects, one row per fair with week, date,
 * address and a school name. setData swaps in the caller's list and refreshes the view. getView
 * recycles rows through a ViewHolder kept in the view's tag. Each row gets a click handler that
 * packs the row's fields into the shared params map and opens CampusRecruitCompanyListActivity.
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
import com.app.huibo.activity.CampusRecruitCompanyListActivity;
import com.app.huibo.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 校园招聘列表数据显示
 */

public class CampusRecruitmentAdapter extends BaseAdapter {
    private Activity activity;
    private List<JSONObject> items=new ArrayList<>();
    /**
     * Every row's click handler reuses this one map. Each click empties it before filling it, so
     * values from one row never carry over into another launch.
     */
    private HashMap<String,String>params=new HashMap<>();
    public CampusRecruitmentAdapter(Activity activity){
        this.activity=activity;
    }
    /**
     * Keeps a reference to the given list, not a copy. A null list is ignored, which leaves the
     * old rows in place and skips the refresh.
     */
    public void setData(List<JSONObject> data){
        if(data!=null){
            this.items=data;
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
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Any exception while inflating or binding is only printed, and convertView is returned in
        // whatever state it had reached.
        try{
            if(convertView!=null){
                holder= (ViewHolder) convertView.getTag();
            }else{
                holder=new ViewHolder();
                convertView=LayoutInflater.from(activity).inflate(R.layout.item_campus_recruitment,viewGroup,false);
                holder.date=convertView.findViewById(R.id.tv_date);
                holder.time=convertView.findViewById(R.id.tv_time);
                holder.schoolName=convertView.findViewById(R.id.tv_schoolName);
                holder.address=convertView.findViewById(R.id.tv_recruitAddress);
                convertView.setTag(holder);
            }
            JSONObject object=items.get(i);
            //school_name有可能为空，为空时显示title
            final String title=object.optString("title");//招聘名称
            final String address=object.optString("address");//招聘地址
            final String sid=object.optString("sid");//招聘会id
            final String showTime=object.optString("show_time");//招聘时间 有可能为空
            final String startTime=object.optString("start_time");//开始时间
            String schoolName = object.optString("school_name");//学校的名字
            // A fair with an empty school_name is shown and passed on under its title. For
            // example, school_name "" with title "Spring Fair" gives "Spring Fair".
            final String clickSchoolName = (TextUtils.isEmpty(schoolName))?title:schoolName;
            holder.time.setText(object.optString("startweek"));
            holder.date.setText(object.optString("startdate"));
            holder.address.setText(address);
            holder.schoolName.setText(clickSchoolName);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击跳转企业页面
                    params.clear();//先进行初始化
                    params.put("sid",sid);
                    params.put("school_name",clickSchoolName);
                    params.put("title",title);
                    params.put("address",address);
                    // The target screen receives show_time, or start_time when show_time is empty.
                    params.put("show_time",(TextUtils.isEmpty(showTime))?startTime:showTime);
                    CommonUtils.launchActivityWithParams(activity, CampusRecruitCompanyListActivity.class,params);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }
    class ViewHolder{
        private TextView date;//日期
        private TextView time;//时间
        private TextView schoolName;//学校名字
        private TextView address;//地址
    }

}
