/*
 * Lists rental houses, one row per JSON record with photo, title, type icon, area and size line,
 * price, top badge and source. Rows whose out_flag is already in StatParams get a grey title as
 * visited. A row click opens RentalHouseDetailActivity, records the flag, and refreshes so the
 * title greys at once. setData reads pageIndex from the host, so the activity must be a
 * RentalHouseActivity.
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
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.RentalHouseActivity;
import com.app.huibo.activity.RentalHouseDetailActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.StatParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RentalHouseAdapter extends BaseAdapter {

    private List<JSONObject> houses = new ArrayList<>();
    private Activity activity;

    public RentalHouseAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Page 1 means a fresh result set, so the list is invalidated for a full rebuild; later pages
     * only signal a content change so the scroll position is kept.
     */
    public void setData(List<JSONObject> houses) {
        if (houses != null) {
            this.houses = houses;
        }
        if (((RentalHouseActivity) activity).pageIndex == 1) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return houses.size();
    }

    @Override
    public Object getItem(int position) {
        return houses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RentalHolder holder;
        try {
            if (convertView != null) {
                holder = (RentalHolder) convertView.getTag();
            } else {
                holder = new RentalHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_rental_house, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_houseImage);
                holder.topView = (TextView) convertView.findViewById(R.id.tv_isTop);
                holder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_addressAndSize);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_houseTitleName);
                holder.sourceView = (TextView) convertView.findViewById(R.id.tv_sourceAndReleaseTime);
                convertView.setTag(holder);
            }
            JSONObject object = houses.get(position);
            String out_flag = object.optString("out_flag");
            // A visited listing gets the 999999 title colour and an unvisited one gets 333333; the
            // colour is set on every bind so recycled rows do not keep the old state.
            boolean visited = StatParams.contains(out_flag);
            int colorResId = visited ? R.color.color_999999 : R.color.color_333333;

            holder.titleView.setTextColor(ContextCompat.getColor(activity, colorResId));

            final String url = object.optString("img_thumb_src");
            // The URL tag lets the loader match a recycled row to its image, and an empty tag
            // marks rows showing the default placeholder.
            if (!TextUtils.isEmpty(url)) {
                holder.imageView.setTag(url);
                ImageLoader.getInstance().display(activity, url, holder.imageView, R.mipmap.zufang_beijingzhaopiantu, true);
            } else {
                holder.imageView.setImageResource(R.mipmap.zufang_beijingzhaopiantu);
                holder.imageView.setTag("");
            }
            holder.titleView.setText(object.optString("title"));
            String type = object.optString("rentout_type_name");
            // "整租" and "合租" each get their own end icon, and any other type clears the icon so a
            // recycled row does not keep the previous one.
            if (type.equals("整租")) {
                holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.rental_sponsorships_icon, 0);
            } else if (type.equals("合租")) {
                holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.rental_rented_icon, 0);
            } else {
                holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }
            // For area "思明", layout "2室1厅" and acreage "80", the line reads "思明 | 2室1厅80m2";
            // absent fields become empty strings.
            String address = object.optString("area_name") + " | " + object.optString("house_type_name") + object.optString("rentout_acreage") + "m2";
            holder.addressView.setText(address);
            CommonUtils.decorateText(holder.addressView);
            holder.priceView.setText(object.optString("fee"));
            // Only is_top equal to "1" shows the top badge; a missing field hides it.
            holder.topView.setVisibility(object.optString("is_top").equals("1") ? View.VISIBLE : View.GONE);
            String shortIssueTime = object.optString("short_issue_time");
            String recruitType = object.optString("recruit_type");
            // recruit_type "2" gives an agency prefix, and every other value, including a missing
            // one, is labelled as a private listing.
            holder.sourceView.setText(recruitType.equals("2") ? "中介/" + shortIssueTime : "个人/" + shortIssueTime);

            bindItemClick(convertView, object, out_flag);
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return convertView;
    }

    /**
     * The click listener is replaced on every bind, so it always opens the listing the row
     * currently shows.
     */
    private void bindItemClick(View convertView, final JSONObject object, final String out_flag) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                // rent_type "2" is sent along with the listing's out_flag and the poster's
                // person_id to open the detail screen.
                params.put("rent_type", "2");
                params.put("out_flag", out_flag);
                params.put("person_id", object.optString("person_id"));
                CommonUtils.launchActivityWithParams(activity, RentalHouseDetailActivity.class, params);
                // The flag is recorded before the refresh so the next bind sees it in StatParams
                // and greys the title.
                StatParams.putFlag(out_flag);
                notifyDataSetChanged();
            }
        });
    }

    class RentalHolder {
        private ImageView imageView;
        private TextView topView;
        private TextView priceView;
        private TextView addressView;
        private TextView titleView;
        private TextView sourceView;
    }
}
