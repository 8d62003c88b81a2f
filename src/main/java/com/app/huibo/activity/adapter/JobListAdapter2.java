/*
 * Drives the job list shown by JobListActivity. setData takes the page's JSON rows, and getView
 * binds each row's header, dividers, icons and checkbox and routes taps back to that activity.
 * Rows carry rowNumber and totalJob, so that consecutive entries of one company read as a group:
 * the header shows on row 1 and a more-positions link on row 4. A hide tap stores the row and
 * company in the selected fields, and showShieldDialog later reads them to drop that group from
 * the list. The Activity passed in is cast to JobListActivity throughout.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import com.app.huibo.activity.AddShieldCompanyActivity;
import com.app.huibo.activity.JobListActivity;
import com.app.huibo.activity.MorePositionsActivity;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.BatchDeliveryHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.CustomTextImageMix;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 职位列表适配器
 */

public class JobListAdapter2 extends BaseAdapter {

    //
    // ====== 成员变量 ============================================================================
    //
    private Activity activity;
    /**
     * This and the three fields below are set together, only by a hide tap that passes the login
     * check. showShieldDialog reads all four, so it relies on such a tap having happened first.
     */
    private int selectedRow;//当前选中屏蔽按钮的行数
    private int selectedPosition;//当前选中屏蔽按钮的职位位置
    private String selectedCompanyId;//当前选中屏蔽按钮的职位对应的公司id
    private String selectedCompanyName;//当前选中屏蔽按钮的职位对应的公司名称

    //
    // ====== 成员变量 ============================================================================
    //
    private List<JSONObject> jobs = new ArrayList<JSONObject>();
    /**
     * Scratch lists shared by all rows: bindCompanyInfo clears and refills both on each bind
     * before handing them to the two name widgets.
     */
    private List<Integer> topIcons = new ArrayList<Integer>();//公司名称起前缀icon
    private List<Integer> bottomIcons = new ArrayList<Integer>();//后面的icon
    /**
     * Holds the batch-delivery selection. getView binds each row's checkbox through it, and
     * showShieldDialog removes the flags of jobs it drops from the list.
     */
    private BatchDeliveryHelper jobFlagUpdater;

    //
    // ====== 构造函数 ============================================================================
    //
    public JobListAdapter2(Activity context, BatchDeliveryHelper updater) {
        jobFlagUpdater = updater;
        activity = context;
    }

