/*
 * Dialog listing up to three phone numbers from the caller's list. Tapping a row opens the dialer
 * with that number and closes the dialog, and cancel just closes it. onCreate applies the same
 * full-width dimmed window setup as BaseDialog.setDimAmount, but this class extends Dialog
 * directly.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 拨打电话的Dialog
 */

public class PhoneListDialog extends Dialog implements View.OnClickListener {

    /**
     * Replaced by the list passed to the constructor; entries past the third are ignored.
     */
    private List<String> phoneNumbers = new ArrayList<String>();
    private TextView phone1View;
    private TextView phone2View;
    private TextView phone3View;
    private Activity activity;

    public PhoneListDialog(Activity activity, List<String> phones) {
        super(activity, R.style.Alert_Dialog);
        // The caller's list itself is stored; a null list would fail in initViews when its size is
        // read.
        this.phoneNumbers = phones;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_blue_job_detail_bodadianhua);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dm.widthPixels;
        lp.dimAmount = 0.7f;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.tv_cancle).setOnClickListener(this);
        phone1View = (TextView) findViewById(R.id.tv_phone1);
        phone2View = (TextView) findViewById(R.id.tv_phone2);
        phone3View = (TextView) findViewById(R.id.tv_phone3);
        RelativeLayout tel_div_1 = (RelativeLayout) findViewById(R.id.tel_div_1);
        RelativeLayout tel_div_2 = (RelativeLayout) findViewById(R.id.tel_div_2);
        RelativeLayout tel_div_3 = (RelativeLayout) findViewById(R.id.tel_div_3);
        tel_div_1.setOnClickListener(this);
        tel_div_2.setOnClickListener(this);
        tel_div_3.setOnClickListener(this);

        // Index i maps to row i+1. An empty or null entry leaves its row's visibility as the
        // layout sets it, and text is set only for rows made visible.
        for (int i = 0; i < phoneNumbers.size(); i++) {
            String phone = phoneNumbers.get(i);
            if (i == 0 && !TextUtils.isEmpty(phone)) {
                tel_div_1.setVisibility(View.VISIBLE);
                phone1View.setText(phone);
            }
            if (i == 1 && !TextUtils.isEmpty(phone)) {
                tel_div_2.setVisibility(View.VISIBLE);
                phone2View.setText(phone);
            }
            if (i == 2 && !TextUtils.isEmpty(phone)) {
                tel_div_3.setVisibility(View.VISIBLE);
                phone3View.setText(phone);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                dismiss();
                break;
            case R.id.tel_div_1:
                // The number is read back from the row's text view, so what is dialled is exactly
                // what initViews displayed.
                callPhone(phone1View.getText().toString());
                dismiss();
                break;
            case R.id.tel_div_2:
                callPhone(phone2View.getText().toString());
                dismiss();
                break;
            case R.id.tel_div_3:
                callPhone(phone3View.getText().toString());
                dismiss();
                break;
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call, so no
     * call permission is needed. It is started from the stored activity.
     */
    private void callPhone(String phoneNumber) {
        Uri uri = Uri.parse("tel:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        activity.startActivity(intent);
    }
}
