/*
 * Backs the home page's recommended-job list: refresh supplies the job rows and an optional
 * promotion record, and getView binds each row. A row shows the job's text, icons and company
 * logo, greys out jobs already recorded in StatParams, and shows the promotion image at one fixed
 * position. A tap on a row records the job flag, calls the OnJobClickListener with the job flag
 * and spread id, and logs a statistics event. Each row's select box is handed to the
 * BatchDeliveryHelper.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.BatchDeliveryHelper;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.JumpRouter;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CustomTextImageMix;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页推荐职位适配器
 */
public class RecommendJobAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<JSONObject> jobs = new ArrayList<>();
    private OnJobClickListener listener;
    private BatchDeliveryHelper actionHelper;
    /**
     * A single list is reused for every row: it is cleared and refilled in bindJobInfo, then
     * passed to the job-name view.
     */
    private List<Integer> labelIcons = new ArrayList<>();
    /**
     * Holds the promotion record; it stays null until a refresh supplies one, and in that case no
     * row shows the image.
     */
    private JSONObject spreadInfo;

    public interface OnJobClickListener {
        void onJobClick(String jobFlag, String spreadId);
    }

    public RecommendJobAdapter(Activity activity, OnJobClickListener listener, BatchDeliveryHelper actionHelper) {

        this.activity = activity;
        this.listener = listener;
        this.actionHelper = actionHelper;
        inflater = LayoutInflater.from(this.activity);
    }

    /**
     * Null arguments keep the current jobs or promotion record. Page 1 uses
     * notifyDataSetInvalidated, which treats the data as a new set; later pages use
     * notifyDataSetChanged, which appends to the current set.
     */
    public void refresh(List<JSONObject> jobs, JSONObject spreadInfo, int pageIndex) {

        if (jobs != null) {
            this.jobs = jobs;
        }

        if (spreadInfo != null) {
            this.spreadInfo = spreadInfo;
        }

        if (pageIndex == 1) {
            this.notifyDataSetInvalidated();
        } else {
            this.notifyDataSetChanged();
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
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        JobViewHolder holder;
        View view = convertView;

        if (view == null) {
            holder = new JobViewHolder();
            view = inflater.inflate(R.layout.fragment_home_recommend_item, null);

            holder.jobName = (CustomTextImageMix) view.findViewById(R.id.tv_jobName);
            holder.jobTime = (TextView) view.findViewById(R.id.tv_jobTime);
            holder.jobAddress = (TextView) view.findViewById(R.id.tv_jobAddress);
            holder.jobExp = (TextView) view.findViewById(R.id.tv_jobExp);
            holder.jobEdu = (TextView) view.findViewById(R.id.tv_jobEdu);
            holder.salary = (TextView) view.findViewById(R.id.tv_salary);
            holder.companyName = (TextView) view.findViewById(R.id.tv_companyName);
            holder.companyCalling = (TextView) view.findViewById(R.id.tv_companyCalling);
            holder.companyIcon = (ImageView) view.findViewById(R.id.iv_companyIcon);
            holder.advertisement = (ImageView) view.findViewById(R.id.iv_advertisement);
            holder.openChat = (ImageView) view.findViewById(R.id.iv_openChat);
            holder.urgent = (ImageView) view.findViewById(R.id.iv_urgent);
            holder.reply = (ImageView) view.findViewById(R.id.iv_reply);
            holder.line = view.findViewById(R.id.view_line);
            holder.selectedPosition = (ImageView) view.findViewById(R.id.iv_selectedPosition);

            view.setTag(holder);
        } else {
            holder = (JobViewHolder) view.getTag();
        }

        JSONObject jobInfo = jobs.get(position);
        final String jobFlag = jobInfo.optString("job_flag");

        // A flag already held by StatParams turns the job name grey and the salary from orange to
        // grey. The click handler adds the flag, so a row greys out on its next bind after a tap.
        boolean isContainsFlag = StatParams.contains(jobFlag);
        // 投递的职位
        holder.jobName.setTextColor(ContextCompat.getColor(activity, isContainsFlag ? R.color.color_999999 : R.color.color_333333));
        holder.salary.setTextColor(ContextCompat.getColor(activity, !isContainsFlag ? R.color.color_ff5a00 : R.color.color_999999));

        bindJobInfo(holder, jobInfo);
        // The promotion image is reset on every row, so a recycled view from the promotion
        // position does not carry the image elsewhere.
        bindSpreadAd(position, holder.advertisement, holder.line);

        final String spreadId = jobInfo.optString("spread_id");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no listener, a tap neither records the flag nor logs the event.
                if (listener != null) {
                    StatParams.putFlag(jobFlag
                    );
                    listener.onJobClick(jobFlag, spreadId);
                    MiStatInterface.recordCountEvent("汇博完整版推荐职位事件", "huibo_click_recommend_job");

                }
            }
        });

        // Passes whether the job was applied for (is_applied 1) and whether recruit_type is "3";
        // how these affect the box is up to the helper.
        actionHelper.bindItemCheckBox(holder.selectedPosition, jobFlag, jobInfo.optInt("is_applied") == 1,
                jobInfo.optString("recruit_type").equals("3"));

        return view;
    }

    private void bindJobInfo(JobViewHolder holder, JSONObject jobInfo) {

        String spreadId = jobInfo.optString("spread_id");
        // A row with a spread_id is shown as a promoted urgent job in purple in place of its issue
        // time; other rows show issue_time in light grey.
        holder.jobTime.setText(TextUtils.isEmpty(spreadId) ? jobInfo.optString("issue_time") : "精准急招");
        holder.jobTime.setTextColor(Color.parseColor(TextUtils.isEmpty(spreadId) ? "#cccccc" : "#7e84b8"));

        holder.jobAddress.setText(jobInfo.optString("area_name"));
        holder.jobExp.setText(jobInfo.optString("workyear_text"));
        holder.jobEdu.setText(jobInfo.optString("degree_text"));
        holder.salary.setText(jobInfo.optString("salary_text"));
        holder.companyName.setText(jobInfo.optString("company_name"));
        // Joins size, property and calling with slashes; an empty field still leaves its slash, as
        // in "/民营/IT".
        holder.companyCalling.setText(jobInfo.optString("size") + "/" + jobInfo.optString("property") + "/" + jobInfo.optString("calling"));
        String companyPhoto = jobInfo.optString("company_photo");

        // The placeholder logo is set before any load, so a recycled row never shows the previous
        // company's logo while the new one loads or when there is no photo.
        holder.companyIcon.setImageResource(R.mipmap.company_list_enterprise_img);
        if (!TextUtils.isEmpty(companyPhoto)) {
            holder.companyIcon.setTag(companyPhoto);
            ImageLoader.getInstance().display(activity, companyPhoto, holder.companyIcon, R.mipmap.company_list_enterprise_img, true);
        } else {
            holder.companyIcon.setTag("");
        }

        labelIcons.clear();

        // 最新
        if ("1".equals(jobInfo.optString("is_new"))) {
            labelIcons.add(R.mipmap.home_new_img);
        }
        // 可聊
        if (jobInfo.optString("allow_online_talk").equals("1")) {
            labelIcons.add(R.mipmap.position_chat_icon);
        }
        // 急聘
        String isUrgent = jobInfo.optString("is_urgent");
        if (!TextUtils.isEmpty(isUrgent) && isUrgent.equals("1")) {
            labelIcons.add(R.mipmap.jipinx1);
        }
        // 几天回复
        String reApplyType = jobInfo.optString("re_apply_type");
        if (reApplyType.equals("2")) {
            labelIcons.add(R.mipmap.liangrihuifu);
        } else if (reApplyType.equals("5")) {
            labelIcons.add(R.mipmap.wurihuifu);
        }

        holder.jobName.updateContent(labelIcons, jobInfo.optString("station"));
    }

    /**
     * Defaults every row to no image and a visible divider. Only the promotion position tries to
     * load the picture, and the divider is hidden only after a bitmap arrives. The position is 0
     * when has_spread is "0" and 1 otherwise; for example, has_spread "1" places the image on the
     * second row.
     */
    private void bindSpreadAd(int position, ImageView image, View view) {

        try {
            image.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            image.setTag("");

            if (spreadInfo == null) {
                return;
            }

            if (position == (spreadInfo.optString("has_spread").equals("0") ? 0 : 1)) {

                String picture = spreadInfo.optString("picture");
                image.setTag(picture);

                // The callback keeps the image hidden and the divider shown when loading yields no
                // bitmap.
                ImageLoader.getInstance().display(activity, picture, image, new ImageLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            image.setVisibility(View.VISIBLE);
                            view.setVisibility(View.GONE);
                        } else {
                            image.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }, true, false);


                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A tap opens the promotion through JumpRouter, then reports the click
                        // with spread_brand_click and ignores the reply.
                        JumpRouter.getInstance().handleJump(activity, spreadInfo);
                        ApiClient.get(activity, "spread_brand_click&spread_id=" + spreadInfo.optString("spread_id"), null, new StringCallback() {
                            @Override
                            public void onResult(String callback) {}
                        });

                    }
                });
            }

        } catch (Exception e) {
            e.getLocalizedMessage();
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }

    }

    public class JobViewHolder {
        private CustomTextImageMix jobName;
        private TextView jobTime;
        private TextView jobAddress;
        private TextView jobExp;
        private TextView jobEdu;
        private TextView salary;
        private TextView companyName;
        private TextView companyCalling;
        private ImageView companyIcon;
        private ImageView advertisement;
        private ImageView openChat;
        private ImageView urgent;
        private ImageView reply;
        private View line;
        private ImageView selectedPosition;
    }
}
