/*
 * Offers a small drop-down for choosing between a company search and a position search. The choice
 * is reported to an optional SearchSelectListener, then the popup dismisses itself. toggleAt opens
 * it below an anchor, or closes it if it is already showing.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.app.huibo.R;

public class HomeSearchPopup extends PopupWindow {

    /**
     * May stay null; the entries then just close the popup.
     */
    private SearchSelectListener listener;
    public void setListener(SearchSelectListener listener) {
        this.listener = listener;
    }

    public HomeSearchPopup(Activity activity) {

        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_window_home_page_search, null);
        setContentView(contentView);

        //设置弹出窗体的宽高
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可获得焦点
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        //刷新状态
        this.update();
        //实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(activity.getResources().getColor(R.color.color_00000000));
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        this.setAnimationStyle(R.style.Alert_Dialog);

        LinearLayout ll_conpany = (LinearLayout) contentView.findViewById(R.id.ll_company);
        LinearLayout ll_position = (LinearLayout) contentView.findViewById(R.id.ll_position);
        ll_conpany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it acts while the popup is still on screen.
                if (listener != null) {
                    listener.onCompanyClick();
                }
                dismiss();
            }
        });
        ll_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositionClick();
                }
                dismiss();
            }
        });
    }

    /**
     * Shows the popup below view with an x offset of left minus 30, so left 100 gives 70. A call
     * while it is showing dismisses it instead. It uses the offset form of showAsDropDown, not the
     * single-argument override below.
     */
    public void toggleAt(View view, int left) {
        if (!isShowing()) {
            showAsDropDown(view, left - 30, 0);
        } else {
            dismiss();
        }
    }

    /**
     * On API 24 and later the height becomes the space between the anchor's visible bottom and the
     * display bottom before showing. Earlier versions keep WRAP_CONTENT.
     */
    @Override
    public void showAsDropDown(View anchor) {
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
    }

    /**
     * Implemented by the host screen; one method is called per tap, before the popup dismisses.
     */
    public interface SearchSelectListener {
        void onCompanyClick();

        void onPositionClick();
    }
}
