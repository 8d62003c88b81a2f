package com.app.huibo.widget.date;

/**
 * 滚轮改变侦听器.
 */
public interface OnWheelChangedListener {
	/**
	 * 值改变回调
	 * @param wheel 		滚轮
	 * @param oldValue 	旧值
	 * @param newValue 	新值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
