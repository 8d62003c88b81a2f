/*
 * Feeds a ListView with failed batch-delivery rows. Each row is held as a raw JSON string, and
 * getView parses it on every bind. setData swaps in the caller's list and refreshes it; the paging
 * index of the hosting BatchDeliveryFailActivity decides whether the list is invalidated or only
 * changed. getView reuses rows through a view holder. updateCompanyDivider compares this row's
 * company_id with the row above to decide whether the company header shows, and bindItem fills the
 * text, the logo and two icon strips. Any parse or bind error is logged, and the row is returned
 * as it stands.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.BatchDeliveryFailActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CustomTextImageMix;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量投递--失败列表的Adapter
 */

public class BatchDeliveryFailAdapter extends BaseAdapter {
    /**
     * Must be a BatchDeliveryFailActivity, because setData casts it to read pageIndex; any other
     * Activity makes setData throw ClassCastException.
     */
    private Activity activity;
    /**
     * One JSON string per row, parsed afresh in getView and again, for the row above, in
     * updateCompanyDivider.
     */
    private List<String> dataList;
    /**
     * Scratch lists for the company-name and position-name icon strips. bindItem clears and
     * refills them for each row instead of allocating new ones.
     */
    private List<Integer> topIconIds;
    private List<Integer> bottomIconIds;

    public BatchDeliveryFailAdapter(Activity activity) {
        this.activity = activity;
        dataList = new ArrayList<>();
        topIconIds = new ArrayList<>();
        bottomIconIds = new ArrayList<>();
    }

