/*
 * A styled confirmation dialog with a title, a message and two buttons. Each button runs its
 * optional listener and then dismisses the dialog.
 */
package com.zalvavan.jiajiabang.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;

/**
 * 确认对话框：标题、消息、确定和取消两个按钮。点按钮先调监听，再关闭对话框。
 */
public class CustomDialog extends Dialog {

	private View.OnClickListener onPositiveListener;
	private View.OnClickListener onNegativeListener;

	/**
	 * The buttons read the listener fields only when clicked, so the setters below can be called
	 * any time after construction.
	 */
	public CustomDialog(Context context, String title, String message,
			String positiveText, String negativeText) {
		super(context, R.style.CustomDialogStyle);
		setContentView(R.layout.custom_dialog);
		((TextView) findViewById(R.id.title)).setText(title);
		((TextView) findViewById(R.id.message)).setText(message);
		Button positive = (Button) findViewById(R.id.positiveButton);
		Button negative = (Button) findViewById(R.id.negativeButton);
		positive.setText(positiveText);
		negative.setText(negativeText);
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the button only closes the dialog.
				if (onPositiveListener != null) {
					onPositiveListener.onClick(v);
				}
				dismiss();
			}
		});
		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onNegativeListener != null) {
					onNegativeListener.onClick(v);
				}
				dismiss();
			}
		});
	}

	/**
	 * Takes effect on the next click, because the click handler reads this field at that time.
	 */
	public void setOnPositiveListener(View.OnClickListener listener) {
		onPositiveListener = listener;
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		onNegativeListener = listener;
	}
}
