/*
 * Shows a 24-hour TimePicker in a full-width popup and returns the chosen time as zero-padded
 * "HH:mm". The initial time is parsed in the constructor. The caller attaches a confirm listener,
 * shows the popup, reads getTime() and closes it with dismiss().
 */
package com.zalvavan.jiajiabang.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.zalvavan.jiajiabang.R;

import java.util.Locale;

/**
 * 底部弹出的时间选择（24 小时制），时间格式 "HH:mm"。
 */
public class CustomTimePicker {

	// 不直接继承 PopupWindow：android-all 里还有隐藏的 showAtLocation(IBinder, ...)，
	// 调用方传 findViewById(..) 时两个重载会有歧义
	private PopupWindow popupWindow;

	private TimePicker timePicker;
	private View sureBtn;

	/**
	 * time must have the form "hour:minute": the text is split on ':', so text without a colon
	 * throws ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	public CustomTimePicker(Activity context, String time) {
		popupWindow = new PopupWindow(context);
		View view = LayoutInflater.from(context).inflate(R.layout.custom_time_picker, null);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker1);
		sureBtn = view.findViewById(R.id.surebtn);
		timePicker.setIs24HourView(true);
		String[] hm = time.split(":");
		// Example: "9:05" gives hour 9 and minute 5.
		timePicker.setCurrentHour(Integer.parseInt(hm[0]));
		timePicker.setCurrentMinute(Integer.parseInt(hm[1]));

		popupWindow.setContentView(view);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable so the picker receives input and the back key can close the popup.
		popupWindow.setFocusable(true);
		// 有背景才能点外面关闭
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
	}

	public void setOnSureListener(View.OnClickListener listener) {
		// The listener does not close the popup; the caller must call dismiss().
		sureBtn.setOnClickListener(listener);
	}

	public String getTime() {
		// Each field is padded to two digits, so 9 and 5 become "09:05".
		return String.format(Locale.CHINA, "%02d:%02d", timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
