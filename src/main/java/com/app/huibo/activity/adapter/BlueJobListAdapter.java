/*
 * Feeds a ListView of job postings grouped by company. Each row is a JSONObject that carries its
 * rank within its company (rowNumber) and the company's job count (totalJob). setData swaps in the
 * caller's list and refreshes it according to the paging index of the hosting BlueJobListActivity.
 * getView reuses rows through a view holder, and updateDividers uses those two numbers to set the
 * company header, the more-positions link and the dividers. It then fills the row in bindItem,
 * hands the selection icon to the BatchDeliveryHelper, and wires clicks back to the activity.
 * Opening a job records its job_flag in StatParams, which greys that job's name and salary on
 * later binds.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.BlueJobListActivity;
import com.app.huibo.activity.BlueMorePositionsActivity;
import com.app.huibo.utils.BatchDeliveryHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CustomTextImageMix;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlueJobListAdapter extends BaseAdapter {
    /**
     * Must be a BlueJobListActivity: setData, the item click and the more-positions click all cast
     * it.
     */
    private Activity activity;
    private List<JSONObject> items;
    /**
     * Scratch lists for the two icon strips, shared by every row and cleared in bindItem before
     * each use.
     */
    private List<Integer> bottomIconIds, topIconIds;
    /**
     * Receives each row's selection icon through bindItemCheckBox.
     */
    private BatchDeliveryHelper jobActionListener;

    public BlueJobListAdapter(Activity activity, BatchDeliveryHelper jobActionListener) {
        this.activity = activity;
        this.jobActionListener = jobActionListener;
        items = new ArrayList<>();
        bottomIconIds = new ArrayList<>();
        topIconIds = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, not a copy. Null keeps the current rows but still refreshes.
     * Page 1 reports the data set invalid; later pages only report it changed.
     */
    public void setData(List<JSONObject> data){
        if(data != null){
            this.items = data;
        }
        if(((BlueJobListActivity)activity).pageIndex == 1){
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
        BlueJobListViewHolder holder;
        // A new row is inflated and its views are cached on the tag once; a recycled row reads its
        // holder back from the tag.
        if(view == null){
            holder = new BlueJobListViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.activity_blue_job_list_item, null);

            holder.timeView             = ((TextView) view.findViewById(R.id.tv_time));
            holder.areaNameView         = ((TextView) view.findViewById(R.id.tv_areaName));
            holder.eduView              = ((TextView) view.findViewById(R.id.tv_eduAndExperience));
            holder.salaryView           = ((TextView) view.findViewById(R.id.tv_salaryRange));
            holder.appliedView          = ((TextView) view.findViewById(R.id.tv_isApplied));
            holder.doubleHolidayView    = ((TextView) view.findViewById(R.id.tv_doubleHoliday));
            holder.eatAndLivingView     = ((TextView) view.findViewById(R.id.tv_eatAndLiving));
            holder.insuranceView        = ((TextView) view.findViewById(R.id.tv_insurance));
            holder.distanceView         = ((TextView) view.findViewById(R.id.tv_distance));
            holder.companyCallingView   = ((TextView) view.findViewById(R.id.tv_companyCalling));
            holder.companyIconView      = ((RoundedImageView) view.findViewById(R.id.iv_companyIcon));
            holder.companyNameLayout    = ((RelativeLayout) view.findViewById(R.id.rl_companyName));
            holder.morePositionLayout   = ((RelativeLayout) view.findViewById(R.id.rl_morePosition));

            holder.topDivider           = view.findViewById(R.id.view_topDivisionLine);
            holder.shortDivider         = view.findViewById(R.id.view_shortDivisionLine);
            holder.divider              = view.findViewById(R.id.view_divisionLine);

            holder.companyNameMix       = ((CustomTextImageMix) view.findViewById(R.id.customTextImageMix_companyName));
            holder.positionNameMix      = ((CustomTextImageMix) view.findViewById(R.id.customTextImageMix_positionName));
            holder.selectedIconView     = ((ImageView) view.findViewById(R.id.iv_selectedPosition));

            holder.itemLayout           = ((LinearLayout) view.findViewById(R.id.ll_item));
            view.setTag(holder);
        }else{
            holder = (BlueJobListViewHolder) view.getTag();
        }
        final JSONObject object = items.get(position);
        // A missing rowNumber reads as 0, which hides the header, the more-positions link, and the
        // top and bottom dividers for that row.
        int rowNumber = object.optInt("rowNumber");
        int totalJob = object.optInt("totalJob");
        final String companyId = object.optString("company_id");
        final String spreadId = object.optString("spread_id");
        updateDividers(rowNumber, totalJob, holder);
        bindItem(object, holder, spreadId);
        final String jobFlag = object.optString("job_flag");
        boolean inFlag = StatParams.contains(jobFlag);
        // Greys the name and salary of jobs already recorded in StatParams. Both colours are set
        // on every bind because recycled rows keep their previous colours.
        holder.positionNameMix.setTextColor(ContextCompat.getColor(activity, inFlag ? R.color.color_999999 : R.color.color_333333));
        holder.salaryView.setTextColor(ContextCompat.getColor(activity, !inFlag ?  R.color.color_ff5a00 : R.color.color_999999));

        // The helper gets the icon view together with the job's flag, whether is_applied is 1, and
        // whether recruit_type is "3".
        jobActionListener.bindItemCheckBox(holder.selectedIconView, jobFlag, object.optInt("is_applied") == 1, object.optString("recruit_type").equals("3"));

        // Listeners are set on every bind, not only on inflate, because a recycled row must open
        // the job it now shows. The captured jobFlag, spreadId and companyId belong to this
        // position.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BlueJobListActivity)activity).openJobDetail(jobFlag, spreadId);
                // Recording the flag makes this row grey the next time it is bound.
                StatParams.putFlag(jobFlag);
            }
        });

        holder.morePositionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // company_id goes on a copy, so the list's own conditions stay without it.
                HashMap<String, String> params = new HashMap<>(((BlueJobListActivity)activity).getSearchParams());
                params.put("company_id",companyId);
                CommonUtils.launchActivityWithParams(activity, BlueMorePositionsActivity.class, params);
            }
        });
        return view;
    }

    /**
     * Lays out the company block from the row's rank. Row 1 opens a block with the top divider and
     * the company header; row 4 closes it with the more-positions link and the bottom divider. The
     * short divider separates rows inside a block: it shows when the company has more than one
     * job, the row is not 4, and the row is not the company's last. Example: with totalJob 3 it
     * shows on rows 1 and 2 only; with totalJob 1 it never shows.
     */
    private void updateDividers(int rowNumber, int totalJob, BlueJobListViewHolder holder) {
        holder.topDivider.setVisibility(rowNumber == 1 ? View.VISIBLE : View.GONE);          //第一项要显示top Divisioin line
        holder.companyNameLayout.setVisibility(rowNumber == 1 ? View.VISIBLE : View.GONE);   //第一项显示公司名

        holder.morePositionLayout.setVisibility(rowNumber == 4 ? View.VISIBLE : View.GONE);  //第四项显示查看更多职位
        holder.divider.setVisibility(rowNumber == 4 ? View.VISIBLE : View.GONE);             //第四项要显示底部的divisioin line
        //总项数一项,不显示任务分隔线; 总项数超过一项,显示分隔线
        holder.shortDivider.setVisibility(((totalJob > 1) && (rowNumber != 4) && (rowNumber < totalJob))? View.VISIBLE : View.GONE);
    }

    /**
     * spreadId is read once in getView and passed in. Missing fields read as empty strings or 0
     * through the opt calls, and everything else that fails is logged by the catch.
     */
    private void bindItem(JSONObject object, BlueJobListViewHolder holder, String spreadId) {
        if ((object == null) || (holder == null)) {
            return ;
        }
        try {
            boolean isApplied = object.optInt("is_applied") == 1;

            holder.timeView.setText(TextUtils.isEmpty(spreadId) ? object.optString("issue_time") : "精准急招");
            holder.timeView.setTextColor(Color.parseColor(TextUtils.isEmpty(spreadId) ? "#cccccc" : "#7e84b8"));
            holder.salaryView.setText(CommonUtils.formatSalaryRange(object.optString("min_salary"), object.optString("max_salary")));
            holder.areaNameView.setText(object.optString("area_name"));
            holder.eduView.setText(object.optString("require_text"));
            holder.companyCallingView.setText(object.optString("company_bright_spot"));

            String logoPath = object.optString("logo_path");
            // The placeholder goes on first so a recycled row does not show the previous logo
            // while loading. An empty tag replaces any earlier path when this row has no logo.
            holder.companyIconView.setImageResource(R.mipmap.company_list_enterprise_img);
            if (!TextUtils.isEmpty(logoPath)) {
                holder.companyIconView.setTag(logoPath);
                ImageLoader.getInstance().display(this.activity, logoPath, holder.companyIconView, R.mipmap.company_list_enterprise_img, true);
            } else {
                holder.companyIconView.setTag("");
            }

            // This label uses its own test: any is_applied other than "0", a missing field
            // included, shows it, while isApplied above needs exactly 1.
            if(!"0".equals(object.optString("is_applied"))){
                holder.appliedView.setText("已投");
                holder.appliedView.setVisibility(View.VISIBLE);
            }else{
                holder.appliedView.setVisibility(View.GONE);
            }

            String recruitType = object.optString("recruit_type");
            // Cleared before the refill because the list is shared with every other row.
            topIconIds.clear();
            if("-1".equals(recruitType)){
                topIconIds.add(R.mipmap.home_generation_img);
            }else if("2".equals(recruitType)){
                topIconIds.add(R.mipmap.home_intermediary_img);
            }else if("3".equals(recruitType)){
                topIconIds.add(R.mipmap.home_false_img);
            }else if("4".equals(recruitType)) {
                topIconIds.add(R.mipmap.home_generation_organization_img);
            }
            if(object.optString("is_top").equals("1")){
                topIconIds.add(R.mipmap.home_top_img);
            }
            // The famous icon is added only when no recruit or top icon was, and for any is_famous
            // other than "0", an absent field included.
            if (topIconIds.size() == 0  && !object.optString("is_famous").equals("0")) {
                topIconIds.add(R.mipmap.mingqix1);
            }

            bottomIconIds.clear();
            // Urgent and reply-time icons appear only when is_applied is not 1; the chat icon
            // depends only on allow_online_talk.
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
            holder.companyNameMix.updateContent(topIconIds, object.optString("company_name"));

            // The three reward labels are hidden first and shown again only for a matching code
            // with a non-empty name, so a recycled row drops labels from the job it showed before.
            // Codes 3, 2 and 1 each map to one label, other codes are ignored, and a later entry
            // with the same code overwrites the text. If rewards is absent, length() throws, the
            // catch logs it, and the distance below is not updated on this bind.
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
            // Unlike the opt calls, getString throws when map_y or map_x is missing; the catch
            // then logs it, and the distance view keeps its previous state. An empty formatted
            // distance hides the view.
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
    class BlueJobListViewHolder{
        private TextView timeView,
                areaNameView,
                eduView,
                salaryView,
                appliedView,
                doubleHolidayView,
                eatAndLivingView,
                insuranceView,
                distanceView,
                companyCallingView;
        private RoundedImageView companyIconView;
        private RelativeLayout companyNameLayout,morePositionLayout;
        private View topDivider,shortDivider,divider;
        private CustomTextImageMix companyNameMix,positionNameMix;
        private LinearLayout itemLayout;
        private ImageView selectedIconView;
    }
}
