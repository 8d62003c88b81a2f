/*
 * Feeds a ListView with one company's further job postings, each row a JSONObject. setData swaps
 * in the caller's list and refreshes it according to the paging index of the hosting
 * BlueMorePositionsActivity. getView reuses rows through a view holder, fills them in bindItem,
 * greys jobs whose job_flag StatParams already holds, and sends clicks to the activity's job
 * detail. Rows carry no logo, company header or time: only position, pay, area, requirements,
 * reward labels and distance.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.BlueMorePositionsActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CustomTextImageMix;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlueMorePositionsAdapter extends BaseAdapter {
    /**
     * Must be a BlueMorePositionsActivity, because setData and the item click both cast it.
     */
    private Activity activity;
    private List<JSONObject> items;
    /**
     * Scratch list for the position-name icon strip, shared by every row and cleared before each
     * build.
     */
    private List<Integer> bottomIconIds;

    public BlueMorePositionsAdapter(Activity activity) {
        this.activity = activity;
        items = new ArrayList<>();
        bottomIconIds = new ArrayList<>();
    }
    /**
     * Keeps the caller's list itself. Null keeps the current rows but still refreshes. Page 1
     * reports the data set invalid; later pages only report it changed.
     */
    public void setData(List<JSONObject> data){
        if(data != null){
            this.items = data;
        }
        if(((BlueMorePositionsActivity)activity).pageIndex == 1){
            notifyDataSetInvalidated();
        }else{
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        BlueMorePositionsViewHolder holder;
        // A new row is inflated and its views are cached on the tag; a recycled row reads its
        // holder back.
        if(view == null){
            holder = new BlueMorePositionsViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.item_blue_job_list, null);
            holder.areaNameView         = ((TextView) view.findViewById(R.id.tv_areaName));
            holder.eduView              = ((TextView) view.findViewById(R.id.tv_eduAndExperience));
            holder.salaryView           = ((TextView) view.findViewById(R.id.tv_salaryRange));
            holder.appliedView          = ((TextView) view.findViewById(R.id.tv_isApplied));
            holder.doubleHolidayView    = ((TextView) view.findViewById(R.id.tv_doubleHoliday));
            holder.eatAndLivingView     = ((TextView) view.findViewById(R.id.tv_eatAndLiving));
            holder.insuranceView        = ((TextView) view.findViewById(R.id.tv_insurance));
            holder.distanceView        = ((TextView) view.findViewById(R.id.tv_juli));

            holder.positionNameMix      = ((CustomTextImageMix) view.findViewById(R.id.customTextImageMix_positionName));
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.ll_item);

            view.setTag(holder);
        }else{
            holder = (BlueMorePositionsViewHolder) view.getTag();
        }
        final JSONObject data = items.get(position);
        final String jobFlag = data.optString("job_flag");
        final String spreadId = data.optString("spread_id");
        bindItem(data, holder);

        // Jobs already recorded in StatParams get a grey name and salary. Both colours are reset
        // on every bind because recycled rows keep their previous colours.
        boolean inFlag = StatParams.contains(jobFlag);
        holder.positionNameMix.setTextColor(ContextCompat.getColor(activity, inFlag ? R.color.color_999999 : R.color.color_333333));
        holder.salaryView.setTextColor(ContextCompat.getColor(activity, !inFlag ?  R.color.color_ff8a00 : R.color.color_999999));

        // Set on every bind so a recycled row opens the job it now shows, using this position's
        // jobFlag and spreadId.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BlueMorePositionsActivity)activity).openJobDetail(jobFlag, spreadId);
                // Recording the flag greys this row on its next bind.
                StatParams.putFlag(jobFlag);
            }
        });
        return view;
    }

    /**
     * Missing fields read as empty strings or 0 through the opt calls. Anything that throws is
     * logged, and the rest of the row keeps its previous state.
     */
    private void bindItem(JSONObject object, BlueMorePositionsViewHolder holder) {
        if ((object == null) || (holder == null)) {
            return ;
        }
        try {
            boolean isApplied = object.optInt("is_applied") == 1;
            holder.salaryView.setText(CommonUtils.formatSalaryRange(object.optString("min_salary"), object.optString("max_salary")));
            holder.areaNameView.setText(object.optString("area_name"));
            holder.eduView.setText(object.optString("require_text"));
            // Any is_applied other than "0", a missing field included, shows the label, while
            // isApplied above needs exactly 1.
            if(!"0".equals(object.optString("is_applied"))){
                holder.appliedView.setText("已投");
                holder.appliedView.setVisibility(View.VISIBLE);
            }else{
                holder.appliedView.setVisibility(View.GONE);
            }

            // Cleared before the refill. Urgent and reply-time icons need is_applied not equal to
            // 1; the chat icon depends only on allow_online_talk.
            bottomIconIds.clear();
            if(!isApplied){
                if(object.optString("is_urgent").equals("1")){
                    bottomIconIds.add(R.mipmap.jipinx1);
                }
                String reApplyType = object.optString("re_apply_type");
                if(reApplyType.equals("2")){
                    bottomIconIds.add(R.mipmap.liangrihuifu);
                }else if(reApplyType.equals("5")){
                    bottomIconIds.add(R.mipmap.wurihuifu);
                }
            }
            if(object.optString("allow_online_talk").equals("1")){
                bottomIconIds.add(R.mipmap.position_chat_icon);
            }
            holder.positionNameMix.updateContent(bottomIconIds, object.optString("station"));

            // Labels are hidden first and shown only for code 3, 2 or 1 with a non-empty name, so
            // recycled rows drop old labels. An absent rewards array throws at length(), and the
            // distance below is then not updated.
            JSONArray rewards = object.optJSONArray("rewards");
            holder.doubleHolidayView.setVisibility(View.GONE);
            holder.eatAndLivingView.setVisibility(View.GONE);
            holder.insuranceView.setVisibility(View.GONE);
            for(int i = 0; i < rewards.length(); i++){
                JSONObject rewardInfo = rewards.optJSONObject(i);
                int code = rewardInfo.optInt("code");
                String name = rewardInfo.optString("name");
                if(code == 3){
                    if(!TextUtils.isEmpty(name)){
                        holder.doubleHolidayView.setVisibility(View.VISIBLE);
                        holder.doubleHolidayView.setText(name);
                    }
                }else if(code == 2){
                    if(!TextUtils.isEmpty(name)){
                        holder.eatAndLivingView.setVisibility(View.VISIBLE);
                        holder.eatAndLivingView.setText(name);
                    }
                }else if(code == 1){
                    if(!TextUtils.isEmpty(name)){
                        holder.insuranceView.setVisibility(View.VISIBLE);
                        holder.insuranceView.setText(name);
                    }
                }
            }
            // getString throws when map_y or map_x is missing, and the catch leaves the distance
            // view unchanged. An empty formatted distance hides the view.
            String distance = LocationHelper.getInstance().formatDistance(object.getString("map_y"), object.getString("map_x"));
            holder.distanceView.setVisibility(TextUtils.isEmpty(distance) ? View.GONE : View.VISIBLE);
            holder.distanceView.setText(distance);
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Holds the row's child views on its tag so getView finds them without repeated lookups.
     */
    class BlueMorePositionsViewHolder{
        private TextView areaNameView;
        private TextView eduView;
        private TextView salaryView;
        private TextView appliedView;
        private TextView doubleHolidayView;
        private TextView eatAndLivingView;
        private TextView insuranceView;
        private TextView distanceView;

        private CustomTextImageMix positionNameMix;
        private LinearLayout itemLayout;
    }
}
