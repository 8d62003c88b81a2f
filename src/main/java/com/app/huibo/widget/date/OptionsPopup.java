/*
 * A full-screen, dimmed popup with three wheels in a public LinkedWheels that the caller fills
 * before showing. Submit passes the three wheel indexes to OnOptionsSelectListener and closes;
 * Cancel only closes.
 */
package com.app.huibo.widget.date;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.huibo.R;

public class OptionsPopup extends PopupWindow implements View.OnClickListener {
    private OnOptionsSelectListener listener;
    public LinkedWheels wheels;

    public OptionsPopup(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_options, null);
        setContentView(view);

        setupWindow();
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        TextView textView = view.findViewById(R.id.tv_titleName);
        WheelView firstWheel = view.findViewById(R.id.wheelView1);
        WheelView secondWheel = view.findViewById(R.id.wheelView2);
        WheelView thirdWheel = view.findViewById(R.id.wheelView3);

        textView.setText(title);
        // LinkedWheels sizes the wheel text, so callers only need to call one of its set methods.
        wheels = new LinkedWheels(context, firstWheel, secondWheel, thirdWheel);
    }

    private void setupWindow() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        ColorDrawable drawable = new ColorDrawable(0xb0000000);
        drawable.setAlpha(150);
        setBackgroundDrawable(drawable);
        // Touches outside do not close the window, so the popup closes only through its buttons.
        setOutsideTouchable(false);
        setFocusable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_submit:
                // With no listener set, Submit still closes the popup but reports nothing.
                if (listener != null) {
                    int[] positions = wheels.getSelectedPositions();
                    listener.onOptionsSelected(positions[0], positions[1], positions[2]);
                }
                dismiss();
                break;
        }
    }

    public void setListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelected(int firstIndex, int secondIndex, int thirdIndex);
    }
}
