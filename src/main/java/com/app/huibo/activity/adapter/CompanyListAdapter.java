/*
 * Lists the companies in a campus recruitment, each row showing the company name and its posted
 * positions text. getView caches the two TextViews in a ViewHolder tag. Clicking a row opens
 * CampusRecruitPositionListActivity with company_name and sc_id. If the company has no positions,
 * a toast is shown instead.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.CampusRecruitPositionListActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 校园招聘企业列表Adapter
 */
public class CompanyListAdapter extends BaseAdapter {
    private Activity activity;
    private List<JSONObject> items = new ArrayList<>();
    public CompanyListAdapter(Activity activity){
        this.activity=activity;
    }
    /**
     * A null list is ignored. Otherwise the caller's list is held directly and the view is
     * refreshed.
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
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_campus_recruit_company_list,null);
            holder=new ViewHolder();
            holder.companyName = convertView.findViewById(R.id.tv_companyName);
            holder.jobName = convertView.findViewById(R.id.tv_jobName);
            convertView.setTag(holder);
        } else {
            holder=(ViewHolder)convertView.getTag();
        }
        try {
            final JSONObject item=items.get(i);
            final String companyName=item.optString("company_name");//企业名称
            final int stationsCount=item.optInt("stations_count");//发布职位数
            String stations=item.optString("company_stations");//发布职位
            // stations_count chooses the text. A count of 0, which is also what a missing field
            // gives, shows a no-positions message. A count above 20 appends "....." to the
            // stations string, so 25 gives stations + ".....", and other counts show the string as
            // is.
            if(stationsCount==0){
                holder.jobName.setText("暂未发布职位");
            }else{
                holder.jobName.setText(stationsCount>20?stations+".....":stations);
            }
            holder.companyName.setText(companyName);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This is the same zero check as the label, so a company without positions
                    // never opens the position list.
                    if(stationsCount==0){
                        ToastUtils.showToast("抱歉，该企业暂无招聘职位!");
                        return;
                    }
                    HashMap<String,String> params=new HashMap<>();
                    params.put("company_name",companyName);
                    params.put("sc_id",item.optString("sc_id"));
                    CommonUtils.launchActivityWithParams(activity, CampusRecruitPositionListActivity.class,params);
                    // Refreshes the list after launching, which redraws every visible row.
                    notifyDataSetChanged();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }
    public class ViewHolder{
        TextView companyName,jobName;
    }

}
