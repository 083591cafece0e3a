/*
 * Draws a vertical strip of index letters and reports which letter the finger is over. Callers
 * fill the public letters list and call invalidate(). singleHeight() and top() lay the letters out
 * evenly, and both onDraw and dispatchTouchEvent use them, so a touch maps to the same slot that
 * was drawn. choose holds the pressed index, which onDraw highlights, and showBkg darkens the
 * strip while the strip is being touched.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalvavan.jiajiabang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录右侧的字母索引条。letters 由调用方填写后 invalidate()；"~" 显示并回调为 "#"。
 */
public class CustomLetterListView extends View {

	public List<String> letters = new ArrayList<String>();
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * -1 means no letter is pressed; otherwise this is an index into letters.
	 */
	private int choose = -1;
	private boolean showBkg = false;
	private Paint paint = new Paint();

	public CustomLetterListView(Context context) {
		super(context);
		init();
	}

	public CustomLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setAntiAlias(true);
		paint.setTextSize(getResources().getDimension(R.dimen.letter_text_size));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	private String getLetter(int index) {
		String s = letters.get(index);
		// An entry of "~" is both drawn and reported as "#".
		return "~".equals(s) ? "#" : s;
	}

	/** 每个字母占的高度，最多两倍字高，字母少时整体居中。 */
	private float singleHeight() {
		// Example: height 600, 10 letters and text size 24 give min(60, 48) = 48 per letter, and
		// top() then gives (600 - 480) / 2 = 60, centering the block.
		return Math.min((float) getHeight() / letters.size(), paint.getTextSize() * 2);
	}

	private float top() {
		return (getHeight() - singleHeight() * letters.size()) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBkg) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		// Returning early keeps singleHeight from ever being computed for zero letters.
		if (letters.isEmpty()) {
			return;
		}
		float singleHeight = singleHeight();
		float top = top();
		for (int i = 0; i < letters.size(); i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			paint.setFakeBoldText(i == choose);
			// Puts the baseline half a text height below the slot's center; with top 60, slot 48
			// and text 24, letter 0 is drawn at y = 96.
			float y = top + singleHeight * i + (singleHeight + paint.getTextSize()) / 2;
			canvas.drawText(getLetter(i), getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Returning false lets touches pass through while there are no letters.
		if (letters.isEmpty()) {
			return false;
		}
		// Example: with top 60 and slot 48, a touch at y = 150 gives (150 - 60) / 48 = 1.875,
		// truncated to index 1.
		int c = (int) ((event.getY() - top()) / singleHeight());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			showBkg = true;
			// 按下时也要回调，所以不用 break
		case MotionEvent.ACTION_MOVE:
			// Reports only when the index changes and lies within the list, so dragging inside one
			// slot fires a single callback.
			if (c != choose && c >= 0 && c < letters.size()) {
				choose = c;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(getLetter(c));
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			showBkg = false;
			// Lifting or cancelling clears the highlight and the background, so the next press
			// starts fresh.
			choose = -1;
			invalidate();
			break;
		}
		// Consuming the event keeps the MOVE and UP events of the gesture coming to this view.
		return true;
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
