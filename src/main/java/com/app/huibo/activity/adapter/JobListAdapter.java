/*
 * Lists job postings, one row per JSON entry, in rows that reuse a swipe-menu layout with swiping
 * turned off. getView inflates or recycles a row, then bindItem fills the salary, area,
 * requirements, an applied marker and a title with icons. Tapping a row opens the job detail for
 * the entry's job_flag. Both methods catch exceptions and log them instead of throwing. One icon
 * list is shared by every bind and is cleared at the start of each.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.CompanyDetailPositionListFragment;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.widget.CustomTextImageMix;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JobListAdapter extends BaseAdapter {
    private Activity activity;
    private List<JSONObject> items = new ArrayList<>();
    /**
     * A buffer that bindItem refills for each row and then passes to the title view, so it holds
     * only the row most recently bound.
     */
    private List<Integer> iconIds = new ArrayList<>();

    public JobListAdapter(Activity context) {
        activity = context;
    }

    /**
     * A null argument is ignored, so the list already shown stays in place.
     */
    public void setItems(List<JSONObject> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        JobItemHolder holder;
        // An exception thrown while inflating or binding is logged, and the current convertView is
        // returned.
        try {
            if (convertView != null) {
                holder = (JobItemHolder) convertView.getTag();
            } else {
                holder = new JobItemHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.common_layout_job_item, null);
                holder.deliveryView = (TextView) convertView.findViewById(R.id.tv_isDelivery);
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_addressAndSize);
                holder.eduView = (TextView) convertView.findViewById(R.id.tv_eduAndExperience);
                holder.salaryView = (TextView) convertView.findViewById(R.id.tv_salary);
                holder.positionView = (CustomTextImageMix) convertView.findViewById(R.id.customTextImageMix_positionName);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
                SwipeMenuLayout menuLayout = (SwipeMenuLayout) convertView.findViewById(R.id.swipeMenuLayout);
                // Swiping is turned off once, when the row is inflated; recycled rows keep that
                // setting, so it is not repeated on each bind.
                menuLayout.setIos(false).setLeftSwipe(false).setSwipeEnable(false);
                convertView.setTag(holder);
            }
            JSONObject item = items.get(position);
            bindItem(item, holder);
            final String jobFlag = item.optString("job_flag");
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment's simple class name is passed as the source, together with this
                    // entry's job_flag.
                    JobDetailSlideActivity.startJobDetail(activity, CompanyDetailPositionListFragment.class.getSimpleName(), jobFlag, "", "", "", 0);
                }
            });
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }

        return convertView;
    }

    private void bindItem(JSONObject item, JobItemHolder holder) {
        try {
            if (item == null || holder == null)
                return;

            // optInt gives 0 when is_applied is missing, so only an explicit 1 shows the applied
            // marker and hides the urgent and reply icons.
            int isDelivered = item.optInt("is_applied");
            holder.salaryView.setText(CommonUtils.formatSalaryRange(item.optString("min_salary"), item.optString("max_salary")));
            holder.deliveryView.setVisibility(isDelivered == 1 ? View.VISIBLE : View.GONE);
            holder.addressView.setText(item.optString("area_name"));
            holder.eduView.setText(item.optString("require_text"));
            // Clearing is required because the list is shared; without it, each row would also get
            // every earlier row's icons.
            iconIds.clear();
            // Icons are added in the order urgent, reply speed, chat. A job that is not applied
            // with is_urgent "1", re_apply_type "5" and allow_online_talk "1" gets jipinx1,
            // wurihuifu and position_chat_icon. An applied job gets at most the chat icon, and
            // re_apply_type values other than "2" and "5" add nothing.
            if (isDelivered != 1) {
                if (item.optString("is_urgent").equals("1")) {
                    iconIds.add(R.mipmap.jipinx1);
                }
                String reApplyType = item.optString("re_apply_type");
                if (reApplyType.equals("2")) {
                    iconIds.add(R.mipmap.liangrihuifu);
                } else if (reApplyType.equals("5")) {
                    iconIds.add(R.mipmap.wurihuifu);
                }
            }
            if (item.optString("allow_online_talk").equals("1")) {
                iconIds.add(R.mipmap.position_chat_icon);
            }
            holder.positionView.updateContent(iconIds, item.optString("station"));
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Caches a row's child views so recycled rows can be rebound without looking them up again.
     */
    class JobItemHolder {

        /**
         * 是否已投递标识
         */
        private TextView deliveryView;

        /**
         * 地区
         */
        private TextView addressView;

        /**
         * 学历和经验
         */
        private TextView eduView;

        /**
         * 薪资
         */
        private TextView salaryView;

        /**
         * 职位名称
         */
        private CustomTextImageMix positionView;

        private RelativeLayout itemLayout;
    }
}
