/*
 * EditText that reports its height to an optional listener after each layout pass.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 自定义输入框组件，布局时回调输入框高度
 */
public class InputEditText extends EditText {
    private HeightChangeListener listener = null;

    public InputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInputEditTextListener(HeightChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (listener != null) {
            // Called on every layout, even when the height has not changed.
            listener.onHeightChanged(bottom - top);
        }
    }

    /**
     * Receives the height in pixels, bottom minus top.
     */
    public interface HeightChangeListener {
        public void onHeightChanged(int _height);
    }
}
