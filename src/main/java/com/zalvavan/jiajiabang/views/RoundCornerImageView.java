/*
 * An ImageView that clips its drawing to a rounded rectangle. The corner radii come from XML
 * attributes, or 5dp by default, and onDraw rebuilds the clip path from the current size before
 * the image is drawn.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalvavan.jiajiabang.R;

/**
 * 圆角图片（群头像）。圆角大小取自 roundWidth / roundHeight 属性，默认 5dp。
 */
public class RoundCornerImageView extends ImageView {

	private float roundWidth;
	private float roundHeight;
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RoundCornerImageView(Context context) {
		this(context, null);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// 5dp in pixels, used when no attributes are given or an attribute is missing.
		roundWidth = 5 * density;
		roundHeight = 5 * density;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.RoundAngleImageView);
			roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, roundWidth);
			roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, roundHeight);
			// The TypedArray is recycled once both values are read.
			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilt from the current size on every draw, so the clip follows size changes.
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		canvas.save();
		// The clip is set before super.onDraw so the image is painted only inside the rounded
		// shape, and restore() then removes it.
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
