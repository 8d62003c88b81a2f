/*
 * Shows the user's saved jobs as swipeable rows. Each row is backed by a JSON object, and a
 * parallel list of string maps is handed to the job detail screen when a row is tapped. Row views
 * are recycled through a view holder. getView binds the text, the apply/status badge and the
 * selection checkbox, and the checkbox drawing is delegated to a BatchDeliveryHelper. Tapping a
 * row's delete action closes the open swipe menu and calls the delete API; on success it removes
 * the same index from both lists before refreshing.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.MyCollectionJobActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionJobAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Row data in display order; it stays index-aligned with itemMaps because a delete removes the
     * same position from both.
     */
    private List<JSONObject> items = new ArrayList<JSONObject>();
    private com.app.huibo.utils.BatchDeliveryHelper favouriteCallback;
    /**
     * Per-job maps passed whole to the detail screen; expected to hold one entry per row, in the
     * same order as items.
     */
    private ArrayList<HashMap<String, String>> itemMaps = new ArrayList<>();

    public CollectionJobAdapter(Activity activity, com.app.huibo.utils.BatchDeliveryHelper favouriteCallback) {
        this.activity = activity;
        this.favouriteCallback = favouriteCallback;
    }

    /**
     * A null items list leaves the current rows in place, while itemMaps is always replaced by the
     * argument; the list is redrawn either way.
     */
    public void setData(List<JSONObject> items, ArrayList<HashMap<String, String>> itemMaps) {
        if (items != null)
            this.items = items;
        this.itemMaps = itemMaps;
        notifyDataSetChanged();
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
        CollectionViewHolder holder = null;
        // Any failure while binding is logged and the possibly half-bound view is still returned,
        // so one malformed item does not stop the list from drawing.
        try {
            if (convertView == null) {
                holder = new CollectionViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_my_collection_job, null);
                holder.tvCompanyName = (TextView) convertView.findViewById(R.id.tv_companyName);
                holder.tvStationName = (TextView) convertView.findViewById(R.id.tv_stationName);
                holder.tvSalary = (TextView) convertView.findViewById(R.id.tv_salary);
                holder.tvAreaName = (TextView) convertView.findViewById(R.id.tv_addressAndSize);
                holder.tvRequireText = (TextView) convertView.findViewById(R.id.tv_eduAndExperience);
                holder.tvIsApplied = (TextView) convertView.findViewById(R.id.tv_isApplied);
                holder.tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
                holder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rl_item);
                holder.ivSelectedPosition = (ImageView) convertView.findViewById(R.id.iv_selectedPosition);
                convertView.setTag(holder);
            } else {
                holder = (CollectionViewHolder) convertView.getTag();
            }

            final JSONObject item = items.get(position);
            final String jobFlag = item.optString("job_flag");
            // The helper draws this row's selection state from three inputs: the job flag, whether
            // is_applied equals 1, and whether recruit_type is the string "3".
            favouriteCallback.bindItemCheckBox(holder.ivSelectedPosition, jobFlag, item.optInt("is_applied") == 1, item.optString("recruit_type").equals("3"));
            holder.rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the whole itemMaps list along with the tapped job flag, not just the
                    // tapped job's map.
                    JobDetailSlideActivity.startJobDetailList(activity, jobFlag, "", "", 0, itemMaps);
                }
            });
            holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes whichever swipe menu the library has cached as open before deleting,
                    // so the revealed delete button does not stay on a row view that will be
                    // rebound to another item.
                    if (SwipeMenuLayout.getViewCache() != null) {
                        SwipeMenuLayout.getViewCache().quickClose();
                    }

                    deleteFavourite(jobFlag, position);
                }
            });
            bindJobText(holder, item);
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return convertView;
    }

    private void bindJobText(CollectionViewHolder holder, JSONObject item) {
        try {
            int isApplied = item.optInt("is_applied");
            String status = item.optString("status");

            holder.tvCompanyName.setText(item.optString("company_name"));
            holder.tvStationName.setText(item.optString("station"));
            holder.tvAreaName.setText(item.optString("area_name"));
            holder.tvRequireText.setText(item.optString("require_text"));

            String minSalary = item.optString("min_salary");
            String maxSalary = item.optString("max_salary");
            holder.tvSalary.setText(CommonUtils.formatSalaryRange(minSalary, maxSalary));
            bindApplyStatus(holder, isApplied, status);
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    private void bindApplyStatus(CollectionViewHolder holder, int isApplied, String status) {
        try {
            // Grey color and visibility are reset first because a recycled view may still carry
            // the color or GONE state of the row it showed before.
            holder.tvIsApplied.setTextColor(Color.parseColor("#B2b2b2"));
            holder.tvIsApplied.setVisibility(View.VISIBLE);
            if (isApplied == 1) {
                holder.tvIsApplied.setTextColor(activity.getResources().getColor(R.color.base_color));
                holder.tvIsApplied.setText("已投");
                holder.tvIsApplied.setBackground(activity.getResources().getDrawable(R.drawable.shape_stroke_00c78c_solid_ffffff_corners2));
            } else {
                // Status is compared as exact text from the server, and any value other than the
                // two known ones hides the badge. An applied job (is_applied 1) shows the applied
                // badge whatever its status.
                if (status.equals("招聘中")) {
                    holder.tvIsApplied.setTextColor(activity.getResources().getColor(R.color.base_color));
                    holder.tvIsApplied.setText("招聘中");
                    holder.tvIsApplied.setBackground(activity.getResources().getDrawable(R.drawable.shape_stroke_00c0c7_solid_ffffff_corners2));
                } else if (status.equals("已停招")) {
                    holder.tvIsApplied.setTextColor(activity.getResources().getColor(R.color.color_cccccc));
                    holder.tvIsApplied.setText("已停招");
                    holder.tvIsApplied.setBackground(activity.getResources().getDrawable(R.drawable.shape_stroke_cccccc_solid_ffffff_corners2));
                } else {
                    holder.tvIsApplied.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Requires the adapter's activity to be a MyCollectionJobActivity, since the loading and
     * empty-state calls cast to it. The job flag is appended to the API action string, and the
     * lists only change after the server answers with success true.
     */
    private void deleteFavourite(final String jobFlag, final int position) {
        ((MyCollectionJobActivity) activity).showLoading("删除中...");
        ApiClient.request(activity, "del_job_favourite&job_flag=" + jobFlag, null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject body = new JSONObject(result);
                    if (body.optBoolean("success")) {
                        // Both lists drop the same index to stay aligned; for example, deleting
                        // position 2 of 5 leaves 4 rows, and the later items shift down by one.
                        items.remove(position);
                        itemMaps.remove(position);
                        if (items.size() <= 0)
                            ((MyCollectionJobActivity) activity).showLoadingState(3, "没有收藏的职位，去找找自己心仪的职位吧！");
                        // Tells the helper to drop this job flag from its selection once the job
                        // is gone from the list.
                        favouriteCallback.removeSelected(jobFlag);
                        ToastUtils.showToast("删除成功");
                    } else {
                        // On failure the server's msg is shown; if msg is absent, getString throws
                        // and the JSONException is logged instead.
                        ToastUtils.showToast(body.getString("msg"));
                    }
                } catch (JSONException e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    ((MyCollectionJobActivity) activity).dismissLoading();
                    // Runs from the finally block, so the loading indicator closes and the list
                    // redraws alike on success, on a failure response and on unparseable JSON.
                    notifyDataSetChanged();
                }
            }
        });
    }

    class CollectionViewHolder {
        private TextView tvCompanyName;
        private TextView tvStationName;
        private TextView tvAreaName;
        private TextView tvRequireText;
        private TextView tvIsApplied;
        private TextView tvSalary;
        private TextView tvDelete;
        private RelativeLayout rlItem;
        private ImageView ivSelectedPosition;
    }
}
