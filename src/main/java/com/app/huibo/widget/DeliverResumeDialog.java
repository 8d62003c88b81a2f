/*
 * Shows a dimmed confirm dialog about delivering a résumé and reports the user's choice through an
 * optional ActionListener set with setListener. Cancel and OK each call the listener when one is
 * set and then dismiss the dialog. The "no longer prompt" text toggles a checkbox icon and saves
 * the new state through AppPreferences on every tap.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPreferences;

/**
 * 投递简历弹窗
 * 用户可勾选"不再提示"，点击确认或取消时回调相应操作
 */
public class DeliverResumeDialog extends BaseDialog implements View.OnClickListener {

    /** 操作回调：取消或确认 */
    public interface ActionListener {
        void onCancel();

        void onConfirm();
    }

    /**
     * May stay null, in which case the cancel and OK buttons only dismiss the dialog.
     */
    private ActionListener listener;

    /** "不再提示"勾选状态 */
    private boolean noLongerPrompt = false;

    private TextView noLongerPromptView;

    public DeliverResumeDialog(Activity activity) {
        super(activity, R.style.Alert_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_deliver_resume_nofull);

        setDimAmount(0.7f);
        // A touch outside dismisses the dialog without calling either listener method, so callers
        // cannot assume onCancel or onConfirm always runs.
        setCanceledOnTouchOutside(true);

        initViews();

        // 拦截返回键
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes back key events, so the back key neither closes the
                // dialog nor reaches the listener.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    private void initViews() {
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        noLongerPromptView = (TextView) findViewById(R.id.tv_noLongerPrompt);
        noLongerPromptView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            if (listener != null) listener.onCancel();
            dismiss();
        } else if (id == R.id.ok) {
            if (listener != null) listener.onConfirm();
            dismiss();
        } else if (id == R.id.tv_noLongerPrompt) {
            // 切换"不再提示"勾选状态
            noLongerPrompt = !noLongerPrompt;
            // The flag starts false for every new instance rather than being read from the saved
            // preference, and each tap is saved at once, so the stored value follows the last
            // toggle even if the user then cancels.
            int iconId = noLongerPrompt ? R.mipmap.kuang_on : R.mipmap.kuang_off;
            noLongerPromptView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
            // 保存不再提示的设置
            AppPreferences.setJobDetailResumeNoFullPrompt(noLongerPrompt);
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
}
