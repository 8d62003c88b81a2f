/*
 * Keeps a capped multi-selection of job rows and submits them as one batch delivery request. Each
 * list row is wired through bindItemCheckBox, which draws its check image and toggles its job flag
 * in selectedFlags. updateSelectionUi and the scroll listener slide a bottom bar showing the
 * selected count in and out. Tapping the bar runs deliverBatch, which sends the joined flags,
 * stores the returned success and failure arrays and notifies the DeliveryCallback;
 * handleDeliveryResult then reads those stored arrays to mark rows applied, drop delivered flags
 * and offer the failed list. init must run first, since the selection and result methods use the
 * views and activity it binds.
 */
package com.app.huibo.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.BatchDeliveryFailActivity;
import com.app.huibo.activity.BlueCreateAndEditResumeActivity;
import com.app.huibo.activity.LoginActivity;
import com.app.huibo.activity.ResumeBaseInfoActivity;
import com.app.huibo.activity.ResumeEditActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.DeliverResumeDialog;
import com.app.huibo.widget.SListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchDeliveryHelper {

    /**
     * Upper bound on selectedFlags, checked only when a row is being checked; the counter texts
     * spell out the same 30 as literal text.
     */
    private static final int MAX_BATCH_COUNT = 30;

    private Activity activity;
    private LinearLayout batchLayout;
    private TextView countText;
    private SListView listView;
    private DeliveryCallback callback;
    /**
     * Job flags in the order they were checked; joined into the request and counted on the bar.
     * release() leaves this list untouched.
     */
    private List<String> selectedFlags = new ArrayList<>();
    /**
     * Job flag strings that the latest successful reply reported as delivered; read later by
     * handleDeliveryResult.
     */
    private JSONArray successJobs;

    /**
     * Objects carrying job_flag and fail_msg for jobs the latest successful reply rejected; null
     * until such a reply arrives and again after release().
     */
    private JSONArray failJobs;

    /**
     * Stores the activity, list and callback, then binds the bar; contentView may be null when the
     * bar sits in the activity's own layout.
     */
    public void init(Activity context, View contentView, SListView listView, DeliveryCallback cb) {
        this.activity = context;
        this.listView = listView;
        this.callback = cb;

        bindViews(contentView);
    }

    /**
     * Looks the bar and counter up in contentView, or in the activity when contentView is null.
     */
    private void bindViews(View contentView) {
        if (contentView == null) {
            batchLayout = activity.findViewById(R.id.ll_batchDelivery);
            countText = activity.findViewById(R.id.tv_selectedPositionCount);
        } else {
            batchLayout = contentView.findViewById(R.id.ll_batchDelivery);
            countText = contentView.findViewById(R.id.tv_selectedPositionCount);
        }

        // The bar starts hidden with an empty count and only appears once something is selected.
        batchLayout.setVisibility(View.GONE);
        countText.setText("0/30");

        listView.setOnScrollStateListener(new SListView.OnScrollStateListener() {

            @Override
            public void onScrollState(int state) {
                // While the list scrolls the bar slides out to the right; when scrolling stops and
                // at least one flag is selected it slides back in from the right. The visibility
                // checks keep the animation from replaying when nothing has changed.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && selectedFlags.size() > 0 && batchLayout.getVisibility() == View.GONE) {
                    batchLayout.setAnimation(AnimationUtils.makeInAnimation(activity, false));
                    batchLayout.setVisibility(View.VISIBLE);
                } else if (batchLayout.getVisibility() == View.VISIBLE && (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || selectedFlags.size() == 0)) {
                    batchLayout.setAnimation(AnimationUtils.makeOutAnimation(activity, true));
                    batchLayout.setVisibility(View.GONE);
                }
            }
        });

        batchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same preference decides, on a need_complete_resume reply, whether the prompt
                // dialog is shown; when it is true the request is sent with must_apply=1 from the
                // start.
                deliverBatch(AppPreferences.getJobDetailResumeNoFullPrompt());
            }
        });
    }

    private void deliverBatch(boolean mustApply) {
        // Flags are joined with a trailing comma, e.g. "a" and "b" give "a,b,".
        StringBuilder jobs = new StringBuilder();
        for (String flag : selectedFlags) {
            jobs.append(flag).append(",");
        }

        callback.showMessage("投递中...");
        // must_apply is "1" when the caller forces it or AppPreferences.getChange() is true,
        // otherwise "0".
        ApiClient.request(activity, "deliver_resume_more&job_flags=" + jobs + "&must_apply=" + (mustApply || AppPreferences.getChange() ? "1" : "0"), null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    // After release() activity and callback are both null, so a late reply returns
                    // here and the finally block finds no callback to notify.
                    if (activity == null) {
                        return;
                    }
                    JSONObject jInfo = new JSONObject(result);
                    final JSONObject jData = jInfo.optJSONObject("data");
                    // A success reply without a data object throws on jData and lands in the
                    // catch; onFinished still runs through finally.
                    if (jInfo.optBoolean("success")) {
                        successJobs = jData.optJSONArray("success_jobs");
                        failJobs = jData.optJSONArray("fail_jobs");
                        String successMsg = jData.optString("success_msg");
                        if (!TextUtils.isEmpty(successMsg)) {
                            new CommonHintDialog(activity, successMsg, true).show();
                        }
                        // 回调
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        // A need_complete_resume reply shows the confirm dialog unless the skip
                        // preference is set, in which case nothing is shown. Confirming resends
                        // the same selection with must_apply=1, starting a second request with its
                        // own onFinished; cancelling opens the resume editor.
                        if (jData != null && "1".equals(jData.optString("need_complete_resume"))) {
                            if (!AppPreferences.getJobDetailResumeNoFullPrompt()) {
                                final DeliverResumeDialog dialog = new DeliverResumeDialog(activity);
                                dialog.show();
                                dialog.setListener(new DeliverResumeDialog.ActionListener() {

                                    @Override
                                    public void onConfirm() {
                                        deliverBatch(true);
                                    }

                                    @Override
                                    public void onCancel() {
                                        CommonUtils.launchActivity(activity, AppPreferences.getChange() ? BlueCreateAndEditResumeActivity.class : ResumeEditActivity.class);
                                    }
                                });
                            }
                        } else {
                            // Any other failure shows the server's msg text.
                            ToastUtils.showToast(jInfo.optString("msg"));
                        }
                    }
                } catch (Exception e) {
                    e.getLocalizedMessage();
                } finally {
                    // Runs once for every reply, whether it succeeded, failed or threw, so the
                    // caller can end its loading state.
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            }
        });
    }

    /**
     * Syncs bar and counter with selectedFlags regardless of scroll state: a non-empty selection
     * shows the bar, animating only if it was hidden, and an empty one hides it and resets the
     * text to 0/30.
     */
    private void updateSelectionUi() {
        int count = selectedFlags.size();
        if (count > 0) {
            if (batchLayout.getVisibility() == View.GONE) {
                batchLayout.setAnimation(AnimationUtils.makeInAnimation(activity, false));
                batchLayout.setVisibility(View.VISIBLE);
            }
            // The count and slash are coloured, e.g. 3 selected renders a coloured "3/" followed
            // by a plain "30".
            countText.setText(CommonUtils.parseHtml("<font color=#00c0c7>" + count + "/</font>30"


            ));
        } else {
            batchLayout.setAnimation(AnimationUtils.makeOutAnimation(activity, true));
            countText.setText("0/30");
            batchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called each time a row is bound, so the check state is read back from selectedFlags, not
     * from the view. The ImageView tag carries the row's current checked boolean for the click
     * handler.
     */
    public void bindItemCheckBox(final ImageView checkBox, final String jobFlag, final boolean isApply, final boolean isChangeHr) {
        try {
            if (selectedFlags == null) {
                selectedFlags = new ArrayList<>();
            }
            // The default tag of false means the cast in onClick always finds a Boolean, even on
            // rows that cannot be selected.
            checkBox.setTag(false);
            // 已经投递过或招聘转招生的职位不能多选
            if (isApply || isChangeHr) {
                // Applied or isChangeHr rows show the selected image but keep tag false and never
                // enter selectedFlags.
                checkBox.setImageResource(R.mipmap.home_boc_selected);
            } else {
                // 选中状态
                boolean isChecked = selectedFlags.contains(jobFlag);
                checkBox.setTag(isChecked);
                checkBox.setImageResource(isChecked ? R.mipmap.home_boc_on : R.mipmap.home_boc_off);
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = (boolean) checkBox.getTag();
                    // The cap blocks only adding: with 30 selected, an unchecked row shows a toast
                    // while a checked row can still be cleared.
                    if (!checked && selectedFlags.size() == MAX_BATCH_COUNT) {
                        ToastUtils.showToast("批量投递最多选择30个职位");
                        return;
                    }
                    // Checks run in order: login token, existing resume, already applied,
                    // isChangeHr; only a row passing all of them toggles.
                    if (TextUtils.isEmpty(AppPreferences.getTokens())) {
                        CommonHintDialog mDialog = new CommonHintDialog(activity, "请登录后进行投递", "去登陆", "不用了");
                        mDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                            @Override
                            public void onConfirm() {
                                CommonUtils.launchActivity(activity, LoginActivity.class);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        mDialog.show();
                    } else if (!AppPreferences.getResumeFlag()) {
                        CommonHintDialog mDialog = new CommonHintDialog(activity, "没有可投递的简历，请创建简历后进行投递", "创建简历", "不用了");
                        mDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                            @Override
                            public void onConfirm() {
                                CommonUtils.launchActivity(activity, AppPreferences.getChange() ? BlueCreateAndEditResumeActivity.class : ResumeBaseInfoActivity.class);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        mDialog.show();
                    } else if (isApply) {
                        ToastUtils.showToast("该职位已经投递过！");
                    } else {
                        // 是否是招聘转招生
                        if (isChangeHr) {
                            CommonHintDialog mDialog = new CommonHintDialog(activity, "该企业存在招聘转招生职位，不能参与批量投递", "知道了");
                            mDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                                @Override
                                public void onConfirm() {
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            mDialog.show();
                        } else {
                            // Image, list membership and tag are flipped together, so the next
                            // click on the same row undoes this one.
                            checkBox.setImageResource(checked ? R.mipmap.home_boc_off : R.mipmap.home_boc_on);
                            if (checked) {
                                selectedFlags.remove(jobFlag);
                            } else {
                                selectedFlags.add(jobFlag);
                            }
                            checkBox.setTag(!checked);
                            updateSelectionUi();
                        }
                    }
                }
            });
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Applies the stored success and failure arrays to the caller's row objects in place. Rows
     * whose job_flag is in successJobs get is_applied=1 and leave the selection; rows in failJobs
     * get failMessage and stay selected. A null or empty list returns before anything is shown.
     */
    public void handleDeliveryResult(List<JSONObject> datas) {
        try {
            if (datas == null || datas.size() == 0) {
                return;
            }
            int failCount = failJobs == null ? 0 : failJobs.length();
            int successCount = successJobs == null ? 0 : successJobs.length();
            // With no failures only a toast with the success count appears; otherwise the dialog
            // below reports both counts.
            if (failCount == 0) {
                ToastUtils.showToast("成功投递" + successCount + "个职位");
                updateSelectionUi();
            }
            final List<String> failPosition = new ArrayList<>();
            // One loop walks both arrays: with 3 successes and 1 failure, i runs 0 to 2 and a
            // failure is looked up only at i=0. Each index scans every row, so matching is by
            // job_flag, not by position.
            int maxCount = successCount > failCount ? successCount : failCount;
            for (int i = 0; i < maxCount; i++) {
                String successPositionId = null;
                JSONObject failInfo = null;
                if (i < successCount) {
                    successPositionId = successJobs.optString(i);
                }
                if (i < failCount) {
                    failInfo = failJobs.optJSONObject(i);
                }
                for (int j = 0; j < datas.size(); j++) {
                    JSONObject jobInfo = datas.get(j);
                    String curPositionId = jobInfo.optString("job_flag");
                    if (!TextUtils.isEmpty(successPositionId)) {
                        if (curPositionId.equals(successPositionId)) {
                            // 设置当前投递状态
                            jobInfo.put("is_applied", 1);
                        }
                    }
                    if (failInfo != null) {
                        // 投递失败
                        if (curPositionId.equals(failInfo.optString("job_flag"))) {
                            jobInfo.put("failMessage", failInfo.optString("fail_msg"));

                            // The failed row is stored as JSON text after failMessage has been
                            // added to it.
                            failPosition.add(jobInfo.toString());
                        }
                    }
                }
                if (!TextUtils.isEmpty(successPositionId)) {
                    // Delivered flags leave the selection here, so the following updateSelectionUi
                    // counts only what remains.
                    selectedFlags.remove(successPositionId);
                }
            }
            updateSelectionUi();
            if (failCount > 0) {
                String message = "你已成功投递" + successCount + "个职位，有" + failCount + "个职位投递失败";
                CommonHintDialog mDialog = new CommonHintDialog(activity, message, "查看失败职位", "继续投递");
                mDialog.show();
                mDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(activity, BatchDeliveryFailActivity.class);
                        // The failed rows reach the failure screen as a list of JSON strings under
                        // fail_position.
                        intent.putExtra("fail_position", (Serializable) failPosition);
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }


    /**
     * Drops one flag and refreshes the bar only when that flag was actually selected.
     */
    public void removeSelected(String flag) {
        if (TextUtils.isEmpty(flag)) {
            return;
        }
        if (selectedFlags.size() > 0) {
            boolean isRemoved = selectedFlags.remove(flag);
            if (isRemoved) {
                updateSelectionUi();
            }
        }
    }

    /**
     * Empties the selection, which also hides the bar and resets the counter.
     */
    public void clearSelection() {
        selectedFlags.clear();
        updateSelectionUi();
    }

    /**
     * Drops the activity, views, callback and stored results so that a reply arriving later finds
     * nulls and stops.
     */
    public void release() {
        activity = null;
        batchLayout = null;
        countText = null;
        listView = null;
        callback = null;
        failJobs = null;
        successJobs = null;
    }

    /**
     * showMessage receives the progress text before the request, onSuccess follows a successful
     * reply, and onFinished follows every reply.
     */
    public interface DeliveryCallback {
        void showMessage(String message);

        void onSuccess();

        void onFinished();
    }
}
