/*
 * Supplies a wheel with item strings by index, their count and a maximum length.
 */
package com.zalvavan.jiajiabang.timewidget;

/**
 * 滑轮Adapter接口
 *
 */
public interface WheelAdapter {

	String getItem(int index);

	int getItemsCount();

	int getMaximumLength();
}
