package com.app.huibo.widget.date;

/**
 * 滚轮滚动监听器.
 */
public interface OnWheelScrollListener {
    /**
     * 滚动开始回调
     *
     * @param wheel 滚轮
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * 滚动结束回调
     *
     * @param wheel 滚轮
     */
    void onScrollingFinished(WheelView wheel);
}
