/*
 * Reads the activity's default display metrics once at construction; getHeight returns that stored
 * pixel height, not a fresh value.
 */
package com.zalvavan.jiajiabang.timewidget;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸（像素）
 */
public class ScreenInfo {
	private DisplayMetrics dm = new DisplayMetrics();

	public ScreenInfo(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	public int getHeight() {
		return dm.heightPixels;
	}
}
