/*
 * ListView with pull-to-refresh in a header at position 0 and load-more in a footer after the last
 * item. onTouchEvent turns vertical finger movement into header height or footer bottom margin. On
 * release it either fires the listener's onRefresh or onLoadMore, or animates the view back with a
 * Scroller that computeScroll steps through. Callers set the listener, call
 * setPullLoadEnable(true) to show the footer, and call stopRefresh or stopLoadMore when the work
 * ends so that new pulls are accepted.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;

/**
 * 下拉刷新、上拉（或点击底部）加载更多的列表。头部占 position 0。
 */
public class XListView extends ListView {

	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	private static final int SCROLL_DURATION = 400;
	// 上拉超过这个距离（px）松开就加载更多
	private static final int PULL_LOAD_MORE_DELTA = 50;
	// 手指移动距离和头部/底部拉伸距离之比
	private static final float OFFSET_RADIO = 1.8f;

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	/**
	 * -1 means no gesture is being tracked; the next event reseeds it from the raw Y.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/**
	 * Tells computeScroll whether the running Scroller animation drives the header height or the
	 * footer margin.
	 */
	private int mScrollBack;
	private IXListViewListener mListViewListener;

	// 头部：高度从 0 拉开，内容高 mHeaderViewHeight
	private View mHeaderView;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderViewHeight;
	private boolean mPullRefreshing = false;

	// 底部：上拉时增大内容的 bottomMargin
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * When false, footer pulls and clicks are ignored and the footer shows the no-more-data text.
	 */
	private boolean mHasMore = true;
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.progressBar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.refresh_hint);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.refresh_time);
		// The header starts at zero height, so it is hidden until pulled; its layout height is
		// what a pull changes.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// 布局里内容高 60dp
		mHeaderViewHeight = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);
		setHeaderState(STATE_NORMAL);
		// 头部不可点，不会触发 onItemClick
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		// The footer's first child is the part that is resized and given a margin. The casts in
		// showFooter and in the margin methods expect its layout params to be
		// LinearLayout.LayoutParams.
		mFooterContent = ((ViewGroup) mFooterView).getChildAt(0);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.progressBar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.tv_loading);
		setFooterState(STATE_NORMAL);
		// The footer content stays collapsed to zero height until setPullLoadEnable(true) is
		// called.
		showFooter(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只加一次，并且放在最后；不可选，不会触发 onItemClick
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 打开或关闭加载更多（底部是否显示）。
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			showFooter(false);
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears any loading flag, so the footer starts idle and accepts clicks.
			mPullLoading = false;
			showFooter(true);
			setFooterState(STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * 是否还有更多数据。false 时底部显示“没有更多数据了”，不再加载更多。
	 */
	public void setLoadMore(boolean hasMore) {
		mHasMore = hasMore;
		// Refreshes the footer text without changing the loading state. With hasMore false the
		// text becomes the no-more message, unless a load is in progress.
		setFooterState(mPullLoading ? STATE_LOADING : STATE_NORMAL);
	}

	/**
	 * 没有数据了，同 setLoadMore(false)。
	 */
	public void noData() {
		setLoadMore(false);
	}

	public void stopRefresh() {
		// Does nothing unless a refresh is running, so repeated calls have no effect.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最后更新: " + time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		if (state == STATE_READY) {
			mHeaderArrow.setImageResource(R.drawable.arrow_up);
			mHeaderHint.setText("松开刷新数据");
		} else if (state == STATE_LOADING) {
			mHeaderHint.setText("正在加载...");
		} else {
			mHeaderArrow.setImageResource(R.drawable.arrow_down);
			mHeaderHint.setText("下拉刷新");
		}
	}

	private void setFooterState(int state) {
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		// Precedence: the loading text first, then the no-more message, then the ready hint, then
		// the normal hint.
		if (state == STATE_LOADING) {
			mFooterHint.setText("正在加载...");
		} else if (!mHasMore) {
			mFooterHint.setText("没有更多数据了");
		} else if (state == STATE_READY) {
			mFooterHint.setText("松开载入更多");
		} else {
			mFooterHint.setText("查看更多");
		}
	}

	private void showFooter(boolean show) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		// Hiding sets the content height to 0 instead of removing the footer, so the footer row
		// stays in the list's count.
		lp.height = show ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
		mFooterContent.setLayoutParams(lp);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Clamped at zero so an upward drag cannot produce a negative height, which LayoutParams
		// would read as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
		lp.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(lp);
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(height, 0);
		mFooterContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		// delta has already been divided by OFFSET_RADIO; for example, a 90px finger move adds
		// 50px of height.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (!mPullRefreshing) {
			// The ready hint shows once the header is taller than its 60dp content. While a
			// refresh runs, the loading state is left alone.
			setHeaderState(getHeaderVisibleHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps position 0, the header, at the top while it grows.
		setSelection(0);
	}

	/**
	 * 收起头部；正在刷新时停在完整显示的高度。
	 */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		if (height == 0) {
			return;
		}
		// During a refresh, a header at or below full height is left as it is. Only an overshoot
		// is animated back, and then only to full height.
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderViewHeight : 0;
		mScrollBack = SCROLLBACK_HEADER;
		// Animates Y from the current height to the target, and computeScroll applies each step as
		// the header height. For example, a release at 240px during a refresh with 180px content
		// scrolls by -60.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		// invalidate leads to computeScroll on the next draw, which keeps posting redraws until
		// the Scroller finishes.
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		int height = getFooterBottomMargin() + (int) delta;
		if (!mPullLoading) {
			// The footer becomes ready once its margin passes PULL_LOAD_MORE_DELTA; for example, a
			// 30px margin plus a 36px pull gives 66px, which is ready.
			setFooterState(height > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
		}
		setFooterBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = getFooterBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		// Returns early when load-more is disabled, when there is no more data, or when a load is
		// already running. This way onLoadMore fires once per load, until stopLoadMore is called.
		if (!mEnablePullLoad || !mHasMore || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Reseeding here means a MOVE that arrives with no DOWN first gets a zero delta instead of
		// one measured from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen Y is used; a positive deltaY means the finger moved down.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header wins when the first row is visible and the header is already open or the
			// finger moves down; an open header also shrinks on upward moves. Otherwise the footer
			// stretches when load-more is allowed, the last row is visible, and the footer is
			// already stretched or the finger moves up.
			if (getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：拉开头部
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && mHasMore
					&& getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// 在底部上拉：拉高底部
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// Every other action, including up and cancel, ends the gesture. It resets the last Y,
			// then decides between refresh, load-more and snapping back.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A refresh starts only when none is running and the header was pulled past full
				// height; resetHeaderHeight then settles the header at full height.
				if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// startLoadMore checks the enable, hasMore and loading flags again before firing.
				if (getFooterBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The base ListView still receives every event, so normal scrolling and item clicks work
		// alongside the pull handling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation ends, which stops the redraw loop.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				setHeaderVisibleHeight(mScroller.getCurrY());
			} else {
				setFooterBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	/**
	 * 下拉刷新和加载更多的回调。
	 */
	public static interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
