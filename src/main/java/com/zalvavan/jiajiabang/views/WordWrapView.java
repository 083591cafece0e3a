/*
 * ViewGroup that flows its children left to right. It wraps to a new row when the next child would
 * pass the right padding edge, with a fixed density-scaled gap between children and between rows.
 * onMeasure and onLayout walk the children in the same way and skip GONE ones, so the rows that
 * layout builds match the height that measure reported.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的标签容器：子 View 从左到右排列，放不下就换到下一行。
 */
public class WordWrapView extends ViewGroup {

	// 标签之间的横向、纵向间距（dp）
	private static final int SPACING_DP = 8;
	private int spacing;

	public WordWrapView(Context context) {
		super(context);
		init(context);
	}

	public WordWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// 8dp rounded to the nearest pixel; for example, density 2.75 gives 22.5, which truncates
		// to 22.
		spacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int maxRight = width - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int cw = child.getMeasuredWidth();
			// A child that starts a row is never wrapped, even when it is wider than the row, so
			// an oversized child takes a row of its own. For example, with the right edge at 300,
			// x at 250 and a 60px child, 310 passes the edge and the child moves down.
			if (x > getPaddingLeft() && x + cw > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + spacing;
				lineHeight = 0;
			}
			// The gap after the last child in a row is added to x but never itself tested against
			// the right edge.
			x += cw + spacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// The width is the spec's size whatever its mode. The height is the bottom of the last row
		// plus bottom padding, clamped by resolveSize.
		int height = y + lineHeight + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The actual laid-out width is used here, so rows break where measure broke them only when
		// this width equals the measured width.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + cw > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + spacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + cw, y + ch);
			x += cw + spacing;
			lineHeight = Math.max(lineHeight, ch);
		}
	}
}
