/*
 * Builds a date picker from five WheelViews found in the given view, with hour and minute as an
 * option, and turns their item indexes back into calendar values. initDateTimePicker must run
 * before any getter, because it looks up and fills the wheels. screenheight must be set before
 * that call to scale the text. The year and month wheels share one listener that rebuilds the day
 * wheel, so the day count follows the chosen month.
 */
package com.zalvavan.jiajiabang.timewidget;

import android.view.View;

import com.zalvavan.jiajiabang.R;

import java.util.Calendar;

/**
 * 年、月、日、时、分滚轮（R.layout.timepicker）。hasSelectTime 为 false 时只选日期。
 */
public class WheelMain {
	private static final int START_YEAR = 1900, END_YEAR = 2100;

	private View view;
	private WheelView wv_year, wv_month, wv_day, wv_hours, wv_mins;
	private boolean hasSelectTime;
	public int screenheight;

	public WheelMain(View timepickerView, boolean hasSelectTime) {
		this.view = timepickerView;
		this.hasSelectTime = hasSelectTime;
	}

	/**
	 * month 从 0 开始
	 */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR, "%d"));
		wv_year.setLabel("年");
		// The year wheel is not cyclic, so a year outside 1900 to 2100 is clamped to the nearest
		// end.
		wv_year.setCurrentItem(year - START_YEAR);

		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12, "%d"));
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		wv_month.setCurrentItem(month);

		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setCyclic(true);
		wv_day.setLabel("日");
		// Installs the day adapter for the preset year and month before the day is selected,
		// because the day wheel has no adapter until then.
		updateDays();
		wv_day.setCurrentItem(day - 1);

		wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_mins = (WheelView) view.findViewById(R.id.min);
		if (hasSelectTime) {
			wv_hours.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
			wv_hours.setCyclic(true);
			wv_hours.setLabel("时");
			wv_hours.setCurrentItem(hour);
			wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			wv_mins.setCyclic(true);
			wv_mins.setLabel("分");
			wv_mins.setCurrentItem(minute);
		} else {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}

		// 年、月变化时重算当月天数
		OnWheelChangedListener dateListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		// The listener is attached only after the initial values are set, so those setCurrentItem
		// calls do not trigger extra rebuilds.
		wv_year.addChangingListener(dateListener);
		wv_month.addChangingListener(dateListener);

		// 字号按屏幕高度定
		int textSize = (screenheight / 100) * 3;
		wv_year.setTextSize(textSize);
		wv_month.setTextSize(textSize);
		wv_day.setTextSize(textSize);
		wv_hours.setTextSize(textSize);
		wv_mins.setTextSize(textSize);
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// The month index is zero-based, as Calendar expects, and clear() drops the current time
		// so only year, month and day 1 are set.
		c.set(getYear(), wv_month.getCurrentItem(), 1);
		int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int day = wv_day.getCurrentItem();
		wv_day.setAdapter(new NumericWheelAdapter(1, maxDay, "%d"));
		// Keeps the day index where possible: day 31 (index 30) becomes index 27, the 28th, when
		// switching to a 28-day February.
		wv_day.setCurrentItem(Math.min(day, maxDay - 1));
	}

	public int getYear() {
		return wv_year.getCurrentItem() + START_YEAR;
	}

	/**
	 * 从 1 开始
	 */
	public int getMonth() {
		return wv_month.getCurrentItem() + 1;
	}

	public int getDay() {
		return wv_day.getCurrentItem() + 1;
	}

	public int getHour() {
		// Gives 0 when time selection is off, because those wheels get no adapter and stay on item
		// 0.
		return wv_hours.getCurrentItem();
	}

	public int getMins() {
		return wv_mins.getCurrentItem();
	}
}
