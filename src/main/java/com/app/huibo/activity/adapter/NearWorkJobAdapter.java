/*
 * Backs the nearby-jobs list inside NearWorkListActivity, where each row is a JSONObject for one
 * job. Rows come grouped by company, and the rowNumber and totalJob fields decide which dividers
 * and which company or more-positions blocks show. getView recycles rows through JobViewHolder,
 * sets dividers and content, greys jobs already recorded in StatParams, and passes the row to
 * BatchDeliveryHelper for its selection icon. The activity is cast to NearWorkListActivity to read
 * pageIndex, jobList and params, so the adapter works only inside that screen.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.MorePositionsActivity;
import com.app.huibo.activity.NearWorkListActivity;
import com.app.huibo.utils.BatchDeliveryHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CustomTextImageMix;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The two icon lists are shared buffers, cleared and refilled on every bindItem call. cityId and
 * areaId are kept from setData for distance formatting.
 */
public class NearWorkJobAdapter extends BaseAdapter {

    private Activity activity;
    private List<JSONObject> jobList = new ArrayList<>();
    private List<Integer> tagIcons = new ArrayList<>();
    private List<Integer> urgentIcons = new ArrayList<>();
    private BatchDeliveryHelper selectionHelper;
    private String cityId;
    private String areaId;

    public NearWorkJobAdapter(Activity activity, BatchDeliveryHelper batchDeliveryHelper) {
        this.activity = activity;
        selectionHelper = batchDeliveryHelper;
    }

    /**
     * When pageIndex is 1, meaning a new first page, the adapter calls notifyDataSetInvalidated.
     * Later pages call notifyDataSetChanged. A null list keeps the current rows but still stores
     * the new city and area ids.
     */
    public void setData(List<JSONObject> data, String cityId, String areaId) {
        this.cityId = cityId;
        this.areaId = areaId;
        if (data != null) {
            jobList = data;
        }
        if (((NearWorkListActivity) activity).pageIndex == 1) {
            this.notifyDataSetInvalidated();
        } else {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return jobList.size();
    }

    @Override
    public Object getItem(int position) {
        return jobList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Any exception while binding is logged and the view is returned as far as it got, so one
        // bad row does not break the list.
        try {
            JobViewHolder holder;
            if (convertView != null) {
                holder = (JobViewHolder) convertView.getTag();
            } else {
                holder = new JobViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_common_job_list, null);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.deliveryView = (TextView) convertView.findViewById(R.id.tv_isDelivery);
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_addressAndSize);
                holder.eduView = (TextView) convertView.findViewById(R.id.tv_eduAndExperience);
                holder.salaryView = (TextView) convertView.findViewById(R.id.tv_salary);
                holder.companyLayout = (RelativeLayout) convertView.findViewById(R.id.rl_companyName);
                holder.morePositionLayout = (RelativeLayout) convertView.findViewById(R.id.rl_morePosition);
                holder.topDivisionLine = convertView.findViewById(R.id.view_topDivisionLine);
                holder.shortDivisionLine = convertView.findViewById(R.id.view_shortDivisionLine);
                holder.divisionLine = convertView.findViewById(R.id.view_divisionLine);
                holder.bottomDivisionLine = convertView.findViewById(R.id.view_bottomDivisionLine);

                holder.callingView = (TextView) convertView.findViewById(R.id.tv_companyCalling);
                holder.companyIcon = (RoundedImageView) convertView.findViewById(R.id.iv_companyIcon);
                holder.companyNameMix = (CustomTextImageMix) convertView.findViewById(R.id.customTextImageMix_companyName);
                holder.positionNameMix = (CustomTextImageMix) convertView.findViewById(R.id.customTextImageMix_positionName);
                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_selectedPosition);

                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
                SwipeMenuLayout swipeMenuLayout =
                        (SwipeMenuLayout) convertView.findViewById(R.id.swipeMenuLayout);
                // Swiping is switched off, so the swipe layout serves here only as the row
                // container.
                swipeMenuLayout.setIos(false).setLeftSwipe(false).setSwipeEnable(false);

                convertView.setTag(holder);
            }

