/*
 * Binds a list of company JSON objects to search-result rows showing logo, short name with at most
 * one badge, review hint, recruiting-positions line, up to three label chips and a quoted
 * highlight. A company whose flag StatParams reports as contained gets a lighter name colour.
 * Tapping a row records the flag and redraws the list, so the colour changes once the company has
 * been opened. The positions line opens the same detail screen with showWhichPage "1". Recommend
 * mode adds a statistics count event to both clicks.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.CompanyDetailActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.AutoLineFeedWidget;
import com.makeramen.roundedimageview.RoundedImageView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CompanySearchAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<JSONObject> companies = new ArrayList<JSONObject>();
    /**
     * Scratch list shared by all rows; bindLabels clears and refills it on each bind, so it holds
     * only the labels of the row last bound.
     */
    private List<String> labels = new ArrayList<>();
    /**
     * Read inside the click handlers when they run, so changing it affects clicks on rows already
     * shown without a redraw.
     */
    private boolean recommendMode;

    public CompanySearchAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
    }

    /**
     * A null list is ignored; otherwise the caller's list object is kept as is and the list
     * redraws.
     */
    public void setCompanies(List<JSONObject> companies) {
        if (companies != null) {
            this.companies = companies;
            notifyDataSetChanged();
        }
    }

    /**
     * No redraw is triggered because the flag only changes what the click handlers record.
     */
    public void setRecommendMode(boolean isEnable) {
        this.recommendMode = isEnable;
    }

    public int getCount() {
        return companies.size();
    }

    public Object getItem(int position) {
        return companies.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final JSONObject object = companies.get(position);

        final CompanyViewHolder holder;

        if (convertView == null) {
            holder = new CompanyViewHolder();

            // Inflating against the parent with attachToRoot false applies the parent's layout
            // params without adding the view; the ListView adds it itself.
            convertView = inflater.inflate(R.layout.activity_search_company_list_view_item, parent, false);

            holder.name = (TextView) convertView.findViewById(R.id.tv_companyName);
            holder.introduce = (TextView) convertView.findViewById(R.id.tv_companyIntroduce);
            holder.interviewEvaluate = (TextView) convertView.findViewById(R.id.tv_interviewEvaluate);
            holder.logo = (RoundedImageView) convertView.findViewById(R.id.riv_companyLogo);
            holder.position = (TextView) convertView.findViewById(R.id.tv_position);
            holder.labels = (AutoLineFeedWidget) convertView.findViewById(R.id.al_sizeAndCalling);
            convertView.setTag(holder);
        } else {
            holder = (CompanyViewHolder) convertView.getTag();
        }
        // Spacing is set on every bind, including recycled rows, before the labels are rebuilt.
        holder.labels.setSpacing(10, 10);
        final String companyFlag = object.optString("company_flag");
        final boolean isBrowse = StatParams.contains(companyFlag);
        // color_999999 marks a browsed company and color_333333 an unbrowsed one; this is
        // recalculated on each bind from StatParams.
        holder.name.setTextColor(ContextCompat.getColor(activity, isBrowse ? R.color.color_999999 : R.color.color_333333));
        bindCompanyItem(holder, object);
        //公司列表item点击事件
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row click launches the detail screen, records the flag, then calls
                // notifyDataSetChanged so this row is rebound with the browsed colour.
                String eventValue = "huibo_click_recommend_company_list";
                // Only recommend mode records the count event; in normal mode the click just opens
                // the company.
                if (recommendMode) {
                    String eventName = "汇博推荐公司点击事件";
                    MiStatInterface.recordCountEvent(eventName, eventValue);
                }
                HashMap<String, String> maps = new HashMap<>();
                maps.put("company_flag", companyFlag);
                CommonUtils.launchActivityWithParams(activity, CompanyDetailActivity.class, maps);
                StatParams.putFlag(companyFlag);
                notifyDataSetChanged();
            }
        });
        //职位名称点击事件
        holder.position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the adapter field into a local at click time, so the current mode is
                // used, not the mode at bind time.
                boolean recommendMode = CompanySearchAdapter.this.recommendMode;
                if (recommendMode) {
                    String eventName = "汇博推荐公司职位点击事件";
                    String eventValue = "huibo_click_recommend_company_list_job";
                    MiStatInterface.recordCountEvent(eventName, eventValue);
                }
                HashMap<String, String> maps = new HashMap<>();
                // Unlike the row click, this passes showWhichPage "1" and does not record the flag
                // as browsed.
                maps.put("showWhichPage", "1");
                maps.put("company_flag", companyFlag);
                CommonUtils.launchActivityWithParams(activity, CompanyDetailActivity.class, maps);
            }
        });
        return convertView;
    }

    /**
     * Fills the row's text, logo and badge in a fixed order inside one try block. If any step
     * throws, for example parsing job_num, every later step for this row is skipped.
     */
    private void bindCompanyItem(CompanyViewHolder viewHolder, JSONObject jsonObject) {
        try {
            // There are three cases. If is_allow_appraise is not "1", a fixed "reviews closed"
            // hint shows. If it is "1" and appraise_num is "0" or missing (default "0"), a "no
            // reviews yet" hint shows. Otherwise the server's appraise_text shows.
            if (jsonObject.optString("is_allow_appraise").equals("1")) {
                if (jsonObject.optString("appraise_num", "0").equals("0")) {
                    viewHolder.interviewEvaluate.setText("该公司暂无面试评价");
                } else {
                    viewHolder.interviewEvaluate.setText(jsonObject.optString("appraise_text"));
                }
            } else {
                viewHolder.interviewEvaluate.setText("该公司关闭了面试评价功能");
            }
            String imagePath = jsonObject.optString("company_logo_path");
            // The placeholder is set first so a recycled row never keeps the previous company's
            // logo while the new one loads. The tag records the requested path, or an empty string
            // when there is none.
            viewHolder.logo.setImageResource(R.mipmap.company_list_enterprise_img);
            if (!TextUtils.isEmpty(imagePath)) {
                viewHolder.logo.setTag(imagePath);
                ImageLoader.getInstance().display(activity, imagePath, viewHolder.logo, R.mipmap.company_list_enterprise_img, true);
            } else {
                viewHolder.logo.setTag("");
            }
            String matchStation = jsonObject.optString("match_station");
            String jobNums = jsonObject.optString("job_num");
            // Integer.valueOf throws NumberFormatException for an empty or non-numeric job_num,
            // which lands in the catch below.
            Integer jobNumsInteger = Integer.valueOf(jobNums);
            // Example: match_station "Cashier" with job_num "3" shows the coloured station plus
            // "等3个职位在招". Job_num "1" shows the text without "等". Job_num "0" hides the line even
            // when a station is present.
            if (!TextUtils.isEmpty(matchStation) && jobNumsInteger > 1) {
                viewHolder.position.setText(Html.fromHtml("<font color=#0ddfce>" + matchStation + "</font> 等" + jobNums + "个职位在招"));
                viewHolder.position.setVisibility(View.VISIBLE);
            } else {
                if ("0".equals(jobNums)) {
                    viewHolder.position.setVisibility(View.GONE);
                } else {
                    viewHolder.position.setText(Html.fromHtml("<font color=#0ddfce>" + matchStation + "</font> " + jobNums + "个职位在招"));
                    viewHolder.position.setVisibility(View.VISIBLE);
                }
            }
            bindLabels(jsonObject, viewHolder);
            // Wrapped in literal quotes, so a missing highlight still renders as "".
            viewHolder.introduce.setText("\"" + jsonObject.optString("company_bright_spot") + "\"");
            // Only one badge is drawn, at the end of the name. recruit_type "-1", "2", "3" and "4"
            // take precedence, then is_famous "2", "3", "1". No match clears any badge left by a
            // recycled row.
            String recruitType = jsonObject.optString("recruit_type");
            String isFamous = jsonObject.optString("is_famous");
            if ("-1".equals(recruitType)) {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.home_generation_img, 0);
            } else if ("2".equals(recruitType)) {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.home_intermediary_img, 0);
            } else if ("3".equals(recruitType)) {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.home_false_img, 0);
            } else if ("4".equals(recruitType)) {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.home_generation_organization_img, 0);
            } else if ("2".equals(isFamous)) {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mingqix1, 0);
            } else if ("3".equals(isFamous)) {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mingxing, 0);
            } else if ("1".equals(isFamous)) {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.home_excellent_img, 0);
            } else {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            viewHolder.name.setText(jsonObject.optString("company_shortname"));
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * Adds company_size, company_property and calling_name in that order, skipping empty values,
     * so a row shows zero to three chips. Old chips are removed first.
     */
    private void bindLabels(JSONObject jsonObject, CompanyViewHolder viewHolder) {

        String companySize = jsonObject.optString("company_size");
        String companyProperty = jsonObject.optString("company_property");
        String callingName = jsonObject.optString("calling_name");
        labels.clear();
        if (!TextUtils.isEmpty(companySize)) {
            labels.add(companySize);
        }
        if (!TextUtils.isEmpty(companyProperty)) {
            labels.add(companyProperty);
        }
        if (!TextUtils.isEmpty(callingName)) {
            labels.add(callingName);
        }

        viewHolder.labels.removeAllViews();
        for (int j = 0; j < labels.size(); j++) {
            // A fresh chip view is inflated for every label on every bind; chips are never reused.
            View layout = LayoutInflater.from(activity).inflate(R.layout.item_search_company_label, null);
            TextView companyLabel = (TextView) layout.findViewById(R.id.tv_companyLabel);
            companyLabel.setText(labels.get(j));
            viewHolder.labels.addView(layout);
        }
    }

    private class CompanyViewHolder {

        private TextView name;
        private TextView introduce;
        private TextView interviewEvaluate;
        private TextView position;
        private AutoLineFeedWidget labels;
        private RoundedImageView logo;
    }
}
