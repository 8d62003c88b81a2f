/*
 * Shows saved rental-house entries, held as JSON objects, in recycled rows that cache their child
 * views in a holder. Tapping a row opens the rental detail screen with the entry's out_flag.
 * Tapping the row's delete button closes any cached swipe menu and sends a removal request. On
 * success the entry is dropped and, once none remain, the host shows its empty state; the list is
 * refreshed whatever the reply. The host must be a CollectionHouseActivity, because the adapter
 * casts to it for its loading and empty-state calls.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.CollectionHouseActivity;
import com.app.huibo.activity.RentalHouseDetailActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CollectionHouseAdapter extends BaseAdapter {
    /**
     * Starts empty so getCount returns zero before setItems is called; setItems stores the
     * caller's list itself, so removals made here also change that list.
     */
    private List<JSONObject> items=new ArrayList<>();
    private Activity activity;

    public CollectionHouseAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged, so the caller has to refresh
     * the adapter for the new rows to appear.
     */
    public void setItems(List<JSONObject> items) {
        this.items = items;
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
        CollectionHouseHolder holder;
        // With no recycled view, a row is inflated once and its child views are stored in a holder
        // kept as the tag; recycled rows take the holder back and skip the findViewById lookups.
        if(convertView==null) {
            holder=new CollectionHouseHolder();
            convertView= LayoutInflater.from(activity).inflate(R.layout.item_collection_house,null);
            holder.titleView= (TextView) convertView.findViewById(R.id.tv_houseTitleName);
            holder.addressView= (TextView) convertView.findViewById(R.id.tv_addressAndSize);
            holder.statusView= (TextView) convertView.findViewById(R.id.tv_houseStatus);
            holder.priceView= (TextView) convertView.findViewById(R.id.tv_price);
            holder.sourceView= (TextView) convertView.findViewById(R.id.tv_sourceAndReleaseTime);
            holder.deleteView= (TextView) convertView.findViewById(R.id.tv_deleteItem);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.rl_rentalHouse);
            convertView.setTag(holder);
        }else {
            holder= (CollectionHouseHolder) convertView.getTag();
        }
        JSONObject item = items.get(position);
        holder.titleView.setText(item.optString("title"));
        holder.addressView.setText(item.optString("area_name"));
        holder.priceView.setText(item.optString("fee_name"));
        String size = item.optString("rentout_acreage");
        // The unit is added only when an area is present: house_type_name "2B" with
        // rentout_acreage "80" gives "2B80 m2", and an empty acreage gives just "2B".
        holder.statusView.setText(item.optString("house_type_name") + size + (TextUtils.isEmpty(size) ? "" : " m2"));
        CommonUtils.decorateText(holder.statusView);
        String date = "/" + item.optString("short_issue_time");
        // recruit_type "2" labels the source 中介; any other value, including a missing one, gives
        // 个人, and the result is joined to the issue time after a "/".
        String type = "2".equals(item.optString("recruit_type")) ? "中介" : "个人";
        // Read on every bind, so the listeners set below use the entry now shown in this row, even
        // when the row was recycled from another entry.
        final String outFlag = item.optString("out_flag");
        holder.sourceView.setText(type + date);
        // The listener is replaced on each bind, so a recycled row never opens the previous
        // entry's detail.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> extra = new HashMap<>();
                // rent_type is fixed at "2", and the host's simple class name is passed so the
                // detail screen can see which screen opened it.
                extra.put("rent_type", "2");
                extra.put("out_flag", outFlag);
                extra.put("comeFromThatActivity",  activity.getClass().getSimpleName());
                CommonUtils.launchActivityWithParams(activity,RentalHouseDetailActivity.class, extra);
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any cached swipe menu is closed first, so no row stays open while the list
                // changes under it.
                if (SwipeMenuLayout.getViewCache() != null) {
                    SwipeMenuLayout.getViewCache().quickClose();
                }
                deleteCollection(position, outFlag);
            }
        });
        return convertView;
    }

    /**
     * 取消收藏出租房源
     * @param position 位置
     * @param id 出租房源 out_flag
     */
    private void deleteCollection(final int position, String id) {
        ((CollectionHouseActivity) activity).showLoading("删除中...");
        // The out_flag goes into the request path as a query parameter, and no params map is sent.
        ApiClient.request(activity, "del_fav_rent&out_flag=" + id, null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // Only a true "success" field removes the entry; a false or missing field
                    // shows the failure toast and leaves the list as it was.
                    if (resultJson.optBoolean("success")) {
                        ToastUtils.showToast("删除成功");
                        // Removes the position captured when this row was last bound.
                        items.remove(position);
                        // When the last entry is removed, the activity switches to its empty state
                        // with the text 暂无信息.
                        if (items.size() == 0) {
                            ((CollectionHouseActivity) activity).showLoadingState(3, "暂无信息");
                        }
                    } else {
                        ToastUtils.showToast("删除失败");
                    }
                } catch (Exception e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    ((CollectionHouseActivity) activity).dismissLoading();
                    // Runs after success, failure and unparseable replies alike, so the loading
                    // indicator is dismissed and the list redrawn once any reply arrives.
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Caches a row's child views so recycled rows can be rebound without looking them up again.
     */
    public class CollectionHouseHolder{
        private TextView titleView;

        private TextView addressView;

        private TextView statusView;

        private TextView priceView;

        private TextView sourceView;

        private TextView deleteView;

        private RelativeLayout layout;
    }
}
