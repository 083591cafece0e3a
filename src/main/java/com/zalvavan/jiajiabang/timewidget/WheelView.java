/*
 * Draws a vertical list of adapter labels centred on the current item and turns finger drags into
 * item changes. A drag moves the labels by scrollOffset, and every half item of travel steps
 * currentItem through setCurrentItem. setCurrentItem wraps or clamps the index and tells the
 * change listeners. Scroll listeners hear when a drag starts and when it ends, and releasing snaps
 * the offset back to zero. Both the measured size and the row height come from textSize.
 */
package com.zalvavan.jiajiabang.timewidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滑轮：显示 WheelAdapter 的条目，中间一项为当前项，上下拖动切换。
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private String label;
	private int textSize;
	/**
	 * Centre alignment lets onDraw pass the view's horizontal middle as the text x.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// 拖动中的偏移（像素），松手归零
	private int scrollOffset;
	private float lastY;
	private boolean scrolling;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default is 18 scaled pixels, used until setTextSize gets a positive value.
		textSize = (int) (18 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter adapter) {
		// Does not reset currentItem; callers set the item afterwards, which clamps or wraps it to
		// the new count.
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void setTextSize(int textSize) {
		if (textSize > 0) {
			this.textSize = textSize;
			requestLayout();
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 循环时越界的下标绕回，否则截到两端。
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (cyclic) {
			// The double modulo keeps negative indexes in range: index -1 with 12 items gives 11.
			index = (index % count + count) % count;
		} else {
			index = Math.max(0, Math.min(index, count - 1));
		}
		// Listeners run only on a real change and run synchronously, before the redraw; WheelMain
		// rebuilds its day wheel at this point.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	private int getItemHeight() {
		// One row is twice the text size, which leaves space around each label.
		return textSize * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		if (adapter != null) {
			// The width is counted in text-size units: the widest label, the label suffix and one
			// spare. Four-digit years with a one-character label give 6 * textSize.
			width = (adapter.getMaximumLength() + (label == null ? 0 : label.length()) + 1) * textSize;
		}
		// The height fits five rows.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int itemHeight = getItemHeight();
		int centerY = getHeight() / 2;
		// 当前项上下的分隔线
		paint.setColor(0xFFCCCCCC);
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		paint.setTextSize(textSize);
		// Subtracting half of ascent plus descent centres the glyphs vertically on centerY,
		// shifted by the drag offset.
		float baseline = centerY + scrollOffset - (paint.descent() + paint.ascent()) / 2;
		// Draws one extra row on each side (i from -3 to 3), so rows that slide in during a drag
		// are already painted.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (i == 0 && label != null) {
				text += label;
			}
			paint.setColor(i == 0 ? 0xFF000000 : 0xFF999999);
			canvas.drawText(text, getWidth() / 2, baseline + i * itemHeight, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			scrollOffset += (int) (event.getY() - lastY);
			lastY = event.getY();
			int itemHeight = getItemHeight();
			int last = adapter.getItemsCount() - 1;
			// 拖过半项就换项：向下拖是前一项，向上拖是后一项
			while (scrollOffset > itemHeight / 2 && (cyclic || currentItem > 0)) {
				scrollOffset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (scrollOffset < -itemHeight / 2 && (cyclic || currentItem < last)) {
				scrollOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			// 不循环时到头就停
			if (!cyclic && (currentItem == 0 && scrollOffset > 0 || currentItem == last && scrollOffset < 0)) {
				// At an end of a non-cyclic wheel, the offset cannot push past the first or last
				// item.
				scrollOffset = 0;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing snaps the offset back with no animation.
			scrollOffset = 0;
			invalidate();
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		// Always consumes the event, so this view keeps receiving the move and up events of the
		// gesture.
		return true;
	}
}
