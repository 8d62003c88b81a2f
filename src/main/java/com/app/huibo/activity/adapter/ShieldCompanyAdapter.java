/*
 * Lists the companies the user has shielded, each with a remove button. Remove opens a
 * confirmation dialog. On confirm the adapter calls the server with the entry's keyword_code, and
 * on success deletes the entry locally and redraws. The hosting activity is cast to
 * ShieldCompanyActivity for the loading indicator and the empty state, so the adapter only works
 * inside that activity.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.ShieldCompanyActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShieldCompanyAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Holds the list passed to setItems itself, so successful removals also change that caller's
     * list object.
     */
    private List<JSONObject> items = new ArrayList<JSONObject>();

    public ShieldCompanyAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null list is ignored and keeps the current entries.
     */
    public void setItems(List<JSONObject> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        // A new row is inflated on every call and convertView is never reused, so no state from a
        // previous row needs clearing.
        convertView = LayoutInflater.from(activity).inflate(R.layout.item_shield_company, null);
        TextView companyName = (TextView) convertView.findViewById(R.id.tv_companyName);
        TextView removeButton = (TextView) convertView.findViewById(R.id.tv_refuseCompany);
        final JSONObject item = items.get(position);
        final String keyword = item.optString("keyword");
        companyName.setText(keyword);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shows the readable keyword, while the request sends keyword_code; the
                // row position is captured at bind time.
                confirmRemoveShield(item.optString("keyword_code"), position, keyword);
            }
        });
        return convertView;
    }

    private void confirmRemoveShield(final String code, final int position, String keyword) {
        CommonHintDialog dialog = new CommonHintDialog(activity, "确定要解除对" + keyword + "的屏蔽吗?");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                ((ShieldCompanyActivity) activity).showLoading("正在解除屏蔽");
                // The code is appended to the action string and no extra parameters are sent; the
                // result arrives as a raw string.
                ApiClient.request(activity, "del_blench_keyword&keyword_code=" + code, null, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            // Only a response whose success field is true removes the entry;
                            // anything else shows the failure toast.
                            if (jo.optBoolean("success")) {
                                ToastUtils.showToast("解除屏蔽成功");
                                items.remove(position);
                                // Removing the last entry switches the activity to loading state 2
                                // before the redraw.
                                if (items.size() <= 0) {
                                    ((ShieldCompanyActivity) activity).showLoadingState(2);
                                }
                                notifyDataSetChanged();
                            } else {
                                ToastUtils.showToast("解除屏蔽失败");
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON is treated like a failed removal.
                            // In every case the finally block dismisses the loading indicator.
                            ToastUtils.showToast("解除屏蔽失败");
                            e.printStackTrace();
                        } finally {
                            ((ShieldCompanyActivity) activity).dismissLoading();
                        }
                    }
                });
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
