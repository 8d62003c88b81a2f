/*
 * Shows a non-cancelable hint message with either one centered button or a pair of buttons split
 * by a vertical line. The constructors all funnel into the six-argument one, and the
 * isCommonButton flag picks the layout in updateViews. Clicks on the pair call
 * CommonHintDialogListener.onConfirm or onCancel before dismissing, while the single button only
 * dismisses without notifying. The dialog can also be set to close itself when its window loses
 * focus.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.app.huibo.R;

/**
 * 功能：通用提示弹框
 * 说明：可以设置是否有取消按钮
 */
public class CommonHintDialog extends BaseDialog implements View.OnClickListener {

    public CommonHintDialog(Activity context, String str) {
        // Message only, with the default two-button layout labelled with fallback texts.
        this(context, str, false, "", "", "");
    }

    public CommonHintDialog(Activity context, String str, String rightText, String leftText) {
        this(context, str, false, rightText, leftText, "");
    }


    public CommonHintDialog(Activity context, String str, String commonText) {
        // Passing commonText switches to single-button mode with that label.
        this(context, str, true, "", "", commonText);
    }

    public CommonHintDialog(Activity context, String str, boolean isCommonText) {
        this(context, str, isCommonText, "", "", "");
        // This is the only constructor that stores the Activity in the context field.
        this.context = context;
    }

    public CommonHintDialog(Activity context, String hintStr, boolean isCommonButton, String rightText, String leftText, String commonText) {
        super(context, R.style.Alert_Dialog);
        this.hintStr = hintStr;
        this.isCommonButton = isCommonButton;
        this.rightText = rightText;
        this.leftText = leftText;
        this.commonText = commonText;
    }

    private Activity context;

    /**
     * 提示内容
     */
    private String hintStr = "";

    /**
     * 是否单按钮
     */
    private boolean isCommonButton = false;

    /**
     * Empty strings here fall back to the default labels in updateViews, so callers may pass "" to
     * keep the defaults.
     */
    private String rightText = "";
    private String leftText = "";
    private String commonText = "";


    /**
     * 控件
     */
    private TextView leftView;
    /**
     * Note the cross mapping: leftView is tv_ok and shows rightText, while rightView is tv_cancel
     * and shows leftText.
     */
    private TextView rightView;
    private TextView hintView;
    private TextView commonView;
    private View verticalLine;

    /**
     * listener
     */
    private CommonHintDialogListener listener;


    /**
     * Focus change dismiss dialog
     */
    private boolean dismissOnFocusChanged = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_hint);
        initViews();
        // updateViews must run after initViews, because it writes into the views that initViews
        // looks up.
        updateViews();
    }

    private void initViews() {
        setDimAmount(0.7f);
        // Touching outside never closes this dialog, so a button, back or focus loss is the only
        // way out.
        setCanceledOnTouchOutside(false);
        leftView = findViewById(R.id.tv_ok);
        rightView = findViewById(R.id.tv_cancel);
        commonView = findViewById(R.id.tv_singleOk);
        hintView = findViewById(R.id.tv_hintMessage);
        verticalLine = findViewById(R.id.view_line);
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        commonView.setOnClickListener(this);
    }

    private void updateViews() {
        //提示内容
        hintView.setText(TextUtils.isEmpty(hintStr) ? "" : hintStr);
        //设置button
        commonView.setVisibility(isCommonButton ? View.VISIBLE : View.GONE);
        leftView.setVisibility(isCommonButton ? View.GONE : View.VISIBLE);
        rightView.setVisibility(isCommonButton ? View.GONE : View.VISIBLE);
        verticalLine.setVisibility(isCommonButton ? View.GONE : View.VISIBLE);

        // Each label defaults when empty, for example commonText "" shows "确定".
        commonView.setText(TextUtils.isEmpty(commonText) ? "确定" : commonText);
        leftView.setText(TextUtils.isEmpty(rightText) ? "确定" : rightText);
        rightView.setText(TextUtils.isEmpty(leftText) ? "取消" : leftText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (listener != null)
                    listener.onCancel();
                dismiss();
                break;
            case R.id.tv_ok:
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
                break;
            // The single button never reaches the listener, so callers in single mode learn of the
            // close only through dismiss listeners.
            case R.id.tv_singleOk:
                dismiss();
                break;
            default:
                break;
        }
    }


    /**
     * 设置是否在失去焦点时，自动消失
     */
    public void setDismissOnFocusLoss(boolean dismissOnFocusChanged) {
        this.dismissOnFocusChanged = dismissOnFocusChanged;
    }

    public void setListener(CommonHintDialogListener listener) {
        this.listener = listener;
    }


    /**
     * Focus change dismiss dialog
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The isShowing check keeps a focus loss after the dialog is gone from calling dismiss
        // again.
        if (dismissOnFocusChanged && !hasFocus && isShowing()) {
            dismiss();
        }
    }

    public interface CommonHintDialogListener {

        void onConfirm();

        void onCancel();
    }
}
