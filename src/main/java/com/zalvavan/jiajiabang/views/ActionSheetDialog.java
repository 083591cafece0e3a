/*
 * Shows a bottom-anchored, full-width sheet of tappable text rows with a cancel row under them.
 * Calls must come in order: the constructor reads the screen size, builder() inflates the layout
 * and creates the Dialog, then setTitle, the cancel setters and addSheetItem configure it, and
 * show() turns the queued items into rows. Items are only collected in a list until show().
 * Tapping a row calls that item's listener with its 1-based position and then dismisses the
 * dialog.
 */
package com.zalvavan.jiajiabang.views;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 仿 iOS 的底部选择菜单。用法：new ActionSheetDialog(ctx).builder().setTitle(..).addSheetItem(..).show()。
 */
public class ActionSheetDialog {

	private Context context;
	private Dialog dialog;
	private TextView txtTitle;
	private LinearLayout lLayoutContent;
	private ScrollView sLayoutContent;
	/**
	 * Affects only which background each row gets, because a visible title sits directly above the
	 * first row.
	 */
	private boolean showTitle = false;
	/**
	 * Filled by addSheetItem in call order and read only by setSheetItems when the dialog is
	 * shown.
	 */
	private List<SheetItem> sheetItemList = new ArrayList<SheetItem>();
	/**
	 * Read once in the constructor: the width becomes the sheet's minimum width and the height
	 * caps the scroll area when there are many items.
	 */
	private int screenWidth;
	private int screenHeight;

	public ActionSheetDialog(Context context) {
		this.context = context;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
	}

	public ActionSheetDialog builder() {
		// setTitle, setCancelable and setCanceledOnTouchOutside use the views and dialog created
		// here, so they must be called after builder().
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		// Makes the sheet span the whole screen width even if the layout would wrap narrower.
		view.setMinimumWidth(screenWidth);
		sLayoutContent = (ScrollView) view.findViewById(R.id.sLayout_content);
		lLayoutContent = (LinearLayout) view.findViewById(R.id.lLayout_content);
		txtTitle = (TextView) view.findViewById(R.id.txt_title);
		TextView txtCancel = (TextView) view.findViewById(R.id.txt_cancel);
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the sheet and calls no item listener.
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		// Bottom gravity with x and y of 0 pins the window to the bottom-left corner, so the
		// full-width sheet sits flush with the bottom edge.
		dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		lp.y = 0;
		dialogWindow.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		// Recorded so setSheetItems can pick row backgrounds that join onto the title.
		showTitle = true;
		txtTitle.setVisibility(View.VISIBLE);
		txtTitle.setText(title);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * 添加一项。点击时回调的 which 从 1 开始。
	 */
	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color,
			OnSheetItemClickListener listener) {
		// Nothing is drawn here; the row is created only when show() runs.
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	private void setSheetItems() {
		int size = sheetItemList.size();
		// 项太多时限制高度为半屏，可以滚动
		if (size >= 7) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sLayoutContent
					.getLayoutParams();
			params.height = screenHeight / 2;
			sLayoutContent.setLayoutParams(params);
		}
		// Each row is 45dp tall, converted to pixels; at density 3 this is 135px.
		int itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				45, context.getResources().getDisplayMetrics());
		// i runs from 1 to size, so the index given to the listener is 1-based while the list
		// lookup uses i - 1.
		for (int i = 1; i <= size; i++) {
			final int index = i;
			final SheetItem sheetItem = sheetItemList.get(i - 1);
			TextView textView = new TextView(context);
			textView.setText(sheetItem.name);
			textView.setTextSize(18);
			textView.setGravity(Gravity.CENTER);

			// 背景按位置区分上、中、下和单独一项
			if (size == 1) {
				textView.setBackgroundResource(showTitle ? R.drawable.actionsheet_bottom_selector
						: R.drawable.actionsheet_single_selector);
			} else if (showTitle) {
				textView.setBackgroundResource(i < size ? R.drawable.actionsheet_middle_selector
						: R.drawable.actionsheet_bottom_selector);
			} else if (i == 1) {
				textView.setBackgroundResource(R.drawable.actionsheet_top_selector);
			} else {
				textView.setBackgroundResource(i < size ? R.drawable.actionsheet_middle_selector
						: R.drawable.actionsheet_bottom_selector);
			}
			// The enum holds a color resource id, which is resolved to an actual color here.
			textView.setTextColor(context.getResources().getColor(sheetItem.color.colorRes));
			textView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before the dialog is dismissed.
					sheetItem.itemClickListener.onClick(index);
					dialog.dismiss();
				}
			});
			lLayoutContent.addView(textView);
		}
	}

	public void show() {
		// Rows are built only now, so every item added between builder() and show() appears.
		setSheetItems();
		dialog.show();
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private static class SheetItem {
		String name;
		OnSheetItemClickListener itemClickListener;
		SheetItemColor color;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = itemClickListener;
		}
	}

	/**
	 * Each constant carries a color resource id that setSheetItems resolves for the row text.
	 */
	public enum SheetItemColor {
		BAR_TEXT_2(R.color.bar_text_2);

		private final int colorRes;

		SheetItemColor(int colorRes) {
			this.colorRes = colorRes;
		}
	}
}
