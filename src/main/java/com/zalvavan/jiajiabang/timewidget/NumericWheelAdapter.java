/*
 * Supplies a wheel with the consecutive integers from minValue to maxValue inclusive, each
 * rendered through the format string, so item index 0 is minValue.
 */
package com.zalvavan.jiajiabang.timewidget;

import java.util.Locale;

/**
 * 数字滑轮Adapter：minValue 到 maxValue，按 format 显示（如 "%02d"）
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return String.format(Locale.CHINA, format, minValue + index);
	}

	@Override
	public int getItemsCount() {
		// Counts both ends, so 1 to 12 gives 12 items.
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Compares only the first and last labels and needs at least one item, since getItem
		// returns null otherwise.
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}
}