            final JSONObject jsonObject = jobList.get(position);
            int rowNumber = jsonObject.optInt("rowNumber");
            final int totalJob = jsonObject.optInt("totalJob");
            final String companyId = jsonObject.optString("company_id");

            // Dividers are set before content and both on every bind, because a recycled view may
            // come from a row with a different rowNumber.
            updateDividers(position, rowNumber, totalJob, holder);
            bindItem(jsonObject, holder);

            final String jobFlag = jsonObject.optString("job_flag");
            // A job whose flag is already in StatParams gets grey title and salary text. Tapping
            // the row records the flag, so the next bind shows it grey.
            final boolean isBrowsed = StatParams.contains(jobFlag);

            holder.positionNameMix.setTextColor(ContextCompat.getColor
                    (activity, isBrowsed ? R.color.color_999999 : R.color.color_333333));
            holder.salaryView.setTextColor(ContextCompat.getColor
                    (activity, isBrowsed ? R.color.color_999999 : R.color.color_ff8a00));
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the detail pager with this job's flag, request code 260, and the
                    // activity's own job list.
                    JobDetailSlideActivity.startJobDetailList(activity, jobFlag, "", "", 260, ((NearWorkListActivity) activity).jobList);
                    StatParams.putFlag(jobFlag);
                }
            });
            holder.morePositionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // company_id goes on a copy, so the list's own conditions stay without it.
                    HashMap<String, String> params = new HashMap<>(((NearWorkListActivity) activity).params);
                    params.put("company_id", companyId);
                    CommonUtils.launchActivityWithParams(activity, MorePositionsActivity.class, params);
                }
            });

            // is_applied 1 counts as delivered, and recruit_type "3" is passed as the second flag.
            // The helper decides how the selection icon reacts to both.
            boolean isDelivered = jsonObject.optInt("is_applied") == 1;
            boolean isIntegrated = jsonObject.optString("recruit_type").equals("3");
            selectionHelper.bindItemCheckBox(holder.selectedIcon, jobFlag, isDelivered, isIntegrated);
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return convertView;
    }

    private void bindItem(final JSONObject jsonObject, final JobViewHolder holder) {
        if (jsonObject == null || holder == null) {
            return;
        }
        try {
            int isApplied = jsonObject.optInt("is_applied");
            boolean hasBeenDelivered = isApplied == 1;
            String distance = LocationHelper.getInstance()
                    .formatDistance(cityId, areaId,
                            jsonObject.optString("map_y"), jsonObject.optString("map_x"));
            // An empty distance string hides the distance view rather than leaving an empty gap.
            holder.timeView.setVisibility(TextUtils.isEmpty(distance) ? View.GONE : View.VISIBLE);
            holder.timeView.setText(distance);
            holder.salaryView.setText(CommonUtils.
                    formatSalaryRange(jsonObject.optString("min_salary"),
                            jsonObject.optString("max_salary")));
            holder.deliveryView.setVisibility(hasBeenDelivered ? View.VISIBLE : View.GONE);
            holder.addressView.setText(jsonObject.optString("area_name"));
            holder.eduView.setText(jsonObject.optString("require_text"));

            holder.callingView.setText(jsonObject.optString("company_bright_spot"));

            String iconUrl = jsonObject.optString("logo_path");
            // The placeholder goes on first so a recycled row never shows the previous company's
            // logo while loading. The tag holds this row's URL, or "" when there is none.
            holder.companyIcon.setImageResource(R.mipmap.company_list_enterprise_img);
            if (!TextUtils.isEmpty(iconUrl)) {
                holder.companyIcon.setTag(iconUrl);
                ImageLoader.getInstance().display(activity, iconUrl,
                        holder.companyIcon, R.mipmap.company_list_enterprise_img, true);
            } else {
                holder.companyIcon.setTag("");
            }

            String recruitType = jsonObject.optString("recruit_type");
            // Both lists are cleared before refilling so that icons from the previous row do not
            // carry over.
            tagIcons.clear();
            urgentIcons.clear();
            // recruit_type "-1", "2" and "3" each get one fixed tag icon. Any other type gets the
            // famous icon unless is_famous is exactly "0". A missing key reads as "", so it still
            // shows the icon.
            if (recruitType.equals("-1")) {
                tagIcons.add(R.mipmap.home_generation_img);
            } else if (recruitType.equals("2")) {
                tagIcons.add(R.mipmap.home_intermediary_img);
            } else if (recruitType.equals("3")) {
                tagIcons.add(R.mipmap.home_false_img);
            } else {
                if (!jsonObject.optString("is_famous").equals("0")) {
                    tagIcons.add(R.mipmap.mingqix1);
                }
            }

            // Urgent and reply-speed icons appear only for jobs not yet applied to, in the order
            // urgent, then reply type "2" or "5". The chat icon is added after them whatever the
            // applied state.
            if (!hasBeenDelivered) {
                if (jsonObject.optString("is_urgent").equals("1")) {
                    urgentIcons.add(R.mipmap.jipinx1);
                }

                String reApplyType = jsonObject.optString("re_apply_type");
                if (reApplyType.equals("2")) {
                    urgentIcons.add(R.mipmap.liangrihuifu);
                } else if (reApplyType.equals("5")) {
                    urgentIcons.add(R.mipmap.wurihuifu);
                }
            }
            String allowOnlineTalk = jsonObject.optString("allow_online_talk");
            if (allowOnlineTalk.equals("1")) {
                urgentIcons.add(R.mipmap.position_chat_icon);
            }

            holder.companyNameMix.updateContent(tagIcons, jsonObject.optString("company_name"));
            holder.positionNameMix.updateContent(urgentIcons, jsonObject.optString("station"));
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /* 判断什么时候显示什么分割线 */
    private void updateDividers(int position, int rowNumber, int totalJob, JobViewHolder holder) {
        // Example, a company with totalJob 3: its first row (rowNumber 1, not at list position 0)
        // shows the top line, the company block and the short line. Row 2 shows only the short
        // line, and row 3 shows none because 3 is not below totalJob. Row number 4 shows the
        // more-positions block and the full divider instead of the short line. The bottom line is
        // never changed here.
        holder.topDivisionLine.setVisibility(position != 0 && rowNumber == 1 ? View.VISIBLE : View.GONE);

        holder.companyLayout.setVisibility(rowNumber == 1 ? View.VISIBLE : View.GONE);

        holder.morePositionLayout.setVisibility(rowNumber == 4 ? View.VISIBLE : View.GONE);

        holder.divisionLine.setVisibility(rowNumber == 4 ? View.VISIBLE : View.GONE);

        if(totalJob > 1 && rowNumber != 4 && rowNumber < totalJob) {
            holder.shortDivisionLine.setVisibility(View.VISIBLE);
        }
        else {
            holder.shortDivisionLine.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the job row's views in the convertView tag so recycled rows skip repeated lookups.
     */
    class JobViewHolder {
        private TextView deliveryView;
        private TextView salaryView;
        private TextView eduView;
        private TextView addressView;
        private TextView timeView;

        private TextView callingView;
        private RelativeLayout companyLayout;
        private RelativeLayout morePositionLayout;
        private RelativeLayout itemLayout;
        private RoundedImageView companyIcon;
        private CustomTextImageMix companyNameMix;
        private CustomTextImageMix positionNameMix;

        private ImageView selectedIcon;

        private View topDivisionLine;
        private View shortDivisionLine;
        private View divisionLine;
        private View bottomDivisionLine;
    }
}
