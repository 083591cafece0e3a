/*
 * Draws a filled circle with a count in its centre, and around it an arc whose sweep is
 * current/total of a full turn. Sizes and colours come from XML attributes, with density-scaled
 * defaults. The view measures itself to fit the circle plus the ring. setProgress stores the two
 * values and requests a redraw, and onDraw reads them.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvavan.jiajiabang.R;

/**
 * 圆环进度：实心圆中间显示已完成数，外圈圆环按 current/total 画出进度。
 */
public class TasksCompletedView extends View {

	private Paint mCirclePaint;
	private Paint mRingPaint;
	private Paint mTextPaint;
	private float mRadius;
	private float mStrokeWidth;
	private RectF mOval = new RectF();
	private int mTotal;
	private int mCurrent;

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TasksCompletedView);
		mRadius = a.getDimension(R.styleable.TasksCompletedView_radius, 40 * density);
		mStrokeWidth = a.getDimension(R.styleable.TasksCompletedView_strokeWidth, 6 * density);
		int circleColor = a.getColor(R.styleable.TasksCompletedView_circleColor,
				Color.parseColor("#f74a03"));
		int ringColor = a.getColor(R.styleable.TasksCompletedView_ringColor,
				Color.parseColor("#ffb0a4"));
		a.recycle();

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setColor(circleColor);
		mCirclePaint.setStyle(Paint.Style.FILL);

		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setColor(ringColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(mRadius / 2);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The desired size is the circle's diameter plus the ring width on both sides, plus 1 to
		// cover truncation. For example, radius 120px and stroke 18px give 277px. resolveSize may
		// shrink this to fit the parent's constraint.
		int size = (int) (2 * (mRadius + mStrokeWidth)) + 1;
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.drawCircle(cx, cy, mRadius, mCirclePaint);

		// 计数可能超过总数，显示时封顶
		int shown = Math.min(mCurrent, mTotal);
		// No arc is drawn when total is zero or less, which also avoids dividing by zero, or when
		// the shown count is zero or less.
		if (mTotal > 0 && shown > 0) {
			// A stroke is centred on its path, so a path at radius plus half the stroke makes the
			// ring sit just outside the filled circle without overlapping it.
			float ringRadius = mRadius + mStrokeWidth / 2;
			mOval.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
			// Starting at -90 degrees puts the arc's start at 12 o'clock, and it sweeps clockwise;
			// for example, 3 of 8 gives 135 degrees.
			canvas.drawArc(mOval, -90, 360f * shown / mTotal, false, mRingPaint);
		}
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Ascent is negative, so shifting the baseline down by half of ascent plus descent centres
		// the glyphs vertically on cy.
		canvas.drawText(String.valueOf(shown), cx, cy - (fm.ascent + fm.descent) / 2, mTextPaint);
	}

	/**
	 * 可以在子线程调用。
	 */
	public void setProgress(int current, int total) {
		// The fields are written without synchronisation. postInvalidate schedules onDraw on the
		// UI thread, where the new values are read.
		mCurrent = current;
		mTotal = total;
		postInvalidate();
	}
}
