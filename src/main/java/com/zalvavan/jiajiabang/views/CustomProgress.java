/*
 * A dialog that shows a spinning image and an optional one-line message. The static factories set
 * the content layout, and onStart and onStop look up views in that layout, so instances should
 * come from createCustomProgress or show. onStart starts the spin animation and onStop clears it.
 */
package com.zalvavan.jiajiabang.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;

/**
 * 加载中对话框：旋转的图标加一行提示文字。
 */
public class CustomProgress extends Dialog {

	public CustomProgress(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Depends on the layout that createCustomProgress sets; a dialog built with the bare
		// constructor has no such view.
		ImageView spinner = (ImageView) findViewById(R.id.spinnerImageView);
		spinner.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.spinner));
	}

	@Override
	protected void onStop() {
		// Clears the animation before the dialog stops, so the next onStart begins the spin again.
		findViewById(R.id.spinnerImageView).clearAnimation();
		super.onStop();
	}

	/**
	 * 设置提示文字，为空时不显示文字。
	 */
	public void setMessage(CharSequence message) {
		TextView txt = (TextView) findViewById(R.id.message);
		// Both null and empty text hide the message line.
		if (TextUtils.isEmpty(message)) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setVisibility(View.VISIBLE);
			txt.setText(message);
		}
	}

	/**
	 * 只创建不显示，之后用 setMessage 和 show。
	 */
	public static CustomProgress createCustomProgress(Context context) {
		CustomProgress dialog = new CustomProgress(context, R.style.Custom_Progress);
		dialog.setContentView(R.layout.custom_progress);
		// Changes the window attributes in place to center the dialog.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// Starts with the message hidden until a caller supplies text.
		dialog.setMessage(null);
		return dialog;
	}

	/**
	 * 创建并显示。
	 */
	public static CustomProgress show(Context context, CharSequence message,
			boolean cancelable, OnCancelListener cancelListener) {
		// The message is applied after creation, replacing the hidden default, and the dialog is
		// shown last once it is fully configured.
		CustomProgress dialog = createCustomProgress(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
