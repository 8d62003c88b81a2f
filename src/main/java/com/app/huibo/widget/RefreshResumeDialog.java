/*
 * Shows a dimmed refresh prompt that outside touches and the back key cannot close. Only the close
 * button or the refresh button dismisses it. Refresh closes the dialog first and then calls the
 * RefreshListener.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.app.huibo.R;

/**
 * 刷新简历弹窗
 */
public class RefreshResumeDialog extends BaseDialog implements View.OnClickListener {

    private RefreshListener listener;
    private boolean refreshing = false;

    /**
     * 刷新监听
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * 构造函数
     */
    public RefreshResumeDialog(Activity activity) {
        super(activity, R.style.Alert_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_refresh_resume);
        setDimAmount(0.7f);
        // 不能取消对话框
        setCanceledOnTouchOutside(false);
        bindButtons();
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes both the down and up events of back, so back never
                // closes the dialog. Other keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * 绑定按钮监听
     */
    private void bindButtons() {
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_refresh).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.tv_refresh:
                // With no listener, the refresh button does nothing and the dialog stays open.
                if(listener != null) {
                    dismiss();
                    listener.onRefresh();
                }
                break;
        }
    }

    /**
     * 设置刷新监听
     */
    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

}
