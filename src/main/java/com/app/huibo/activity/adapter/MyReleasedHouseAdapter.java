/*
 * Backs a list of the user's own rental-house postings, each a JSONObject, in one of two modes set
 * through setData: 1 shows refresh, modify and delete buttons, while other values hide them and
 * show the review reason. getView recycles rows through HouseViewHolder, fills them in bindItem,
 * then attaches fresh listeners that capture the row's out_flag and position. Refresh and delete
 * call ApiClient with an action string plus out_flag and report the JSON reply in a toast. Modify,
 * and a row tap in mode 2, open FaBuFangYuanActivity for a result, while a row tap in mode 1 opens
 * the detail screen. The hosting activity must be a MyAlreadyReleasedHouseActivity, because a
 * delete that empties the list casts to it.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.FaBuFangYuanActivity;
import com.app.huibo.activity.MyAlreadyReleasedHouseActivity;
import com.app.huibo.activity.RentalHouseDetailActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the host activity, the rows being shown, and the mode that every bind and click handler
 * reads.
 */
public class MyReleasedHouseAdapter extends BaseAdapter {
    private Activity activity;
    private List<JSONObject> houseList = new ArrayList<JSONObject>();
    private int listType;

    /**
     * A null list keeps the previous rows but still applies the new mode and redraws. The list is
     * kept by reference, so later removals by the delete handler act on the caller's list.
     */
    public void setData(List<JSONObject> data, int type) {
        if (data != null) {
            houseList = data;
        }
        listType = type;
        notifyDataSetChanged();
    }

    public MyReleasedHouseAdapter(Activity activity) {
        this.activity = activity;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        HouseViewHolder holder;
        // The first use of a row inflates the layout and caches its views in the tag, and a
        // recycled row reuses them. Everything in bindItem is therefore reset or set on every
        // call.
        if (convertView == null) {
            holder = new HouseViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.item_my_released_house, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_houseTitleName);
            holder.addressView = (TextView) convertView.findViewById(R.id.tv_addressAndSize);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_houseStatus);
            holder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
            holder.sourceTimeView = (TextView) convertView.findViewById(R.id.tv_sourceAndReleaseTime);
            holder.deleteReasonView = (TextView) convertView.findViewById(R.id.tv_deleteReason);

            holder.refreshLayout = (RelativeLayout) convertView.findViewById(R.id.rl_alreadyReleasedRefresh);

            holder.modifyLayout = (RelativeLayout) convertView.findViewById(R.id.rl_alreadyReleasedModify);
            holder.deleteLayout = (RelativeLayout) convertView.findViewById(R.id.rl_alreadyReleasedDelete);

            holder.operationLayout = (LinearLayout) convertView.findViewById(R.id.ll_operationButton);
            holder.operationLine = convertView.findViewById(R.id.view_operationButtonLine);
            holder.deleteReasonLine = convertView.findViewById(R.id.view_deleteReasonLine);

