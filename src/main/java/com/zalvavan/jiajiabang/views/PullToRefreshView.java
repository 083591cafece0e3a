/*
 * A vertical LinearLayout laid out as header, the child AdapterView, then footer. All pulling is
 * done through the header's top margin: it rests at minus the header height, 0 shows the header,
 * and minus header-plus-footer height pushes everything up so the footer shows. Touches reach
 * onInterceptTouchEvent first, which takes over a gesture only when the content is at an edge;
 * onTouchEvent then moves the margin and decides on release whether to refresh. While refreshing,
 * new pulls are blocked until the caller calls onHeaderRefreshComplete or onFooterRefreshComplete.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;

/**
 * 包住一个 AdapterView（如 GridView）：在顶部下拉刷新，在底部上拉加载更多。
 * 头部用负的 topMargin 藏在上面，底部排在内容下面，拉动时改变头部的 topMargin。
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Header and footer states; the header and footer each move through them independently.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	/**
	 * Direction of the current gesture, set by isRefreshViewScroll and cleared on each
	 * ACTION_DOWN.
	 */
	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;
	private static final int PULL_NONE = -1;

	/**
	 * Raw screen Y of the last handled event, updated on every move so that each delta is
	 * incremental.
	 */
	private int mLastMotionY;
	private int mTouchSlop;
	private View mHeaderView;
	private View mFooterView;
	private AdapterView<?> mAdapterView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private ImageView mHeaderImageView;
	private ImageView mFooterImageView;
	private TextView mHeaderTextView;
	private TextView mFooterTextView;
	private TextView mHeaderUpdateTextView;
	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	private int mPullState = PULL_NONE;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Measured before it is added, so the negative top margin hides exactly its height.
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderViewHeight = measureHeight(mHeaderView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		// The negative margin pushes the header just above the visible area.
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added here, after the XML children are inflated, so the footer comes after the content;
		// the header was added in init and is therefore first.
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_refresh_image);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_refresh_text);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_refresh_progress);
		mFooterViewHeight = measureHeight(mFooterView);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
		// 内容是头部和底部之间的 AdapterView
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	private int measureHeight(View child) {
		// Both dimensions UNSPECIFIED, so the view reports its natural height.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return child.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Raw Y is used because this view's own position changes as the header margin moves.
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once the move passes the touch slop in an allowed direction, the gesture is taken
			// from the child and onTouchEvent handles the rest.
			if (isRefreshViewScroll(y - mLastMotionY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The delta since the last event, because mLastMotionY is updated below after every
			// move.
			int deltaY = y - mLastMotionY;
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP_STATE) {
				footerPrepareToRefresh(deltaY);
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN_STATE) {
				// A margin of 0 or more means the header is fully shown, so releasing starts a
				// refresh; otherwise the header snaps back into hiding.
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else if (mPullState == PULL_UP_STATE) {
				// Example: header 60 and footer 50 need a margin of -110 or lower before release
				// loads more.
				if (Math.abs(topMargin) >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			break;
		}
		// Always consumes the event, so the whole gesture stays with this view.
		return true;
	}

	/**
	 * 是否由本控件处理这次拉动：内容在顶部且下拉，或在底部且上拉。
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// A pull is refused during a refresh of either end, without content, or while the move is
		// still within the touch slop.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING || mAdapterView == null
				|| Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		if (deltaY > 0) {
			View child = mAdapterView.getChildAt(0);
			// 没有数据时也可以下拉刷新
			if (child == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& child.getTop() >= mAdapterView.getPaddingTop())) {
				mPullState = PULL_DOWN_STATE;
				return true;
			}
		} else {
			View lastChild = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// The list counts as at its bottom when the last item is showing and its bottom is
			// within the view.
			if (lastChild != null && lastChild.getBottom() <= mAdapterView.getHeight()
					&& mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1) {
				mPullState = PULL_UP_STATE;
				return true;
			}
		}
		return false;
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// Text and arrow change only when the margin crosses 0; the state checks stop them being
		// reset on every move.
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText("松开后刷新");
			mHeaderImageView.setImageResource(R.drawable.arrow_up);
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && mHeaderState != PULL_TO_REFRESH) {
			mHeaderTextView.setText("下拉刷新");
			mHeaderImageView.setImageResource(R.drawable.arrow_down);
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	private void footerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// Same as for the header, but the threshold is the footer being fully revealed, at minus
		// header-plus-footer height.
		if (Math.abs(newTopMargin) >= mHeaderViewHeight + mFooterViewHeight
				&& mFooterState != RELEASE_TO_REFRESH) {
			mFooterTextView.setText("松开后加载");
			mFooterImageView.setImageResource(R.drawable.arrow_down);
			mFooterState = RELEASE_TO_REFRESH;
		} else if (Math.abs(newTopMargin) < mHeaderViewHeight + mFooterViewHeight
				&& mFooterState != PULL_TO_REFRESH) {
			mFooterTextView.setText("上拉加载更多");
			mFooterImageView.setImageResource(R.drawable.arrow_up);
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/**
	 * 按手指移动改变头部的 topMargin（移动距离的 0.3 倍），返回新值。
	 */
	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		// Moves are damped: a 100px finger move changes the margin by 30px.
		float newTopMargin = params.topMargin + deltaY * 0.3f;
		// 上拉时不能往下拉过头部原位，下拉时不能往上推过头部原位
		if (deltaY > 0 && mPullState == PULL_UP_STATE
				&& Math.abs(params.topMargin) <= mHeaderViewHeight) {
			return params.topMargin;
		}
		if (deltaY < 0 && mPullState == PULL_DOWN_STATE
				&& Math.abs(params.topMargin) >= mHeaderViewHeight) {
			return params.topMargin;
		}
		params.topMargin = (int) newTopMargin;
		mHeaderView.setLayoutParams(params);
		return params.topMargin;
	}

	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		// The header stays fully shown while refreshing, and its REFRESHING state blocks new
		// pulls.
		setHeaderTopMargin(0);
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText("加载中...");
		if (mOnHeaderRefreshListener != null) {
			// The listener is called after the loading UI is in place; the caller must call
			// onHeaderRefreshComplete when done.
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// Holds the margin where the footer is fully shown while more items load.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterImageView.setVisibility(View.GONE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText("加载中...");
		if (mOnFooterRefreshListener != null) {
			// The caller must call onFooterRefreshComplete when done, or further pulls stay
			// blocked.
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	/**
	 * 下拉刷新完成：收起头部并显示更新时间。
	 */
	public void onHeaderRefreshComplete(String lastUpdated) {
		setLastUpdated(lastUpdated);
		// Restores the resting margin that hides the header again.
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderImageView.setImageResource(R.drawable.arrow_down);
		mHeaderTextView.setText("下拉刷新");
		mHeaderProgressBar.setVisibility(View.GONE);
		// Returning to PULL_TO_REFRESH lets isRefreshViewScroll accept new pulls.
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * 加载更多完成：收起底部。
	 */
	public void onFooterRefreshComplete() {
		// The footer is hidden again by restoring the header's resting margin.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterImageView.setImageResource(R.drawable.arrow_up);
		mFooterTextView.setText("上拉加载更多");
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterState = PULL_TO_REFRESH;
	}

	/**
	 * 头部的“更新于”文字，null 时不显示。
	 */
	public void setLastUpdated(String lastUpdated) {
		// Only null hides the line; an empty string still leaves it visible.
		if (lastUpdated != null) {
			mHeaderUpdateTextView.setVisibility(View.VISIBLE);
			mHeaderUpdateTextView.setText(lastUpdated);
		} else {
			mHeaderUpdateTextView.setVisibility(View.GONE);
		}
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public static interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public static interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