    /**
     * Keeps a reference to the caller's list, not a copy. A null list keeps the current rows but
     * still triggers a refresh. On page 1 the data set is reported invalid; on later pages it is
     * only reported changed.
     */
    public void setData(List<String> data){
        if(data != null){
            this.dataList = data;
        }
        if(((BatchDeliveryFailActivity)activity).pageIndex == 1){
            notifyDataSetInvalidated();
        }else{
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        BatchDeliveryFailViewHolder holder = null;
        try {
            // A recycled row carries its holder in its tag. A new row is inflated, and its child
            // views are looked up once and cached on the tag.
            if(view != null){
                holder = (BatchDeliveryFailViewHolder) view.getTag();
            }else{
                holder = new BatchDeliveryFailViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.item_activity_batch_delivery_fail_list, null);

                holder.timeView                 = ((TextView) view.findViewById(R.id.tv_time));
                holder.isDeliveryView           = ((TextView) view.findViewById(R.id.tv_isDelivery));
                holder.addressView              = ((TextView) view.findViewById(R.id.tv_addressAndSize));
                holder.eduView                  = ((TextView) view.findViewById(R.id.tv_eduAndExperience));
                holder.salaryView               = ((TextView) view.findViewById(R.id.tv_salary));
                holder.failMessageView          = ((TextView) view.findViewById(R.id.tv_whyDeliveryFail));
                holder.companyNameLayout        = ((RelativeLayout) view.findViewById(R.id.rl_companyName));
                holder.companyIconView          = ((RoundedImageView) view.findViewById(R.id.iv_companyIcon));
                holder.companyNameMix           = ((CustomTextImageMix) view.findViewById(R.id.customTextImageMix_companyName));
                holder.positionNameMix          = ((CustomTextImageMix) view.findViewById(R.id.customTextImageMix_positionName));
                holder.companyCallingView       = ((TextView) view.findViewById(R.id.tv_companyCalling));

                view.setTag(holder);
            }
            // Parsing sits inside the try. A string that is not valid JSON throws here and is
            // logged, and the row is returned showing whatever the recycled view last held, or
            // left unfilled if it is new.
            JSONObject object = new JSONObject(dataList.get(position));
            String jobFlag = object.optString("job_flag");
            String company_id = object.optString("company_id");
            holder.failMessageView.setText(object.optString("failMessage"));

            updateCompanyDivider(position, company_id, holder);
            bindItem(object, holder);
            // Jobs whose job_flag StatParams already holds get a grey name and salary; all others
            // get a dark name and an orange salary. Both colours are set on every bind because a
            // recycled row keeps its previous colours.
            boolean inFlag = StatParams.contains(jobFlag);
            holder.positionNameMix.setTextColor(ContextCompat.getColor(activity, inFlag ? R.color.color_999999 : R.color.color_333333));
            holder.salaryView.setTextColor(ContextCompat.getColor(activity, !inFlag ?  R.color.color_ff5a00 : R.color.color_999999));
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return view;
    }

    /**
     * Fills one row from its JSON. Missing fields read as empty strings or 0 through optString and
     * optInt, so the equals tests below never see null.
     */
    private void bindItem(JSONObject object, BatchDeliveryFailViewHolder holder) {
        if ((object == null) || (holder == null)) {
            return ;
        }
        try {
            String spreadId = object.optString("spread_id");
            boolean isApplied = object.optInt("is_applied") == 1;
            holder.companyCallingView.setText(object.optString("company_bright_spot"));
            // A non-empty spread_id replaces the issue time with a fixed label in a blue-grey
            // colour; otherwise the issue time shows in light grey.
            holder.timeView.setText(TextUtils.isEmpty(spreadId) ? object.optString("issue_time") : "精准急招");
            holder.timeView.setTextColor(Color.parseColor(TextUtils.isEmpty(spreadId) ? "#cccccc" : "#7e84b8"));
            holder.salaryView.setText(CommonUtils.formatSalaryRange(object.optString("min_salary"), object.optString("max_salary")));
            holder.isDeliveryView.setVisibility(isApplied == false ? View.GONE : View.VISIBLE);
            holder.addressView.setText(object.optString("area_name"));
            holder.eduView.setText(object.optString("require_text"));
            holder.failMessageView.setText(object.optString("failMessage"));

            String logoPath = object.optString("logo_path");
            // The placeholder is set first so a recycled row never shows the previous company's
            // logo while the new one loads. The tag is reset to an empty string when there is no
            // logo, so no stale path stays on the view.
            holder.companyIconView.setImageResource(R.mipmap.company_list_enterprise_img);
            if (!TextUtils.isEmpty(logoPath)) {
                holder.companyIconView.setTag(logoPath);
                ImageLoader.getInstance().display(activity, logoPath, holder.companyIconView, R.mipmap.company_list_enterprise_img, true);
            } else {
                holder.companyIconView.setTag("");
            }

            String recruitType = object.optString("recruit_type");
            // Both lists are shared by every row and must be cleared before each build, or icons
            // from the previously bound row would carry over.
            topIconIds.clear();
            bottomIconIds.clear();
            // recruit_type picks at most one leading icon, and is_top may add a second. An
            // is_famous icon (one per value 1, 2 or 3) is added only when neither gave one.
            // Example: recruit_type "2" with is_top "1" and is_famous "1" gives two icons and no
            // famous icon.
            if(recruitType.equals("-1")){
                topIconIds.add(R.mipmap.home_generation_img);
            }else if(recruitType.equals("2")){
                topIconIds.add(R.mipmap.home_intermediary_img);
            }else if(recruitType.equals("3")){
                topIconIds.add(R.mipmap.home_false_img);
            }else if("4".equals(recruitType)) {
                topIconIds.add(R.mipmap.home_generation_organization_img);
            }
            if(object.optString("is_top").equals("1")){
                topIconIds.add(R.mipmap.home_top_img);
            }
            String isFamous = object.optString("is_famous");
            if(topIconIds.size() == 0){
                if(isFamous.equals("1")){
                    topIconIds.add(R.mipmap.home_excellent_img);
                }else if(isFamous.equals("2")){
                    topIconIds.add(R.mipmap.mingqix1);
                }else if(isFamous.equals("3")){
                    topIconIds.add(R.mipmap.mingxing);
                }
            }

            // Urgent and reply-time icons appear only when is_applied is not 1. The chat icon
            // below depends only on allow_online_talk.
            if(!isApplied){
                if(object.optString("is_urgent").equals("1")){
                    bottomIconIds.add(R.mipmap.jipinx1);
                }
                String re_apply_type = object.optString("re_apply_type");
                if(re_apply_type.equals("2")){
                    bottomIconIds.add(R.mipmap.liangrihuifu);
                }else if(re_apply_type.equals("5")){
                    bottomIconIds.add(R.mipmap.wurihuifu);
                }
            }
            if(object.optString("allow_online_talk").equals("1")){
                bottomIconIds.add(R.mipmap.position_chat_icon);
            }
            holder.positionNameMix.updateContent(bottomIconIds, object.optString("station"));
            holder.companyNameMix.updateContent(topIconIds, object.optString("company_name"));
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Shows the company header on the first row, or when company_id differs from the row above.
     * Example: ids A, A, B show it on rows 0 and 2 and hide it on row 1. If the row above fails to
     * parse, lastCompanyId stays null, the comparison is false, and the header shows.
     */
    private void updateCompanyDivider(int position, String company_id, BatchDeliveryFailViewHolder holder) {
        if ((dataList.size() == 1) || (position == 0)) {
            holder.companyNameLayout.setVisibility(View.VISIBLE);
        } else {
            String lastCompanyId = null;
            try {
                JSONObject object = new JSONObject(dataList.get(position - 1));
                lastCompanyId = object.optString("company_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //判断是否是同一家公司,不是则显示公司名
            boolean show = !company_id.equals(lastCompanyId);
            holder.companyNameLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Holds the row's child views on the row's tag, so getView looks them up only when a row is
     * first inflated.
     */
    class BatchDeliveryFailViewHolder{
        private TextView timeView,
                isDeliveryView,
                addressView,
                eduView,
                salaryView,
                companyCallingView,
                failMessageView;
        private RelativeLayout companyNameLayout;
        private RoundedImageView companyIconView;
        private CustomTextImageMix companyNameMix,positionNameMix;
    }
}
