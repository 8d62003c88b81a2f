/*
 * Lists job application records from JSON, grouped visually by create_time, and lets the user open
 * the job, view a competitiveness dialog, withdraw an application or remind HR. getView reuses
 * rows through ResumeRecordViewHolder and calls bindItem for the text, group lines, progress
 * history, status style and remind button. It then wires the row, analyze and withdraw clicks.
 * Every action casts the activity to ResumeDeliveryRecordActivity for loading indicators and
 * navigation, so the adapter must be hosted by that activity. cancelApply and remindApply send
 * requests through ApiClient and, on success, change records in place, so the list reflects the
 * change without a reload.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.ResumeDeliveryRecordActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.ResumeSuccessDialog;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简历投递记录适配器
 */

public class ResumeDeliveryAdapter extends BaseAdapter {

    private Activity activity;                                 //activity对象
    private List<JSONObject> records = new ArrayList<>();      //简历投递记录
    /**
     * One map is shared by both requests: remindApply clears it and puts apply_id in it, while
     * cancelApply sends it as it stands and puts its id in the action string.
     */
    private HashMap<String, String> requestParams = new HashMap<>();

    public ResumeDeliveryAdapter(Activity activity) {
        this.activity = activity;
    }

    //给适配器设置数据
    public void setData(List<JSONObject> records) {
        // A null list keeps the current records, but the view is still refreshed.
        if (records != null) {
            this.records = records;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int i) {
        return records.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ResumeRecordViewHolder resumeRecordViewHolder;
        if (convertView == null) {
            resumeRecordViewHolder = new ResumeRecordViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item__resume_post_record, null);

            resumeRecordViewHolder.applyDuringView = (TextView) convertView.findViewById(R.id.tv_status);
            resumeRecordViewHolder.companyNameView = (TextView) convertView.findViewById(R.id.company_name_tv);
            resumeRecordViewHolder.createTimeView = (TextView) convertView.findViewById(R.id.create_time_tv);
            resumeRecordViewHolder.stationView = (TextView) convertView.findViewById(R.id.tv_stationName);
            resumeRecordViewHolder.statusView = (TextView) convertView.findViewById(R.id.tv_isApplied);
            resumeRecordViewHolder.dividingLine01 = convertView.findViewById(R.id.view_dividingLine01);
            resumeRecordViewHolder.dividingLine02 = convertView.findViewById(R.id.view_dividingLine02);
            resumeRecordViewHolder.canRemindView = (TextView) convertView.findViewById(R.id.tv_can_remind);
            resumeRecordViewHolder.cancelApplyView = (TextView) convertView.findViewById(R.id.tv_alreadyPostDelete);
            resumeRecordViewHolder.itemDataLayout = (LinearLayout) convertView.findViewById(R.id.ll_itemData);
            resumeRecordViewHolder.swipeMenuLayout = (SwipeMenuLayout) convertView.findViewById(R.id.swipe);
            resumeRecordViewHolder.analyzeView = (TextView) convertView.findViewById(R.id.tv_analyze);

            convertView.setTag(resumeRecordViewHolder);
        } else {
            resumeRecordViewHolder = (ResumeRecordViewHolder) convertView.getTag();
        }

        // bindItem receives the position as well, because grouping compares this record's
        // create_time with its neighbours in records.
        JSONObject item = records.get(position);
        bindItem(resumeRecordViewHolder, item, position);

        // Captured per bind so the handler opens the job of the item now shown, not of the row's
        // earlier item.
        final String jobFlag = item.optString("job_flag");
        resumeRecordViewHolder.itemDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ResumeDeliveryRecordActivity) activity).openJobDetail(jobFlag);
            }
        });

        final String applyId = item.optString("apply_id");
        final JSONObject applyCount = item.optJSONObject("job_apply_count");
        // The analyze button shows only when job_apply_count.is_show_job_apply_count is "1"; the
        // same object is handed to ResumeSuccessDialog when it is tapped.
        boolean isAnalyze = "1".equals(applyCount.optString("is_show_job_apply_count"));
        resumeRecordViewHolder.analyzeView.setVisibility(isAnalyze ? View.VISIBLE : View.GONE);
        resumeRecordViewHolder.analyzeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A count event is recorded before the dialog is shown.
                MiStatInterface.recordCountEvent("汇博投递记录竞争力分析", "hubo_delivery_record_analyze");
                new ResumeSuccessDialog(activity, applyCount).show();
            }
        });

        resumeRecordViewHolder.cancelApplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The withdrawal runs only from onConfirm; cancelling the dialog does nothing.
                CommonHintDialog cancelDialog = new CommonHintDialog(activity, "撤销后7日内不能再次投递哦，投递后如需修改简历请在简历处直接修改，系统将自动同步给企业", "确定", "取消");
                cancelDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        // The swipe menu is closed before the request starts.
                        resumeRecordViewHolder.swipeMenuLayout.quickClose();
                        // position is the index captured when this row was bound, and cancelApply
                        // removes exactly that index on success.
                        cancelApply(position, applyId);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                cancelDialog.show();
            }
        });
        return convertView;
    }

    /**
     * 撤销投递
     */
    private void cancelApply(final int position, String applyId) {
        ((ResumeDeliveryRecordActivity) activity).showLoading("撤销中...");
        // The id is appended to the action string for this request.
        ApiClient.request(activity, "del_apply&apply_id=" + applyId, requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    // On success the record is removed locally rather than reloaded; if that
                    // empties the list, the activity is given state 3 with a message prompting the
                    // user to find jobs to apply for.
                    if (jsonResult.optBoolean("success")) {
                        records.remove(position);
                        if (records.size() <= 0) {
                            ((ResumeDeliveryRecordActivity) activity).showLoadingState(3, "没有投递记录显示,去找找自己心仪的职位投递吧！");
                        }
                        ToastUtils.showToast("撤销成功");
                    } else {
                        // getString throws JSONException when "msg" is absent; the catch below
                        // handles it.
                        ToastUtils.showToast(jsonResult.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    ((ResumeDeliveryRecordActivity) activity).dismissLoading();
                    // The finally block hides the loader and refreshes the list after success,
                    // failure or a parse error alike.
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 绑定控件
     */
    private void bindItem(ResumeRecordViewHolder resumeRecordViewHolder, JSONObject resumeRecord, int index) {
        // Fills one row; the create_time comparisons with records[index−1] and records[index+1]
        // depend on records being in the same order as the list.
        resumeRecordViewHolder.companyNameView.setText(resumeRecord.optString("company_name"));
        resumeRecordViewHolder.stationView.setText("职位: " + resumeRecord.optString("station"));
        final String createdTime = resumeRecord.optString("create_time");
        resumeRecordViewHolder.createTimeView.setText(createdTime);
        //隐藏时间
        if (index == 0) {
            // A row shows its time only when it is the first row or its create_time differs from
            // the previous row; for times A, A, B, rows 0 and 2 show it and row 1 hides it.
            resumeRecordViewHolder.createTimeView.setVisibility(View.VISIBLE);
        } else {
            resumeRecordViewHolder.createTimeView.setVisibility(createdTime.
                    equals(records.get(index - 1).optString("create_time")) ? View.GONE : View.VISIBLE);
        }
        //判断是否显示分割线
        if (index == 0 && (records.size() - 1) == 0) {
            // A single-record list, like the last row of any list, shows dividingLine01 and hides
            // dividingLine02.
            resumeRecordViewHolder.dividingLine02.setVisibility(View.GONE);
            resumeRecordViewHolder.dividingLine01.setVisibility(View.VISIBLE);
        } else {
            // Rows before the last show dividingLine01 when the next row has the same create_time
            // (same group) and dividingLine02 when the group ends; for A, A, B: row 0 gets line01,
            // row 1 line02 and row 2 line01 as the last row.
            if ((records.size() - 1) == index) {
                resumeRecordViewHolder.dividingLine02.setVisibility(View.GONE);
                resumeRecordViewHolder.dividingLine01.setVisibility(View.VISIBLE);
            } else {
                //两个相同的时间就说明他们是一组数据
                resumeRecordViewHolder.dividingLine02.setVisibility(createdTime.
                        equals(records.get(index + 1).optString("create_time")) ? View.GONE : View.VISIBLE);
                resumeRecordViewHolder.dividingLine01.setVisibility(createdTime.
                        equals(records.get(index + 1).optString("create_time")) ? View.VISIBLE : View.GONE);
            }
        }
        //是否已投递满一天
        final boolean oneDayLater = resumeRecord.optBoolean("one_day_later");
        // Each apply_during entry becomes one line "time   text", with no newline after the last,
        // so two entries give "t1   x1\nt2   x2"; the view is hidden when the array is missing or
        // empty.
        JSONArray timeAndTextArray = resumeRecord.optJSONArray("apply_during");
        if (timeAndTextArray != null && timeAndTextArray.length() > 0) {
            resumeRecordViewHolder.applyDuringView.setVisibility(View.VISIBLE);
            String status = "";
            for (int i = 0; i < timeAndTextArray.length(); i++) {
                JSONObject applyDuring = timeAndTextArray.optJSONObject(i);
                if (i == timeAndTextArray.length() - 1) {
                    status = status + applyDuring.optString("time") + "   " + applyDuring.optString("text");
                } else
                    status = status + applyDuring.optString("time") + "   " + applyDuring.optString("text") + "\n";
            }
            resumeRecordViewHolder.applyDuringView.setText(status);
        } else
            resumeRecordViewHolder.applyDuringView.setVisibility(View.GONE);

        //投递状态
        String status = resumeRecord.optString("status");
        resumeRecordViewHolder.statusView.setText(status);
        // applyStatusStyle chooses the colour and background from this status text.
        applyStatusStyle(resumeRecordViewHolder.statusView, status);
        //是否可以提醒
        final String canRemind = resumeRecord.optString("can_remind");
        // can_remind "2" hides the button; "0" shows "提醒HR处理", in the orange style if
        // one_day_later and grey otherwise; "1" shows "已提醒HR处理" in grey.
        if (canRemind.equals("2")) {
            resumeRecordViewHolder.canRemindView.setVisibility(View.GONE);
        } else {
            resumeRecordViewHolder.canRemindView.setVisibility(View.VISIBLE);
            if (canRemind.equals("0")) {
                resumeRecordViewHolder.canRemindView.setText("提醒HR处理");
                if (oneDayLater) {
                    resumeRecordViewHolder.canRemindView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.shape_stroke_ff6b08_solid_ffffff_corners50));
                    resumeRecordViewHolder.canRemindView.setTextColor(activity.getResources().getColor(R.color.color_ff6b08));
                } else {
                    resumeRecordViewHolder.canRemindView.setTextColor(activity.getResources().getColor(R.color.color_cccccc));
                    resumeRecordViewHolder.canRemindView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.
                            shape_stroke_cccccc_solid_ffffff_corners50));
                }
            } else if (canRemind.equals("1")) {
                resumeRecordViewHolder.canRemindView.setText("已提醒HR处理");
                resumeRecordViewHolder.canRemindView.setTextColor(activity.getResources().getColor(R.color.color_cccccc));
                resumeRecordViewHolder.canRemindView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.shape_stroke_cccccc_solid_ffffff_corners50));
            }
        }
        // 提示HR监听
        final String applyId = resumeRecord.optString("apply_id");
        // Only "0" gets a click handler; before one_day_later it shows a toast instead of sending
        // a request. Other values clear the handler so a recycled row does not keep one from its
        // earlier item.
        if (canRemind.equals("0")) {
            resumeRecordViewHolder.canRemindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oneDayLater) {
                        remindApply(applyId, (TextView) view);
                    } else {
                        ToastUtils.showToast("请投递满一天后再进行提醒");
                    }
                }
            });
        } else {
            resumeRecordViewHolder.canRemindView.setOnClickListener(null);
        }
    }

    /**
     * 提醒当前页面请求
     */

    private void remindApply(final String applyId, final TextView textView) {
        ((ResumeDeliveryRecordActivity) activity).showLoading("提醒中...");
        // The shared map is cleared first, so the request carries only this apply_id.
        requestParams.clear();
        requestParams.put("apply_id", applyId);
        ApiClient.request(activity, "remind_apply", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        textView.setText("已提醒HR处理");
                        textView.setTextColor(activity.getResources().getColor(R.color.color_cccccc));
                        textView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.shape_stroke_cccccc_solid_ffffff_corners50));
                        // After success the tapped view is restyled directly and made
                        // non-clickable, without rebinding the row.
                        textView.setClickable(false);
                        ((ResumeDeliveryRecordActivity) activity).finishLoading("提醒成功", true, false);
                        //将手机端已经提醒过的状态保存下来
                        for (JSONObject jsonObject1 : records) {
                            // Every record with this apply_id gets can_remind "1", so a later
                            // rebind shows the reminded state; put can throw JSONException, which
                            // is caught below.
                            if (jsonObject1.optString("apply_id").equals(applyId))
                                jsonObject1.put("can_remind", "1");
                        }
                    } else {
                        ((ResumeDeliveryRecordActivity) activity).finishLoading("提醒失败", false, false);
                        ToastUtils.showToast(jsonObject.getString("msg"));
                    }

                } catch (JSONException e) {
                    ((ResumeDeliveryRecordActivity) activity).finishLoading("提醒失败", false, false);
                    // On a parse failure the loader is ended with a failure message and the
                    // exception is otherwise ignored.
                    e.getLocalizedMessage();
                }
            }
        });
    }


    /**
     * 设置简历投递状态
     */
    private void applyStatusStyle(TextView yesStatus, String status) {
        // The three checks are independent. "已查看" is matched with contains, so any status
        // containing it gets the first style, and statuses outside all three lists leave the
        // view's current colour and background unchanged.
        if (status.equals("招聘中") || status.equals("未查看") || status.contains("已查看")) {
            yesStatus.setTextColor(activity.getResources().getColor(R.color.base_color));
            yesStatus.setBackground(activity.getResources().getDrawable(R.drawable.shape_stroke_00c0c7_solid_ffffff_corners2));
        }
        if (status.equals("同意面试")) {
            yesStatus.setTextColor(activity.getResources().getColor(R.color.color_00c78c));
            yesStatus.setBackground(activity.getResources().getDrawable(R.drawable.
                    shape_stroke_00c78c_solid_ffffff_corners2));
        }
        if (status.equals("已取消申请") || status.equals("已停止招聘") || status.equals("已拒绝") || status.equals("已停招")) {
            yesStatus.setTextColor(activity.getResources().getColor(R.color.color_ff6b08));
            yesStatus.setBackground(activity.getResources().getDrawable(R.drawable.shape_stroke_ff6b08_solid_ffffff_corners2));
        }
    }


    /**
     * Holds one row's child views; swipeMenuLayout is needed so the withdraw confirmation can
     * close the swiped menu.
     */
    class ResumeRecordViewHolder {
        LinearLayout itemDataLayout;            //点击整条item
        TextView stationView;                   //职位名称
        TextView statusView;                    //投递状态
        TextView applyDuringView;               //简历投递的时间+状态
        TextView createTimeView;                //简历投递的时间
        TextView companyNameView;               //企业名
        TextView canRemindView;                 //提醒HR处理
        TextView cancelApplyView;               //撤销投递
        View dividingLine01;                    //分割线
        View dividingLine02;                    //分割线
        SwipeMenuLayout swipeMenuLayout;
        TextView analyzeView;

    }

}
