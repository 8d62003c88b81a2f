/*
 * Base class for the app's dialogs that stretches the window to the full display width and dims
 * what lies behind it. Subclasses call one of the two helpers from onCreate, after setContentView.
 */
package com.app.huibo.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * 自定义弹窗基类
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Width comes from the default display's pixel width. The dim amount, from 0 for none to 1 for
     * fully dark, only takes effect because FLAG_DIM_BEHIND is added.
     */
    protected void setDimAmount(float dimAmount) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dm.widthPixels;
        lp.dimAmount = dimAmount;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Applies the same window setup as setDimAmount, then anchors the window with the given
     * Gravity, such as TOP or BOTTOM.
     */
    protected void setDimAmountAndGravity(float dimAmount, int gravity) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dm.widthPixels;
        lp.dimAmount = dimAmount;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(gravity);
    }

}
