/*
 * Builds a full-width, bottom-anchored sheet with three actions: clear footprints, close
 * footprints and cancel. Layout and window settings are applied in onCreate after the content view
 * is set, then the three text views are wired to onClick. The clear and close actions call the
 * matching ClearZujiDialogListener method if one is set, then dismiss. Cancel only dismisses, so
 * the caller is never told about it.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.huibo.R;

/**
 * 功能：清空足迹弹框
 */
public class ClearZujiDialog extends BaseDialog implements View.OnClickListener {
    public ClearZujiDialog(Activity context) {
        super(context, R.style.Alert_Dialog);
    }

    private ClearZujiDialogListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_clear_zuji);
        //设置dialog 穿满屏幕 底部显示
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the current display's pixel width so the next lines can stretch the window edge to
        // edge, for example 1080 px on a 1080-wide screen.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window dialogWindow = getWindow();
        // The attributes are changed on a copy and must be written back with setAttributes, or the
        // width and dim value are ignored.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = dm.widthPixels;//宽度全屏
        lp.dimAmount = 0.5f;//背景透明度
        dialogWindow.setAttributes(lp);
        // FLAG_DIM_BEHIND is needed for the 0.5 dimAmount to take effect.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setGravity(Gravity.BOTTOM);//底部
        initViews();
    }


    private void initViews() {
        TextView qingkongzuji = findViewById(R.id.tv_qingkongzuji);
        TextView guanbizuji = findViewById(R.id.tv_guanbizuji);
        TextView quxiao = findViewById(R.id.tv_quxiao);
        quxiao.setOnClickListener(this);
        qingkongzuji.setOnClickListener(this);
        guanbizuji.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_quxiao:
                //取消
                dismiss();
                break;
            case R.id.tv_guanbizuji:
                //关闭足迹
                if (listener != null) {
                    listener.onClose();
                }
                dismiss();
                break;
            case R.id.tv_qingkongzuji:
                //清空足迹
                if (listener != null) {
                    listener.onClear();
                }
                dismiss();
                break;
        }
    }


    public void setListener(ClearZujiDialogListener listener) {
        this.listener = listener;
    }

    public interface ClearZujiDialogListener {
        void onClose();

        void onClear();
    }
}
