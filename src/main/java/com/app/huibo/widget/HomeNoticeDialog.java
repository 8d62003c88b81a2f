/*
 * Top-anchored notice dialog that hides the given notice view while it is up. Tapping the image
 * clears the first-in flag, shows the notice view again and closes the dialog.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPreferences;

public class HomeNoticeDialog extends BaseDialog {

    private TextView noticeView;

    public HomeNoticeDialog(Activity activity, TextView noticeView) {
        super(activity, R.style.Alert_Dialog);
        this.noticeView = noticeView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_blue_home_page_notice);
        setDimAmountAndGravity(0.7f, Gravity.TOP);
        // Hidden in onCreate; within this class only the image click makes it visible again.
        noticeView.setVisibility(View.GONE);
        findViewById(R.id.iv_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭弹窗,打开小圆点
                AppPreferences.setFirstInBlueFlag(false);
                noticeView.setVisibility(View.VISIBLE);
                dismiss();
            }
        });
    }


}
