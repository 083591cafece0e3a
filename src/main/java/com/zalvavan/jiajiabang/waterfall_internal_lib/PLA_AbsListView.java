/*
 * Scrolling multi-column ViewGroup. Header rows span the full width at the top, and each item view
 * then goes into whichever column is currently shortest. fillItems rebuilds every item view from
 * the adapter, offering the old view at the same index for reuse, and the DataSetObserver runs it
 * again on each change. Drags become scrollTo offsets clamped to the content height found in
 * onLayout. Flings run on an OverScroller stepped in computeScroll, and a tap without a drag
 * becomes an item click. Scroll state and the range of visible rows go to an optional
 * OnScrollListener.
 */
package com.zalvavan.jiajiabang.waterfall_internal_lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.zalvavan.jiajiabang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 多列（瀑布流）列表：头部行占满宽度排在最上面，条目按列宽排，每个条目放进当前最短的一列。
 * 条目少，不回收 View：数据变化时用原来的 View 重新 getView。
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
	private static final int SCROLL_STATE_FLING = 2;

	private ListAdapter mAdapter;
	private final List<View> mHeaderViews = new ArrayList<View>();
	private final List<View> mItemViews = new ArrayList<View>();
	private int mColumnCount;
	/**
	 * Bottom of the tallest column plus bottom padding, set in onLayout. It bounds the scroll
	 * range.
	 */
	private int mContentBottom;

	private OnScrollListener mOnScrollListener;
	private int mScrollState = SCROLL_STATE_IDLE;
	private OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	/**
	 * mDownY is where the press began and is used for the touch-slop test. mLastY is the previous
	 * Y and is used for incremental scroll deltas.
	 */
	private float mDownY;
	private float mLastY;
	private boolean mIsBeingDragged;

	/**
	 * Both kinds of adapter notification rebuild every item view; the headers stay as they are.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItems();
		}

		@Override
		public void onInvalidated() {
			fillItems();
		}
	};

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinterestLikeAdapterView);
		// The column count defaults to 2 and is clamped to at least 1, so the column-width
		// division never divides by zero.
		mColumnCount = Math.max(1, a.getInt(R.styleable.PinterestLikeAdapterView_plaColumnNumber, 2));
		a.recycle();
		mScroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	/**
	 * 加一个头部行，要在 setAdapter 之前调用。
	 */
	protected void addHeaderView(View v) {
		mHeaderViews.add(v);
		// The header is added as a child at once. fillItems removes and adds only item views, so
		// headers keep their place.
		addView(v);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		// The adapter must be non-null. The observer is registered on it and the items are filled
		// at once.
		mAdapter.registerDataSetObserver(mObserver);
		fillItems();
	}

	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	/**
	 * 按 Adapter 重新生成条目 View（头部不变）。
	 */
	private void fillItems() {
		// The old views are copied before they are detached, so they can be offered to getView by
		// index. For example, 5 old views and a new count of 7 reuse views 0 to 4 and pass null
		// for 5 and 6.
		List<View> old = new ArrayList<View>(mItemViews);
		for (View v : old) {
			removeView(v);
		}
		mItemViews.clear();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View v = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
			mItemViews.add(v);
			addView(v);
		}
	}

	private int measureSpecFor(View child) {
		// A fixed layout height is measured exactly. MATCH_PARENT and WRAP_CONTENT are negative,
		// so they get UNSPECIFIED and the child picks its own height.
		int h = child.getLayoutParams().height;
		return h >= 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The view takes the full size of both specs whatever their mode.
		setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
		int contentWidth = width - getPaddingLeft() - getPaddingRight();
		// Integer division can leave up to mColumnCount-1 pixels unused on the right; for example,
		// 721px with 2 columns gives 360px columns.
		int columnWidth = contentWidth / mColumnCount;
		for (View v : mHeaderViews) {
			v.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), measureSpecFor(v));
		}
		for (View v : mItemViews) {
			v.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), measureSpecFor(v));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int y = getPaddingTop();
		for (View v : mHeaderViews) {
			if (v.getVisibility() != GONE) {
				v.layout(left, y, left + v.getMeasuredWidth(), y + v.getMeasuredHeight());
				y += v.getMeasuredHeight();
			}
		}
		// Recomputed from the actual bounds rather than taken from measure.
		int columnWidth = (r - l - getPaddingLeft() - getPaddingRight()) / mColumnCount;
		int[] columnBottoms = new int[mColumnCount];
		for (int c = 0; c < mColumnCount; c++) {
			columnBottoms[c] = y;
		}
		for (View v : mItemViews) {
			// 放进最短的一列
			int col = 0;
			// Ties go to the lowest column index, because only a strictly smaller bottom replaces
			// the choice; for example, bottoms [500, 420, 420] pick column 1.
			for (int c = 1; c < mColumnCount; c++) {
				if (columnBottoms[c] < columnBottoms[col]) {
					col = c;
				}
			}
			int x = left + col * columnWidth;
			v.layout(x, columnBottoms[col], x + v.getMeasuredWidth(),
					columnBottoms[col] + v.getMeasuredHeight());
			columnBottoms[col] += v.getMeasuredHeight();
		}
		// Starts at the bottom of the headers, so with an empty adapter the range still covers the
		// headers.
		mContentBottom = y;
		for (int bottom : columnBottoms) {
			mContentBottom = Math.max(mContentBottom, bottom);
		}
		mContentBottom += getPaddingBottom();
		// If the data shrank or the view grew, the current offset is pulled back into range.
		if (getScrollY() > getMaxScrollY()) {
			scrollTo(0, getMaxScrollY());
		}
		invokeOnScroll();
	}

	private int getMaxScrollY() {
		// Zero when the content fits, which stops any scrolling.
		return Math.max(0, mContentBottom - getHeight());
	}

	private View getRow(int position) {
		return position < mHeaderViews.size() ? mHeaderViews.get(position)
				: mItemViews.get(position - mHeaderViews.size());
	}

	private int getRowCount() {
		return mHeaderViews.size() + mItemViews.size();
	}

	/**
	 * 手指拖动时滚动内容，deltaY > 0 表示往上滚（手指上移）。
	 */
	protected void trackMotionScroll(int deltaY) {
		// Clamped to [0, max]; for example, scrollY 100 with deltaY -150 gives 0.
		scrollTo(0, Math.max(0, Math.min(getScrollY() + deltaY, getMaxScrollY())));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastY = ev.getY();
			// 惯性滚动中按下：停住，事件自己处理
			mIsBeingDragged = !mScroller.isFinished();
			mScroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			// Intercepts once vertical movement since the press exceeds touch slop, taking the
			// gesture away from the child.
			if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mIsBeingDragged = true;
				mLastY = ev.getY();
				setScrollState(SCROLL_STATE_TOUCH_SCROLL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Created on first use in a gesture and recycled in endTouch.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Covers gestures delivered straight to this view, such as when no child consumed the
			// DOWN, where the slop test has not yet run.
			if (!mIsBeingDragged && Math.abs(y - mDownY) > mTouchSlop) {
				mIsBeingDragged = true;
				mLastY = y;
				setScrollState(SCROLL_STATE_TOUCH_SCROLL);
			}
			if (mIsBeingDragged) {
				// A finger moving up makes y smaller and gives a positive delta, so the offset
				// grows.
				trackMotionScroll((int) (mLastY - y));
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// Velocity is in pixels per second, capped at the platform maximum. Its sign is
				// flipped for the fling, because a finger moving up should increase the offset.
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocityY = (int) mVelocityTracker.getYVelocity();
				// No fling happens when the content fits the view.
				if (Math.abs(velocityY) > mMinFlingVelocity && getMaxScrollY() > 0) {
					mScroller.fling(0, getScrollY(), 0, -velocityY, 0, 0, 0, getMaxScrollY());
					setScrollState(SCROLL_STATE_FLING);
					postInvalidateOnAnimation();
				} else {
					setScrollState(SCROLL_STATE_IDLE);
				}
			} else {
				// Adding scrollY turns the view-relative Y into the children's content
				// coordinates.
				clickRowAt(ev.getX(), y + getScrollY());
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			setScrollState(SCROLL_STATE_IDLE);
			endTouch();
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private void endTouch() {
		mIsBeingDragged = false;
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	private void clickRowAt(float x, float y) {
		for (int i = 0; i < getRowCount(); i++) {
			View v = getRow(i);
			// Rows are checked in header-then-item order, and the first visible row containing the
			// point is clicked.
			if (v.getVisibility() == VISIBLE && x >= v.getLeft() && x < v.getRight()
					&& y >= v.getTop() && y < v.getBottom()) {
				// Headers report id -1; items report the adapter's id at the item index. The
				// position passed on includes the headers.
				long id = i < mHeaderViews.size() ? -1 : mAdapter.getItemId(i - mHeaderViews.size());
				performItemClick(v, i, id);
				return;
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// The fling position is clamped again in case the content range changed during the
			// fling.
			scrollTo(0, Math.max(0, Math.min(mScroller.getCurrY(), getMaxScrollY())));
			postInvalidateOnAnimation();
		} else if (mScrollState == SCROLL_STATE_FLING) {
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Each change of scroll offset recomputes the visible rows and reports them.
		invokeOnScroll();
	}

	private void setScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	/**
	 * 报告看得见的行：第一行到最后一行（都含头部行）。
	 */
	private void invokeOnScroll() {
		if (mOnScrollListener == null) {
			return;
		}
		int top = getScrollY();
		int bottom = top + getHeight();
		int first = -1;
		int last = -1;
		for (int i = 0; i < getRowCount(); i++) {
			View v = getRow(i);
			// A row counts as visible when any part of it overlaps the window from scrollY to
			// scrollY plus height.
			if (v.getVisibility() != GONE && v.getBottom() > top && v.getTop() < bottom) {
				if (first == -1) {
					first = i;
				}
				last = i;
			}
		}
		// With no visible rows, the first row is reported as 0 with a count of 0.
		int visibleCount = first == -1 ? 0 : last - first + 1;
		mOnScrollListener.onScroll(this, Math.max(first, 0), visibleCount, getRowCount());
	}

	public static interface OnScrollListener {
		/** scrollState：0 停止，1 手指拖动，2 惯性滚动 */
		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount);
	}
}
