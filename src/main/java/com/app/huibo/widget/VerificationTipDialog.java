/*
 * Full-width tip dialog dimmed at 0.7 through BaseDialog.setDimAmount, whose only control, the OK
 * button, closes it.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.app.huibo.R;

/**
 * 认证提示弹窗
 */
public class VerificationTipDialog extends BaseDialog {

    public VerificationTipDialog(Activity activity) {
        super(activity, R.style.Alert_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wo_de_ren_zheng_tishi);
        setDimAmount(0.7f);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
