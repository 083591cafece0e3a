/*
 * A GridView that lays out all of its rows instead of scrolling, so its full height shows inside a
 * list item or a ScrollView.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的九宫格：高度按全部行计算，放在列表项或 ScrollView 里也能显示所有行。
 */
public class NoScrollGridView extends GridView {

	public NoScrollGridView(Context context) {
		super(context);
	}

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge size lets GridView measure every row; shifting right by 2 keeps the
		// size within the bits MeasureSpec has for it, because the top two bits hold the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
