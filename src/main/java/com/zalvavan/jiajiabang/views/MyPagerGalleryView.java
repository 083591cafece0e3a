/*
 * An image carousel built on Gallery. It fakes an endless strip by giving the adapter a huge count
 * and mapping every position to position % size. start() must be called with the data before
 * anything else, because the adapter, the dots and the listeners all read the fields it sets. A
 * Handler reposts a runnable that steps one item to the right, and each selection change updates
 * the row of indicator dots. A fling is turned into one key step, so the carousel moves exactly
 * one image per swipe.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 首页轮播图：一次滑一张，定时自动切换，下面的小圆点指示当前是第几张。
 * 图片地址取每项的 "imgUrl"。
 */
public class MyPagerGalleryView extends Gallery {

	private Context mContext;
	private List<HashMap<String, String>> mItems;
	private LinearLayout mDotLayout;
	private int mFocusedDot;
	private int mNormalDot;
	private int mSwitchTime;
	private MyOnItemClickListener mMyOnItemClickListener;
	/**
	 * Runs the switch runnable on the thread that created this view.
	 */
	private Handler mHandler = new Handler();

	private Runnable mSwitchRunnable = new Runnable() {
		@Override
		public void run() {
			// With 0 or 1 item nothing moves, but the runnable still reposts itself and keeps
			// ticking until stopTimer().
			if (mItems != null && mItems.size() > 1) {
				// A right d-pad key press makes Gallery animate to the next item; the key event
				// argument is null.
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
			mHandler.postDelayed(this, mSwitchTime);
		}
	};

	public MyPagerGalleryView(Context context) {
		super(context);
	}

	public MyPagerGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置数据并开始轮播。每次数据重新填好后再调一次。
	 * 
	 * @param switchTime 自动切换间隔（毫秒）
	 * @param dotLayout 放指示点的布局
	 * @param focusedDot 当前页的点
	 * @param normalDot 其他页的点
	 */
	public void start(Context context, List<HashMap<String, String>> items, int switchTime,
			LinearLayout dotLayout, int focusedDot, int normalDot) {
		mContext = context;
		mItems = items;
		mSwitchTime = switchTime;
		mDotLayout = dotLayout;
		mFocusedDot = focusedDot;
		mNormalDot = normalDot;

		// The adapter is set before the dots and the starting selection, which both depend on the
		// new items.
		setAdapter(new GalleryAdapter());
		initDots();
		int size = items.size();
		if (size > 1) {
			// 可以无限循环：从中间附近、正好是第 0 张的位置开始
			int middle = Integer.MAX_VALUE / 2;
			// Example: Integer.MAX_VALUE / 2 is 1073741823; with 4 items 1073741823 % 4 = 3, so
			// the selection starts at 1073741820, which maps to item 0.
			setSelection(middle - middle % size);
		}
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mMyOnItemClickListener != null) {
					// Converts the virtual position to the real item index.
					mMyOnItemClickListener.onItemClick(position % mItems.size());
				}
			}
		});
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps the focused dot on the real index of the newly selected image.
				selectDot(position % mItems.size());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		startTimer();
	}

	private void initDots() {
		mDotLayout.removeAllViews();
		// 4dp rounded to pixels; at density 1.5 this is 6.5, truncated to 6.
		int margin = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
		for (int i = 0; i < mItems.size(); i++) {
			ImageView dot = new ImageView(mContext);
			// The first dot starts focused to match the starting selection on item 0.
			dot.setImageResource(i == 0 ? mFocusedDot : mNormalDot);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(margin, 0, margin, 0);
			mDotLayout.addView(dot, lp);
		}
	}

	private void selectDot(int index) {
		for (int i = 0; i < mDotLayout.getChildCount(); i++) {
			((ImageView) mDotLayout.getChildAt(i)).setImageResource(i == index ? mFocusedDot
					: mNormalDot);
		}
	}

	public void startTimer() {
		// Removing the pending runnable first keeps repeated start() calls from stacking several
		// timers.
		stopTimer();
		// A switch time of 0 or less disables automatic switching.
		if (mSwitchTime > 0) {
			mHandler.postDelayed(mSwitchRunnable, mSwitchTime);
		}
	}

	public void stopTimer() {
		mHandler.removeCallbacks(mSwitchRunnable);
	}

	/**
	 * 一次只滑一张。
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocityX means the finger moved right, which shows the previous image.
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}

	public void setMyOnItemClickListener(MyOnItemClickListener listener) {
		mMyOnItemClickListener = listener;
	}

	public static interface MyOnItemClickListener {
		void onItemClick(int curIndex);
	}

	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int size = mItems.size();
			// Only more than one item enables the fake endless count; 0 or 1 item report the real
			// size.
			return size > 1 ? Integer.MAX_VALUE : size;
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position % mItems.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled ImageView when one is given, but reloads the image for every
			// position.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			String imgUrl = mItems.get(position % mItems.size()).get("imgUrl");
			ImageLoader.getInstance().displayImage(imgUrl, imageView);
			return imageView;
		}
	}
}
