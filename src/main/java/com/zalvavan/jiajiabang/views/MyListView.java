/*
 * A ListView subclass that adds nothing beyond the two standard constructors.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * PullDownViewForListView 里使用的列表。
 */
public class MyListView extends ListView {

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
