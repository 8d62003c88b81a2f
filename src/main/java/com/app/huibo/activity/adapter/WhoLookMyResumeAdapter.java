/*
 * Binds the list of companies that viewed the user's resume to rows showing logo, company name
 * with an optional type icon, date, summary text and a download tag. Tapping a row opens the
 * company detail screen for that company's flag. Binding runs inside one try block, so a failure
 * leaves the row as far as it was filled.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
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
import com.app.huibo.widget.CustomTextImageMix;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WhoLookMyResumeAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Holds the caller's list object as given; setItems with null keeps the current one.
     */
    private List<JSONObject> companies = new ArrayList<JSONObject>();
    /**
     * One map is reused by every row click; it is cleared before each launch so no key from an
     * earlier click carries over.
     */
    private HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Scratch list shared by all rows, cleared and refilled on each bind before being passed to
     * the name view.
     */
    private List<Integer> icons = new ArrayList<>();
    public WhoLookMyResumeAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setCompanies(List<JSONObject> companies) {
        if (companies != null) {
            this.companies = companies;
            notifyDataSetChanged();
        }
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

    /**
     * Any exception while inflating or binding is printed, and convertView is returned in whatever
     * state binding reached.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ResumeViewHolder viewHolder = null;
        try {
            if (convertView == null) {
                viewHolder = new ResumeViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_who_look_my_resume, null);
                viewHolder.summary = (TextView) convertView.findViewById(R.id.tv_sizeAndNatural);
                viewHolder.downloadTag = (TextView) convertView.findViewById(R.id.tv_isHRReadResume);
                viewHolder.companyName = (CustomTextImageMix) convertView.findViewById(R.id.tv_companyName);
                viewHolder.date = (TextView) convertView.findViewById(R.id.tv_date);
                viewHolder.logo = (RoundedImageView) convertView.findViewById(R.id.iv_companyIcon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ResumeViewHolder) convertView.getTag();
            }
            final JSONObject item = companies.get(position);
            String companyLogoPath = item.optString("company_logo_path");
            // An empty logo path sets the placeholder directly; otherwise the loader shows the
            // same placeholder until the image arrives.
            if (TextUtils.isEmpty(companyLogoPath)) {
                viewHolder.logo.setImageResource(R.mipmap.company_list_enterprise_img);
            } else {
                ImageLoader.getInstance().display(activity, companyLogoPath, viewHolder.logo, R.mipmap.company_list_enterprise_img);
            }
            viewHolder.date.setText(item.optString("date"));
            // The download tag shows only when is_download is exactly "1".
            viewHolder.downloadTag.setVisibility("1".equals(item.optString("is_download")) ? View.VISIBLE : View.GONE);
            viewHolder.summary.setText(item.optString("text_string"));
            String recruitType = item.optString("recruit_type");
            icons.clear();
            // Only recruit_type "3" or "4" adds an icon; any other value leaves the list empty, so
            // the name shows with no icon.
            if ("3".equals(recruitType)) {
                icons.add(R.mipmap.home_false_img);
            } else if ("4".equals(recruitType)) {
                icons.add(R.mipmap.home_generation_organization_img);
            }
            viewHolder.companyName.updateContent(icons, item.optString("company_name"));
            // The flag is read at bind time and captured by this row's listener, replacing any
            // listener a recycled row had.
            final String companyFlag = item.optString("company_flag");
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    params.clear();
                    params.put("company_flag", companyFlag);
                    CommonUtils.launchActivityWithParams(activity, CompanyDetailActivity.class, params);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class ResumeViewHolder {
        private TextView summary;
        private CustomTextImageMix companyName;
        private TextView date;
        private TextView downloadTag;
        private RoundedImageView logo;
    }
}