            convertView.setTag(holder);
        } else {
            holder = (HouseViewHolder) convertView.getTag();
        }

        final JSONObject jsonObject = houseList.get(position);

        // The key "persion_id" is read as spelled, and the same spelling is sent on to the detail
        // screen.
        final String outFlag = jsonObject.optString("out_flag");
        final String personId = jsonObject.optString("persion_id");

        bindItem(jsonObject, holder);

        // Listeners are replaced on every bind, so a recycled view always acts on its current
        // row's out_flag and position.
        setItemClickListener(convertView, position, outFlag, personId);

        setRefreshListener(holder.refreshLayout, outFlag);

        setModifyListener(holder.modifyLayout, position, outFlag);

        setDeleteListener(holder.deleteLayout, position, outFlag);

        return convertView;
    }

    /**
     * Clears the title drawable and hides the status first, so a recycled row never keeps the
     * badge or status of the row it last showed.
     */
    private void bindItem(JSONObject jsonObject, HouseViewHolder holder) {
        holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        holder.statusView.setVisibility(View.GONE);
        // Mode 1 shows the operation buttons and both lines. Any other mode hides them and shows
        // the reason view.
        if (listType == 1) {
            holder.operationLayout.setVisibility(View.VISIBLE);
            holder.deleteReasonView.setVisibility(View.GONE);
            holder.operationLine.setVisibility(View.VISIBLE);
            holder.deleteReasonLine.setVisibility(View.VISIBLE);
        } else {
            holder.operationLayout.setVisibility(View.GONE);
            holder.deleteReasonLine.setVisibility(View.GONE);
            holder.operationLine.setVisibility(View.GONE);
            holder.deleteReasonView.setVisibility(View.VISIBLE);
        }
        String isAudit = jsonObject.optString("is_audit");
        holder.titleView.setText(jsonObject.optString("title"));
        holder.priceView.setText(jsonObject.optString("fee"));

        // Example: area "A", type "B" and acreage "60" give "A|B60m2". An empty acreage gives
        // "A|B" with no unit.
        String size = jsonObject.optString("rentout_acreage");
        holder.addressView.setText(jsonObject.optString("area_name")
                + "|" + jsonObject.optString("house_type_name") + size + (TextUtils.isEmpty(size) ? "" : "m2"));

        // The reason view's visibility is decided again here from audit_reason, so an empty reason
        // hides it in either mode and overrides the choice made above.
        String deleteReason = jsonObject.optString("audit_reason");
        holder.deleteReasonView.setVisibility(TextUtils.isEmpty(deleteReason) ? View.GONE : View.VISIBLE);
        holder.deleteReasonView.setText(deleteReason);

        CommonUtils.decorateText(holder.addressView);
        String issueTime = "/" + jsonObject.optString("short_issue_time");
        // Only in mode 1 does is_audit matter: "1" puts the verified image at the end of the
        // title, and any other value, including a missing key, shows the status view instead.
        if (listType == 1) {
            if (isAudit.equals("1")) {
                holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.renting_authentication_img, 0);
            } else {
                holder.statusView.setVisibility(View.VISIBLE);
            }
        }
        String recruitType = jsonObject.optString("recruit_type");
        // recruit_type "2" picks the first label and any other value the second, followed by "/"
        // and the short issue time.
        holder.sourceTimeView.setText((recruitType.equals("2") ? "中介" : "个人") + issueTime);
    }

    private void setItemClickListener(View convertView, final int position, final String outFlag, final String personId) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 opens the detail screen. Mode 2 opens the edit form with request code
                // 258, unlike the modify button's 257. Any other mode ignores the tap.
                if (listType == 1) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("rent_type", "2");
                    params.put("out_flag", outFlag);
                    params.put("persion_id", personId);
                    CommonUtils.launchActivityWithParams(activity, RentalHouseDetailActivity.class,
                            params);
                } else if (listType == 2) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("rent_type", "2");
                    params.put("out_flag", outFlag);
                    params.put("position", String.valueOf(position));
                    CommonUtils.launchActivityWithParamsForResult(activity, FaBuFangYuanActivity.class,
                            params, 258);
                }
            }
        });
    }

    private void setRefreshListener(final RelativeLayout refreshLayout, final String outFlag) {
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until the reply arrives, and the finally block turns
                // it back on whatever the outcome, so repeated taps cannot send duplicate
                // requests.
                refreshLayout.setEnabled(false);
                String para = "refresh_rent&out_flag=" + outFlag;
                ApiClient.request(activity, para, null, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // getBoolean throws if "success" is missing or not a boolean, and so
                            // does unparsable JSON. Either case lands in the catch block, which
                            // shows the failure toast. A false result shows the server's "msg".
                            boolean isSuccess = jsonObject.getBoolean("success");
                            ToastUtils.showToast(isSuccess ? "刷新成功" : jsonObject.optString("msg"));
                        } catch (Exception e) {
                            ToastUtils.showToast("刷新失败");
                            ExceptionLog.logMessage(e.getLocalizedMessage());
                        } finally {
                            refreshLayout.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    private void setDeleteListener(final RelativeLayout deleteLayout, final int position, final String outFlag) {
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled while the confirm dialog is open and the request is in
                // flight. Cancel, or the reply's finally block, enables it again.
                deleteLayout.setEnabled(false);
                // The row object is taken when the button is tapped, so the removal below targets
                // that object and not whatever sits at the index when the server answers.
                final JSONObject item = houseList.get(position);
                CommonHintDialog commonHintDialog = new CommonHintDialog(activity, "是否确定删除此房源");
                commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        String para = "delete_rent&out_flag=" + outFlag;
                        ApiClient.request(activity, para, null, new StringCallback() {
                            @Override
                            public void onResult(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    boolean isSuccess = jsonObject.getBoolean("success");
                                    if (isSuccess) {
                                        // The row leaves the local list only after the server
                                        // confirms success, so a failed delete leaves the list
                                        // unchanged.
                                        houseList.remove(item);
                                        notifyDataSetChanged();
                                        // When the last row is removed, the activity's empty state
                                        // is shown. That cast needs the host to be
                                        // MyAlreadyReleasedHouseActivity.
                                        if (houseList.size() == 0) {
                                            ((MyAlreadyReleasedHouseActivity) activity).showLoadingState(3, "暂无信息！");
                                        }
                                    }
                                    ToastUtils.showToast(isSuccess ?
                                            "删除成功" : jsonObject.optString("msg"));
                                } catch (Exception e) {
                                    ToastUtils.showToast("删除失败");
                                    ExceptionLog.logMessage(e.getLocalizedMessage());
                                } finally {
                                    deleteLayout.setEnabled(true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        deleteLayout.setEnabled(true);
                    }
                });

                commonHintDialog.show();
            }
        });
    }

    private void setModifyListener(final RelativeLayout modifyLayout, final int position, final String outFlag) {
        modifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the same parameters as the mode-2 row tap, but with request code 257.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("rent_type", "2");
                params.put("out_flag", outFlag);
                params.put("position", String.valueOf(position));
                CommonUtils.launchActivityWithParamsForResult(activity, FaBuFangYuanActivity.class,
                        params, 257);
            }
        });
    }

    /**
     * Caches the row's views so that recycled rows skip repeated findViewById lookups.
     */
    class HouseViewHolder {
        private TextView titleView;
        private TextView addressView;
        private TextView statusView;
        private TextView priceView;
        private TextView sourceTimeView;
        private TextView deleteReasonView;

        private RelativeLayout refreshLayout;
        private RelativeLayout modifyLayout;
        private RelativeLayout deleteLayout;

        private LinearLayout operationLayout;
        private View operationLine;
        private View deleteReasonLine;
    }
}
