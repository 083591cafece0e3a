/*
 * Bottom popup date picker for the birthday field. The constructor inflates the picker layout,
 * finds the user_brithday TextView in the given Activity, seeds the picker from that text, and
 * wires the confirm button to write the chosen date back and close the popup. Callers open and
 * close it through showAtLocation and dismiss, which forward to the held PopupWindow.
 */
package com.zalvavan.jiajiabang.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 底部弹出的生日选择（年、月、日）。确定后把 "yyyy-MM-dd" 写回 activity 的 user_brithday。
 */
public class SelectBirthday {

	// 不直接继承 PopupWindow：android-all 里还有隐藏的 showAtLocation(IBinder, ...)，
	// 调用方传 findViewById(..) 时两个重载会有歧义
	private PopupWindow popupWindow;

	private DatePicker datePicker;
	private TextView birthdayText;

	public SelectBirthday(Activity context) {
		popupWindow = new PopupWindow(context);
		View view = LayoutInflater.from(context).inflate(R.layout.select_birthday, null);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		birthdayText = (TextView) context.findViewById(R.id.user_brithday);

		// 已有生日时从它开始选
		String text = birthdayText.getText().toString();
		// Only text of at least 10 characters is parsed, using its first 10 as yyyy-MM-dd. For
		// example, "1990-05-17" sets the picker to 1990, month index 4, day 17. Text that fails to
		// parse leaves the picker at its default date.
		if (text.length() >= 10) {
			try {
				Calendar c = Calendar.getInstance();
				c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(text.substring(0, 10)));
				datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		view.findViewById(R.id.surebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DatePicker months are zero-based, so 1 is added. Zero padding keeps the same
				// 10-character form that the constructor parses back; for example, 2001, month
				// index 0, day 5 becomes "2001-01-05".
				birthdayText.setText(String.format(Locale.CHINA, "%04d-%02d-%02d",
						datePicker.getYear(), datePicker.getMonth() + 1,
						datePicker.getDayOfMonth()));
				popupWindow.dismiss();
			}
		});

		popupWindow.setContentView(view);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Focusable, outside-touchable and a non-null background together let a touch outside the
		// popup, or the back key, close it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
