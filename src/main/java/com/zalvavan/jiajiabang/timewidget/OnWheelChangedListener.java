package com.zalvavan.jiajiabang.timewidget;

/**
 * 滑轮改变事件监听接口
 */
public interface OnWheelChangedListener {
	/**
	 * 滑轮改变事件处理
	 * @param wheel WheelView类，表示滑轮
	 * @param oldValue 滑轮原值
	 * @param newValue 滑轮新值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
