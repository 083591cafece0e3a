/*
 * Abstract ViewGroup base that declares setAdapter for subclasses and holds one item-click
 * listener. Subclasses detect taps and call performItemClick, which plays the click sound and
 * passes the view, position and id to the listener.
 */
package com.zalvavan.jiajiabang.waterfall_internal_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * 瀑布流列表的基类：持有 Adapter 和条目点击回调。
 */
public abstract class PLA_AdapterView<T extends Adapter> extends ViewGroup {

	private OnItemClickListener mOnItemClickListener;

	public PLA_AdapterView(Context context) {
		super(context);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * 通知点击了某一行，position 包括头部行。
	 */
	protected boolean performItemClick(View view, int position, long id) {
		// Without a listener nothing happens, not even the sound, and false is returned.
		if (mOnItemClickListener == null) {
			return false;
		}
		playSoundEffect(SoundEffectConstants.CLICK);
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	public static interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}
}
