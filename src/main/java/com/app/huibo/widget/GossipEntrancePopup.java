/*
 * Shows a transparent drop-down menu with three entries: the user's own posts, the posts they
 * joined, or the reply message list. It dismisses itself after each choice. The constructor
 * inflates the layout and wires the entries to onClick, and a tap on the content root outside the
 * entries also dismisses it. showAsDropDown stretches the popup to the bottom of the screen on API
 * 24 and later.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.app.huibo.R;
import com.app.huibo.activity.GossipMyPostActivity;
import com.app.huibo.activity.GossipReplyMessageListActivity;
import com.app.huibo.utils.CommonUtils;

public class GossipEntrancePopup extends PopupWindow implements View.OnClickListener {

    /**
     * Held to start the target activities from onClick.
     */
    private Activity activity;

    public GossipEntrancePopup(Activity activity) {
        this.activity = activity;

        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_gossip_enterance, null);
        setContentView(contentView);

        //设置弹出窗体的宽高
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可获得焦点
        this.setFocusable(true);
        // Being focusable and outside-touchable, with the background set below, lets a back press
        // or an outside tap close the popup.
        this.setOutsideTouchable(true);
        //实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(activity.getResources().getColor(R.color.color_00000000));
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        //刷新状态
        this.update();

        this.setAnimationStyle(R.style.Alert_Dialog);

        contentView.findViewById(R.id.tv_myReleaseGossip).setOnClickListener(this);
        contentView.findViewById(R.id.tv_myJoinGossip).setOnClickListener(this);
        contentView.findViewById(R.id.tv_myReplayMessage).setOnClickListener(this);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both post entries open the same screen and differ only in the whichPage extra,
            // "myJoin" or "myPost".
            case R.id.tv_myJoinGossip:
                CommonUtils.launchActivityWithExtra(activity, GossipMyPostActivity.class,
                        "whichPage", "myJoin");
                dismiss();
                break;
            case R.id.tv_myReleaseGossip:
                CommonUtils.launchActivityWithExtra(activity, GossipMyPostActivity.class,
                        "whichPage", "myPost");
                dismiss();
                break;
            case R.id.tv_myReplayMessage:
                CommonUtils.launchActivity(activity, GossipReplyMessageListActivity.class);
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * On API 24 and above the height becomes the distance from the anchor's visible bottom edge to
     * the bottom of the display. On a 1920 px high screen with the anchor ending at y = 300, the
     * popup is 1620 px tall. Earlier versions keep WRAP_CONTENT.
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
}
