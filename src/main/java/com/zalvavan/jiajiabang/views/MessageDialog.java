/*
 * Static helpers that show a standard AlertDialog, either as a plain notice with one confirm
 * button or as a confirm/cancel question.
 */
package com.zalvavan.jiajiabang.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalvavan.jiajiabang.R;

/**
 * 提示对话框：一条消息加一个确定按钮，或带确定/取消两个按钮的确认框。
 */
public class MessageDialog {

	public static void show(Context context, String message) {
		// The null listener means the button only closes the dialog.
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(R.string.sure, null).show();
	}

	/**
	 * 确认框。监听为 null 的按钮只关闭对话框。
	 */
	public static void show(Context context, int messageRes, int positiveRes,
			int negativeRes, DialogInterface.OnClickListener onPositive,
			DialogInterface.OnClickListener onNegative) {
		// All three texts are resource ids, and a null listener only closes the dialog.
		new AlertDialog.Builder(context).setMessage(messageRes)
				.setPositiveButton(positiveRes, onPositive)
				.setNegativeButton(negativeRes, onNegative).show();
	}
}
