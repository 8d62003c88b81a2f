/*
 * Lists campus talks from JSON objects, with week, date, title and school on each row. setData
 * replaces the list reference and refreshes the view. getView inflates a row once and caches its
 * TextViews in a ViewHolder kept as the view's tag. Clicking a row opens CampusTalkDetailActivity
 * with that talk's sid and title.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.CampusTalkDetailActivity;
import com.app.huibo.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 校园宣讲会数据显示
 */

public class CampusTalkAdapter extends BaseAdapter {
    private Activity activity;
    private List<JSONObject> items=new ArrayList<>();

    public CampusTalkAdapter(Activity activity){
        this.activity=activity;
    }
    /**
     * A null list is ignored, so the previous rows stay and no refresh happens. Otherwise the
     * caller's list itself is held, not a copy.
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
        // Recycled rows already carry a ViewHolder in their tag, so only new rows pay for
        // inflation and findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_campus_talk, viewGroup,false);
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.companyName = (TextView) convertView.findViewById(R.id.tv_companyName);
            holder.schoolName = (TextView) convertView.findViewById(R.id.tv_schoolName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final JSONObject object=items.get(i);
        final String title=object.optString("title");//标题 招聘会名字
        holder.time.setText(object.optString("startweek"));
        holder.date.setText(object.optString("startdate"));
        // The companyName view shows the talk's title field, not a company name.
        holder.companyName.setText(title);
        holder.schoolName.setText(object.optString("school_name"));
        final String sid=object.optString("sid");//招聘id
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a fresh map, so a launch carries only this row's sid and title
                // as captured when the row was bound.
                HashMap<String,String>params=new HashMap<>();
                params.put("sid",sid);
                params.put("title",title);
                CommonUtils.launchActivityWithParams(activity, CampusTalkDetailActivity.class,params);
            }
        });
        return convertView;
    }
    public class ViewHolder{
        private TextView date;
        private TextView time;
        private TextView companyName;
        private TextView schoolName;
    }
}
