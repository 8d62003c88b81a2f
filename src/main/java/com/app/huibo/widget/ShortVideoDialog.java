/*
 * Bottom dialog offering two video sources, recording a new clip or picking a local one. The
 * choice goes to the optional VideoSourceListener, and the dialog then closes.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.app.huibo.R;

public class ShortVideoDialog extends BaseDialog implements View.OnClickListener {

    private VideoSourceListener listener;

    public void setListener(VideoSourceListener listener) {
        this.listener = listener;
    }

    public ShortVideoDialog(Context context) {
        super(context, R.style.Alert_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_short_video_style);

        initViews();
    }

    private void initViews() {
        setDimAmountAndGravity(0.7f, Gravity.BOTTOM);
        // A tap on the root view itself closes the dialog without calling the listener.
        findViewById(R.id.rl_rootView).setOnClickListener(this);
        findViewById(R.id.tv_takeVideo).setOnClickListener(this);
        findViewById(R.id.tv_localVideo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_rootView:
                dismiss();
                break;
            case R.id.tv_localVideo:
                // Without a listener, the click only closes the dialog.
                if (listener != null) {
                    listener.onChooseLocal();
                }
                dismiss();
                break;
            case R.id.tv_takeVideo:
                if (listener != null) {
                    listener.onTakeVideo();
                }
                dismiss();
                break;
        }
    }

    public interface VideoSourceListener {
        void onTakeVideo();

        void onChooseLocal();
    }
}
