/*
 * Renders rental listing rows from JSON objects and opens a detail screen when a row is tapped.
 * getView reuses inflated rows through RentalHouseViewHolder, then fills each view from the item
 * at that position: title colour by whether its out_flag is already held in StatParams, thumbnail
 * or placeholder, a trailing icon chosen by rent type, area and size text, fee, top badge, and
 * source plus issue time. The click handler sends rent_type "2", the item's out_flag and the
 * calling activity's simple class name to RentalHouseDetailActivity. Any exception thrown while
 * binding is caught, and the row is returned as far as it was filled.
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
import com.app.huibo.activity.RentalHouseDetailActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.StatParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RentalHouseAdapter2 extends BaseAdapter {

    private Activity activity;

    private List<JSONObject> houseList = new ArrayList<>();


    public RentalHouseAdapter2(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list reference and triggers no refresh itself, so the ListView shows the
     * new rows only after a notify or relayout from elsewhere.
     */
    public void setData(List<JSONObject> houseList) {
        this.houseList = houseList;
    }

    @Override
    public int getCount() {
        return houseList.size();
    }

    @Override
    public Object getItem(int position) {
        return houseList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RentalHouseViewHolder rentalHouseViewHolder;
        try {
            // Inflation and findViewById run only when there is no recycled row; the holder stored
            // as the row tag lets later calls skip both.
            if (convertView == null) {
                rentalHouseViewHolder = new RentalHouseViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_rental_house, null);
                rentalHouseViewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_houseImage);
                rentalHouseViewHolder.topView = (TextView) convertView.findViewById(R.id.tv_isTop);
                rentalHouseViewHolder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
                rentalHouseViewHolder.addressView = (TextView) convertView.findViewById(R.id.tv_addressAndSize);
                rentalHouseViewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_houseTitleName);
                rentalHouseViewHolder.sourceView = (TextView) convertView.findViewById(R.id.tv_sourceAndReleaseTime);
                convertView.setTag(rentalHouseViewHolder);
            } else {
                rentalHouseViewHolder = (RentalHouseViewHolder) convertView.getTag();
            }
            final JSONObject item = houseList.get(position);
            // The colour is set on every bind because a recycled row keeps the colour of the item
            // it last showed: 999999 once StatParams holds this out_flag, 333333 otherwise.
            rentalHouseViewHolder.titleView.setTextColor(ContextCompat.getColor(activity,
                    StatParams.contains(item.optString("out_flag")) ? R.color.color_999999 : R.color.color_333333));
            String imgSrc = item.optString("img_thumb_src");
            if (!TextUtils.isEmpty(imgSrc)) {
                // The URL is kept as the ImageView tag, and the tag is reset to "" when there is
                // no image, so a recycled row never carries the previous item's URL.
                rentalHouseViewHolder.imageView.setTag(imgSrc);
                ImageLoader.getInstance().display(activity, imgSrc, rentalHouseViewHolder.imageView, R.mipmap.zufang_beijingzhaopiantu, true);
            } else {
                rentalHouseViewHolder.imageView.setImageResource(R.mipmap.zufang_beijingzhaopiantu);
                rentalHouseViewHolder.imageView.setTag("");
            }
            rentalHouseViewHolder.titleView.setText(item.optString("title"));
            String houseType = item.optString("rentout_type_name");
            // "整租" and "合租" each select their own right-hand icon; any other value clears the
            // drawables so a recycled row drops an icon left over from its last item.
            if (houseType.equals("整租")) {
                rentalHouseViewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.rental_sponsorships_icon, 0);
            } else if (houseType.equals("合租")) {
                rentalHouseViewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.rental_rented_icon, 0);
            } else {
                rentalHouseViewHolder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }
            // Example: area_name "X", house_type_name "Y" and rentout_acreage "60" give "X |
            // Y60m2"; missing fields become "" through optString.
            String addressText = item.optString("area_name") + " | " + item.optString("house_type_name") + item.optString("rentout_acreage") + "m2";
            rentalHouseViewHolder.addressView.setText(addressText);
            CommonUtils.decorateText(rentalHouseViewHolder.addressView);
            rentalHouseViewHolder.priceView.setText(item.optString("fee"));
            // The top badge appears only when is_top is exactly "1"; a missing field gives "" and
            // hides it.
            rentalHouseViewHolder.topView.setVisibility(item.optString("is_top").equals("1") ? View.VISIBLE : View.GONE);
            String issueTime = item.optString("short_issue_time");
            // Only recruit_type "2" gives the "中介/" prefix; any other or missing value gives
            // "个人/", so short_issue_time "T" shows as "个人/T".
            boolean isCompany = "2".equals(item.optString("recruit_type"));
            String type = isCompany ? "中介/" : "个人/";
            String releaseTimeAndSource = type + issueTime;
            rentalHouseViewHolder.sourceView.setText(releaseTimeAndSource);
            // The listener is set again on every bind so that it captures the current item, not
            // the one the recycled row showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("rent_type", "2");
                    params.put("out_flag", item.optString("out_flag"));
                    params.put("comeFromThatActivity", activity.getClass().getSimpleName());
                    CommonUtils.launchActivityWithParams(activity, RentalHouseDetailActivity.class, params);
                }
            });
        } catch (Exception e) {
            // The exception is swallowed, so a failure partway leaves the row partly filled but
            // still returned.
            e.getLocalizedMessage();
        }


        return convertView;
    }


    /**
     * Caches the six child views of one row so a recycled row can be rebound without looking them
     * up again.
     */
    public class RentalHouseViewHolder {
        private ImageView imageView;   //图片
        private TextView topView; //是否置顶
        private TextView priceView; //价格
        private TextView addressView; //地址和面积
        private TextView titleView; //标题
        private TextView sourceView; //来源和发布时间

    }

}
