/*
 * Shows a small drop-down with two entries, one for the user's released houses and one for
 * collected houses. Each entry opens its screen when AppPreferences holds a login token, and the
 * login screen otherwise, then closes the popup. A tap elsewhere on the content view also closes
 * it, and showAsDropDown stretches the popup to the screen bottom on API 24 and later.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.app.huibo.R;
import com.app.huibo.activity.CollectionHouseActivity;
import com.app.huibo.activity.LoginActivity;
import com.app.huibo.activity.MyAlreadyReleasedHouseActivity;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;

/**
 * 租房 - 我的发布、我的收藏入口弹框
 */
public class RentHouseEntrancePopup extends PopupWindow implements View.OnClickListener{

    private Activity activity;

    public RentHouseEntrancePopup(final Activity activity) {

        this.activity = activity;

        View v = LayoutInflater.from(activity).inflate(R.layout.popup_rent_house_enterance, null);

        setContentView(v);

        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        //设置弹框可点击
        setFocusable(true);
        setOutsideTouchable(true);

        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.color_00000000)));
        update();
        setAnimationStyle(R.style.Alert_Dialog);

        v.findViewById(R.id.tv_myRelease).setOnClickListener(this);
        v.findViewById(R.id.tv_myCollection).setOnClickListener(this);

        // The two entries have their own listener in onClick, so only taps on the rest of the
        // content view reach this one and close the popup.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_myRelease:
                // An empty or missing token means no logged-in user, so the login screen opens
                // instead of the requested list; the popup closes in both cases.
                if(TextUtils.isEmpty(AppPreferences.getTokens())){
                    CommonUtils.launchActivity(activity, LoginActivity.class);
                }else{
                    CommonUtils.launchActivity(activity, MyAlreadyReleasedHouseActivity.class);
                }
                dismiss();
                break;
            case R.id.tv_myCollection:
                if(TextUtils.isEmpty(AppPreferences.getTokens())){
                    CommonUtils.launchActivity(activity, LoginActivity.class);
                }else{
                    CommonUtils.launchActivity(activity, CollectionHouseActivity.class);
                }
                dismiss();
                break;

        }

    }


    @Override
    public void showAsDropDown(View anchor) {
        // On API 24 and later the height becomes the space from the anchor's visible bottom edge
        // to the screen bottom, e.g. a 1920-pixel display and rect.bottom 300 give 1620; below
        // that the wrap-content height stays.
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
    }

}
