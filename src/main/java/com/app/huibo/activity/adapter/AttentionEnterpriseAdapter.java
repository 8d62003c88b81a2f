/*
 * Lists the companies the user follows, one row each with logo, name and highlight text. Tapping a
 * row opens CompanyDetailActivity with that company's flag. The row button opens a confirmation
 * dialog. On confirm, a request to "set_attention_company" with status "0" is sent. When the
 * server reports success, the row is removed from the list, and an empty list makes the host
 * activity show its empty state. The host must be an AttentionEnterpriseActivity, because the
 * loading calls are made through casts to it.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.AttentionEnterpriseActivity;
import com.app.huibo.activity.CompanyDetailActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AttentionEnterpriseAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The list passed to setData is held directly, and cancelAttention later removes entries from
     * it.
     */
    private List<JSONObject> companies = new ArrayList<>();

    public AttentionEnterpriseAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null list leaves the current rows in place but still triggers a refresh.
     */
    public void setData(List<JSONObject> companies) {
        if (companies != null) {
            this.companies = companies;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return companies.size();
    }

    @Override
    public Object getItem(int position) {
        return companies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AttentionHolder holder;
        try {
            if (convertView != null) {
                holder = (AttentionHolder) convertView.getTag();
            } else {
                holder = new AttentionHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_attention_enterprise, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_companyName);
                holder.infoView = (TextView) convertView.findViewById(R.id.tv_companyInfo);
                holder.attentionButton = (Button) convertView.findViewById(R.id.btn_attention);
                holder.logoView = (ImageView) convertView.findViewById(R.id.iv_companyLogo);
                convertView.setTag(holder);
            }
            // Missing JSON fields come back as empty strings from optString, so a row with no name
            // shows blank text instead of failing.
            JSONObject object = companies.get(position);
            final String companyName = object.optString("company_name");
            final String companyId = object.optString("company_id");
            final String companyFlag = object.optString("company_flag");
            ImageLoader.getInstance().setImage(activity, holder.logoView, object.optString("logo_path"), R.mipmap.company_list_enterprise_img);
            holder.nameView.setText(companyName);
            holder.infoView.setText(object.optString("company_bright_spot"));
            // Listeners are set on every bind, so a recycled row always acts on the company it
            // currently shows.
            holder.attentionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAttention(companyName, companyId, position);
                }
            });
            // Only company_flag is passed to the detail screen; the company_id read above is used
            // solely for unfollowing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("company_flag", companyFlag);
                    CommonUtils.launchActivityWithParams(activity, CompanyDetailActivity.class, params);
                }
            });
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return convertView;
    }

    private void cancelAttention(String companyName, final String companyId, final int position) {
        // The company name is put into the question text so the user sees which company will be
        // unfollowed.
        final CommonHintDialog dialog = new CommonHintDialog(activity, "确定要取消对" + companyName + "的关注吗?");
        // Touching outside does not dismiss the dialog, so it closes only through its own buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                HashMap<String, String> params = new HashMap<>();
                params.clear();
                params.put("company_id", companyId);
                // status "0" is the value this request sends to end the follow.
                params.put("status", "0");
                ((AttentionEnterpriseActivity) activity).showLoading("正在取消...");
                ApiClient.request(activity, "set_attention_company", params, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            // optBoolean yields false when the key is absent, so a reply without
                            // "success" shows the failure toast.
                            if (object.optBoolean("success")) {
                                ToastUtils.showToast("取消关注成功");
                                // Removes the entry at the index captured when the row was bound,
                                // then redraws the list.
                                companies.remove(position);
                                notifyDataSetChanged();
                                // When the last followed company is removed, the activity switches
                                // to state 3 with the "no followed companies" message.
                                if (companies.size() <= 0) {
                                    ((AttentionEnterpriseActivity) activity).showLoadingState(3, "您还没有关注的企业");
                                }
                            } else {
                                ToastUtils.showToast("取消关注失败");
                            }
                        } catch (Exception e) {
                            // The finally block below dismisses the loading indicator for success,
                            // failure and parse errors alike.
                            ExceptionLog.logMessage(e.getLocalizedMessage());
                        } finally {
                            ((AttentionEnterpriseActivity) activity).dismissLoading();
                        }
                    }
                });
            }

            @Override
            public void onCancel() {

            }
        });
    }

    class AttentionHolder {
        private TextView nameView;
        private TextView infoView;
        private Button attentionButton;
        private ImageView logoView;
    }
}
