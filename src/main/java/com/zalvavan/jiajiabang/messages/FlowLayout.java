/*
 * onMeasure walks the children in order, gives each an x/y slot within its line, and records each
 * line's width in the child's LayoutParams. onLayout then only shifts those slots by the vertical
 * and horizontal gravity, and mirrors them when flowing right to left. onLayout therefore relies
 * on a preceding onMeasure, which the Android layout pass provides. contentHeight is the only
 * value outside LayoutParams that the two share.
 */
package com.zalvavan.jiajiabang.messages;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavan.jiajiabang.R;

/**
 * 流式布局：子 View 按行排列，放不下或 layout_breakLine 时换行（群聊头像拼图用）。
 * 属性：android:gravity（行的对齐）、elementSpacing（同行间距）、lineSpacing（行距）、
 * flowDirection（0 从左到右，1 从右到左）。
 */
public class FlowLayout extends ViewGroup {

	private int gravity = Gravity.LEFT | Gravity.TOP;
	private int elementSpacing;
	private int lineSpacing;
	private boolean rightToLeft;
	// 所有行的总高度，用于竖直方向对齐
	private int contentHeight;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		gravity = a.getInt(R.styleable.FlowLayout_android_gravity, gravity);
		elementSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_elementSpacing, 0);
		lineSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_lineSpacing, 0);
		rightToLeft = a.getInt(R.styleable.FlowLayout_flowDirection, 0) == 1;
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit, maxWidth is Integer.MAX_VALUE, so every child stays on one line
		// unless breakLine is set.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int lineHeight = 0;
		int lineStart = 0;
		int maxLineWidth = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Gone children are skipped here and in onLayout, so they take no space.
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int cw = child.getMeasuredWidth();
			// x > 0 means the line already holds a child, so a child wider than maxWidth still
			// gets a line to itself instead of wrapping forever. Example: with maxWidth 100,
			// spacing 10 and widths 40, 40, 40, x becomes 50 then 100, and 100 + 40 > 100 starts a
			// new line after a first line of width 90.
			if (x > 0 && (lp.breakLine || x + cw > maxWidth)) {
				// Subtracting elementSpacing drops the gap added after the line's last child.
				setLineWidth(lineStart, i, x - elementSpacing);
				maxLineWidth = Math.max(maxLineWidth, x - elementSpacing);
				y += lineHeight + lineSpacing;
				x = 0;
				lineHeight = 0;
				lineStart = i;
			}
			lp.x = x;
			lp.y = y;
			x += cw + elementSpacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// Closes the last line, which the loop never closes. With no visible children, x stays 0
		// and the size is just the padding.
		if (x > 0) {
			setLineWidth(lineStart, count, x - elementSpacing);
			maxLineWidth = Math.max(maxLineWidth, x - elementSpacing);
		}
		contentHeight = y + lineHeight;
		int width = maxLineWidth + getPaddingLeft() + getPaddingRight();
		int height = contentHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or at-most parent spec override the content size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	private void setLineWidth(int start, int end, int lineWidth) {
		for (int i = start; i < end; i++) {
			((LayoutParams) getChildAt(i).getLayoutParams()).lineWidth = lineWidth;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
		int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
		int top = getPaddingTop();
		int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		if (vertical == Gravity.CENTER_VERTICAL) {
			// Centering splits the spare height evenly; if the content is taller than the space,
			// top moves up and the overflow is shared above and below.
			top += (innerHeight - contentHeight) / 2;
		} else if (vertical == Gravity.BOTTOM) {
			top += innerHeight - contentHeight;
		}
		// Absolute gravity turns START/END into LEFT/RIGHT for the current layout direction before
		// the comparison.
		int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
				& Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int offset = 0;
			if (horizontal == Gravity.CENTER_HORIZONTAL) {
				// Each line is aligned by its own width, so lines of different lengths are
				// centered independently.
				offset = (innerWidth - lp.lineWidth) / 2;
			} else if (horizontal == Gravity.RIGHT) {
				offset = innerWidth - lp.lineWidth;
			}
			int cw = child.getMeasuredWidth();
			int x = offset + lp.x;
			// 从右到左时整体左右翻转
			if (rightToLeft) {
				// Mirrors the slot: innerWidth 200, x 0 and cw 40 give x 160, so the first child
				// sits at the right edge.
				x = innerWidth - x - cw;
			}
			int left = getPaddingLeft() + x;
			int childTop = top + lp.y;
			child.layout(left, childTop, left + cw, childTop + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Rejecting other params makes the framework convert them through generateLayoutParams, so
		// the casts in onMeasure and onLayout hold.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		// 在这个子 View 前换行
		public boolean breakLine;
		/**
		 * onMeasure writes x, y and lineWidth and onLayout reads them; all three are relative to
		 * the padded content area.
		 */
		int x;
		int y;
		int lineWidth;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout);
			breakLine = a.getBoolean(R.styleable.FlowLayout_Layout_layout_breakLine, false);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