    //
    // ====== Public Functions ====================================================================
    //
    public void setData(List<JSONObject> datas) {
        // Keeps the caller's list object itself. A null argument keeps the old rows but still
        // sends a refresh below.
        if (datas != null) {
            jobs = datas;
        }
        // The cast requires the Activity to be a JobListActivity. On page 1 the list is told its
        // data is invalid; any other page gets a plain change notice.
        if (((JobListActivity) activity).pageIndex == 1) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    //
    // ====== 重写父类的函数 ==================================================================
    //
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
    public View getView(int i, View view, ViewGroup viewGroup) {

        JobListViewHolder holder;
        try {
            if (view != null) {
                holder = (JobListViewHolder) view.getTag();
            } else {
                holder = new JobListViewHolder();
                // No parent is passed, so the root layout parameters from the row XML are not
                // applied by the inflater.
                view = LayoutInflater.from(activity).inflate(R.layout.item_activity_job_list, null);
                holder.timeText = (TextView) view.findViewById(R.id.tv_time);
                holder.deliveryText = (TextView) view.findViewById(R.id.tv_isDelivery);
                holder.addressAndSizeText = (TextView) view.findViewById(R.id.tv_addressAndSize);
                holder.eduAndExperienceText = (TextView) view.findViewById(R.id.tv_eduAndExperience);
                holder.salaryText = (TextView) view.findViewById(R.id.tv_salary);
                holder.hideCompanyText = (TextView) view.findViewById(R.id.tv_hideCompany);
                holder.companyNameLayout = (RelativeLayout) view.findViewById(R.id.rl_companyName);
                holder.morePositionLayout = (RelativeLayout) view.findViewById(R.id.rl_morePosition);
                holder.topDivider = view.findViewById(R.id.view_topDivisionLine);
                holder.shortDivider = view.findViewById(R.id.view_shortDivisionLine);
                holder.divider = view.findViewById(R.id.view_divisionLine);
                holder.companyIcon = (RoundedImageView) view.findViewById(R.id.iv_companyIcon);
                holder.companyNameMix = (CustomTextImageMix) view.findViewById(R.id.customTextImageMix_companyName);
                holder.positionNameMix = (CustomTextImageMix) view.findViewById(R.id.customTextImageMix_positionName);
                holder.selectedIcon = (ImageView) view.findViewById(R.id.iv_selectedPosition);
                holder.callingText = (TextView) view.findViewById(R.id.tv_companyCalling);
                holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
                view.setTag(holder);
            }
            JSONObject object = jobs.get(i);
            // optInt gives 0 when rowNumber or totalJob is absent, and with 0 updateDividers hides
            // the header, the more link and both dividers.
            final int rowNumber = object.optInt("rowNumber");
            int workCounts = object.optInt("totalJob");
            final String companyId = object.optString("company_id");
            final String companyName = object.optString("company_name");
            final String spreadId = object.optString("spread_id");
            updateDividers(rowNumber, workCounts, holder);
            bindCompanyInfo(object, holder);

            final String jobFlag = object.optString("job_flag");
            // Jobs whose flag StatParams already holds have their title and salary drawn in grey
            // instead of the normal dark and orange.
            boolean contains = StatParams.contains(jobFlag);
            holder.positionNameMix.setTextColor(ContextCompat.getColor(activity, contains ? R.color.color_999999 : R.color.color_333333));
            holder.salaryText.setTextColor(ContextCompat.getColor(activity, contains ? R.color.color_999999 : R.color.color_ff5a00));
            // The checkbox binding also receives whether the job is applied and whether
            // recruit_type is "3".
            jobFlagUpdater.bindItemCheckBox(holder.selectedIcon, jobFlag, object.optInt("is_applied") == 1, object.optString("recruit_type").equals("3"));
            // All three listeners are replaced on every bind, so a recycled row acts on its
            // current job and company.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((JobListActivity) activity).onJobClicked(jobFlag, spreadId);
                }
            });
            holder.morePositionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // company_id goes on a copy, so the list's own conditions stay without it.
                    HashMap<String, String> params = new HashMap<>(((JobListActivity) activity).getQueryParams());
                    params.put("company_id", companyId);
                    CommonUtils.launchActivityWithParams(activity, MorePositionsActivity.class, params);

                }
            });
            holder.hideCompanyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Any open swipe menu is closed first, even when the login check below stops
                    // the hide.
                    if (SwipeMenuLayout.getViewCache() != null) {
                        SwipeMenuLayout.getViewCache().quickClose();
                    }
                    // Without a login token only a hint dialog shows, and none of the selected
                    // fields change.
                    if (TextUtils.isEmpty(AppPreferences.getTokens())) {
                        CommonHintDialog loginHintDialog = new CommonHintDialog(activity, "对不起，登录之后才能屏蔽", true);
                        loginHintDialog.setCanceledOnTouchOutside(true);
                        loginHintDialog.show();
                        return;
                    }
                    // These values stay until the next hide tap and are what showShieldDialog uses
                    // to find the group to remove.
                    selectedRow = rowNumber;
                    selectedPosition = i;
                    selectedCompanyId = companyId;
                    selectedCompanyName = companyName;

                    Intent intent = new Intent(activity, AddShieldCompanyActivity.class);
                    intent.putExtra("comeFromThatActivity", JobListActivity.class.getSimpleName());
                    // The company name is sent as the keyword to prefill in
                    // AddShieldCompanyActivity.
                    intent.putExtra("addKeyword", companyName);
                    activity.startActivityForResult(intent, 0x102);
                }
            });
        } catch (Exception e) {
            // An exception is only logged, and the view is returned with whatever was bound before
            // the failure.
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return view;
    }

    /**
     * Fills the company and job text and the icon lists for one row. It does nothing when either
     * argument is null, and it logs and stops on any exception.
     */
    private void bindCompanyInfo(JSONObject jsonObject, JobListViewHolder holder) {
        if (jsonObject == null || holder == null) return;
        try {
            String spreadId = jsonObject.optString("spread_id");
            // Any is_applied value other than 1, including a missing one, counts as not applied.
            int isApplied = jsonObject.optInt("is_applied") == 1 ? 1 : 0;
            holder.callingText.setText(jsonObject.optString("company_bright_spot"));
            // A row with a spread_id shows a fixed label in another colour in place of the issue
            // time.
            holder.timeText.setText(TextUtils.isEmpty(spreadId) ? jsonObject.optString("issue_time") : "精准急招");
            holder.timeText.setTextColor(Color.parseColor(TextUtils.isEmpty(spreadId) ? "#cccccc" : "#7e84b8"));
            holder.salaryText.setText(CommonUtils.formatSalaryRange(jsonObject.optString("min_salary"),
                    jsonObject.optString("max_salary")));
            holder.deliveryText.setVisibility(isApplied == 0 ? View.GONE : View.VISIBLE);
            holder.addressAndSizeText.setText(jsonObject.optString("area_name"));
            holder.eduAndExperienceText.setText(jsonObject.optString("require_text"));
            String logo_path = jsonObject.optString("logo_path");
            // The default picture is set before loading, so a recycled view does not keep the
            // previous company's logo while the new one loads. The tag records the path requested,
            // or "" when there is none.
            holder.companyIcon.setImageResource(R.mipmap.company_list_enterprise_img);
            if (!TextUtils.isEmpty(logo_path)) {
                holder.companyIcon.setTag(logo_path);
                ImageLoader.getInstance().display(activity, logo_path, holder.companyIcon,
                        R.mipmap.company_list_enterprise_img, true);
            } else {
                holder.companyIcon.setTag("");
            }
            String recruitType = jsonObject.optString("recruit_type");
            topIcons.clear();
            bottomIcons.clear();
            // recruit_type adds at most one icon of its own, and is_top "1" may add a second.
            if (recruitType.equals("-1")) {
                topIcons.add(R.mipmap.home_generation_img);
            } else if (recruitType.equals("2")) {
                topIcons.add(R.mipmap.home_intermediary_img);
            } else if (recruitType.equals("3")) {
                topIcons.add(R.mipmap.home_false_img);
            } else if ("4".equals(recruitType)) {
                topIcons.add(R.mipmap.home_generation_organization_img);
            }
            if (jsonObject.optString("is_top").equals("1")) {
                topIcons.add(R.mipmap.home_top_img);
            }
            String isFamous = jsonObject.optString("is_famous");
            // Fame icons appear only when neither of the above added one; for example,
            // recruit_type "2" with is_famous "1" shows only the recruit-type icon.
            if (topIcons.size() == 0) {
                if (isFamous.equals("1")) {
                    topIcons.add(R.mipmap.home_excellent_img);
                } else if (isFamous.equals("2")) {
                    topIcons.add(R.mipmap.mingqix1);
                } else if (isFamous.equals("3")) {
                    topIcons.add(R.mipmap.mingxing);
                }
            }
            // Urgent and reply-time icons show only on jobs not yet applied to, in the order
            // urgent then reply time.
            if (isApplied == 0) {
                String isUrgent = jsonObject.optString("is_urgent");
                if (isUrgent.equals("1")) {
                    bottomIcons.add(R.mipmap.jipinx1);
                }
                String reApplyType = jsonObject.optString("re_apply_type");
                if (reApplyType.equals("2")) {
                    bottomIcons.add(R.mipmap.liangrihuifu);
                } else if (reApplyType.equals("5")) {
                    bottomIcons.add(R.mipmap.wurihuifu);
                }
            }
            // The online-chat icon is added whether or not the job is applied to, and always last.
            String allowOnlineTalk = jsonObject.optString("allow_online_talk");
            if (allowOnlineTalk.equals("1")) {
                bottomIcons.add(R.mipmap.position_chat_icon);
            }
            holder.positionNameMix.updateContent(bottomIcons, jsonObject.optString("station"));
            holder.companyNameMix.updateContent(topIcons, jsonObject.optString("company_name"));

        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Here i is the row's position within its company group and jobs is the company's job total,
     * not the list.
     */
    private void updateDividers(int i, int jobs, JobListViewHolder holder) {
        holder.topDivider.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
        holder.companyNameLayout.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
        holder.morePositionLayout.setVisibility(i == 4 ? View.VISIBLE : View.GONE);
        holder.divider.setVisibility(i == 4 ? View.VISIBLE : View.GONE);
        // For a company with totalJob 3, rows 1 and 2 get the short divider and row 3 does not;
        // row 4 never gets it, since it shows the full divider instead.
        holder.shortDivider.setVisibility(jobs > 1 && i != 4 && i < jobs ? View.VISIBLE : View.GONE);
    }

    /**
     * 屏蔽对话框
     */
    public void showShieldDialog(final String keyWord) {
        // Confirming reloads the whole list. Cancelling removes the stored company's group from
        // this list at once, but only if the keyword matches its name.
        final CommonHintDialog shieldCompany = new CommonHintDialog(activity, "刷新后，与屏蔽关键词相关的所有公司将不再出现在本列表");
        shieldCompany.show();
        shieldCompany.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                ((JobListActivity) activity).reloadJobList();
            }

            @Override
            public void onCancel() {
                // The match goes both ways by substring: keyword "ABC" matches company "ABC Ltd",
                // and so does keyword "ABC Ltd" with company "ABC".
                if (selectedCompanyName.contains(keyWord) || keyWord.contains(selectedCompanyName)) {
                    if (jobs == null || jobs.size() <= 0) return;
                    // This finds the group's first entry. With the group starting at index 10,
                    // tapping row 2 at index 11 gives 11-1=10. Row 3 at 12 gives 12-2=10, and row
                    // 4 also sits at 12 and the override gives 12-2=10.
                    int position = selectedPosition - (selectedRow - 1);
                    if (selectedRow > 3) {
                        position = selectedPosition - 2;
                    }
                    List<JSONObject> joblists = new ArrayList<JSONObject>();
                    // The first entry is removed without checking its company id; only the entries
                    // that follow it are checked.
                    joblists.add(jobs.get(position));
                    jobFlagUpdater.removeSelected(jobs.get(position).optString("job_flag"));
                    // Checks at most the two entries after the first and stops at the end of the
                    // list, so a group removes at most three jobs.
                    for (int i = 1; i < 3 && position + i < jobs.size(); i++) {
                        JSONObject object = jobs.get(position + i);
                        if (object.optString("company_id").equals(selectedCompanyId)) {
                            jobFlagUpdater.removeSelected(object.optString("job_flag"));
                            joblists.add(object);
                        }
                    }
                    if (joblists.size() > 0) {
                        // This shrinks the same list object that setData received, so the caller's
                        // list loses these jobs too.
                        jobs.removeAll(joblists);
                    }
                    notifyDataSetChanged();
                    // When nothing is left the activity is switched to its empty state.
                    if (jobs.size() <= 0) {
                        ((JobListActivity) activity).showLoadingState(3, "暂无信息！");
                    }
                }
            }
        });
    }


    /**
     * Views of one job row, found once at inflation and kept in the row's tag for reuse.
     */
    class JobListViewHolder {
        private TextView timeText, addressAndSizeText,
                eduAndExperienceText, salaryText, hideCompanyText, deliveryText, callingText;
        private ImageView selectedIcon;
        private RelativeLayout morePositionLayout;
        private View topDivider, divider, shortDivider;
        private RoundedImageView companyIcon;
        private CustomTextImageMix companyNameMix, positionNameMix;
        private RelativeLayout companyNameLayout, itemLayout;
    }
}
