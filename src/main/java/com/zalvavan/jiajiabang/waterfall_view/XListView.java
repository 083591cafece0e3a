/*
 * Pull-to-refresh on top of the multi-column list. The constructor adds three header rows in
 * order: the resizable refresh header, a new-message tip and an empty-list text. trackMotionScroll
 * routes drags at scroll offset 0 into header height instead of scrolling. onTouchEvent checks
 * that height on release to start a refresh through the listener, and a Scroller stepped in
 * computeScroll animates the header back. Callers end a refresh with stopRefresh.
 */
package com.zalvavan.jiajiabang.waterfall_view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.waterfall_internal_lib.PLA_AbsListView;

/**
 * 照片墙（瀑布流）：下拉刷新，上面有三个头部行：
 * 0 下拉刷新头部，1 新消息提示，2 空列表提示。第一张照片的 position 是 3。
 */
public class XListView extends PLA_AbsListView {

	private static final int SCROLL_DURATION = 400;
	// 手指移动距离和头部拉开距离之比
	private static final float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListViewListener;
	private Scroller mScroller;

	// 下拉刷新头部：高度从 0 拉开，内容高 mHeaderViewHeight
	private View mHeaderView;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderViewHeight;
	private boolean mPullRefreshing = false;

	// 新消息提示
	private View mMsgTipLayout;
	private TextView mMsgNum;
	private ImageView mMsgHeadImg;

	// 空列表提示
	private TextView mEmptyTip;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		LayoutInflater inflater = LayoutInflater.from(context);
		float density = getResources().getDisplayMetrics().density;

		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.progressBar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.refresh_hint);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.refresh_time);
		// Zero height hides the header until pulled, and measureSpecFor measures the header at
		// exactly this height.
		mHeaderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// 布局里内容高 60dp
		mHeaderViewHeight = (int) (60 * density + 0.5f);
		setHeaderState(false, false);
		addHeaderView(mHeaderView);

		View msgHeader = inflater.inflate(R.layout.new_msg_tip_layout, null);
		mMsgTipLayout = msgHeader.findViewById(R.id.msg_tip_layout);
		mMsgNum = (TextView) msgHeader.findViewById(R.id.msgNum);
		mMsgHeadImg = (ImageView) msgHeader.findViewById(R.id.msgHeadImg);
		// Only the inner layout is hidden; the row itself stays in the header list, so the
		// positions of later rows do not change.
		mMsgTipLayout.setVisibility(View.GONE);
		addHeaderView(msgHeader);

		mEmptyTip = new TextView(context);
		mEmptyTip.setGravity(Gravity.CENTER);
		mEmptyTip.setTextColor(Color.GRAY);
		// 40dp of padding above and below, truncated to whole pixels.
		int padding = (int) (40 * density);
		mEmptyTip.setPadding(0, padding, 0, padding);
		// onLayout skips GONE rows, so the hidden tip takes no space.
		mEmptyTip.setVisibility(View.GONE);
		addHeaderView(mEmptyTip);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最后更新: " + time);
	}

	public void stopRefresh() {
		// Does nothing unless a refresh is running.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(false, false);
			resetHeaderHeight();
		}
	}

	/**
	 * 显示或隐藏新消息提示：newMsgCount 条新消息，face 是最新一条的头像地址。
	 */
	public void setMsgHeader(boolean show, int newMsgCount, String face) {
		if (!show) {
			mMsgTipLayout.setVisibility(View.GONE);
			return;
		}
		mMsgTipLayout.setVisibility(View.VISIBLE);
		// msg_num_tip is used as a format string that takes the count.
		mMsgNum.setText(String.format(getResources().getString(R.string.msg_num_tip), newMsgCount));
		if (!TextUtils.isEmpty(face)) {
			// An empty or null face leaves the previous avatar in place.
			ImageLoader.getInstance().displayImage(face, mMsgHeadImg);
		}
	}

	/**
	 * 显示或隐藏空列表提示文字。
	 */
	public void setEmptyTipFooterViewVisible(boolean show, String tip) {
		mEmptyTip.setVisibility(show ? View.VISIBLE : View.GONE);
		// The text is set even when the tip is being hidden.
		mEmptyTip.setText(tip);
	}

	private void setHeaderState(boolean ready, boolean loading) {
		mHeaderArrow.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		// The ready flag picks the arrow's direction. The loading flag swaps the arrow for the
		// progress bar and comes first in the hint text.
		mHeaderArrow.setImageResource(ready ? R.drawable.arrow_up : R.drawable.arrow_down);
		mHeaderHint.setText(loading ? "正在加载..." : ready ? "松开刷新数据" : "下拉刷新");
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(lp);
	}

	/**
	 * 收起头部；正在刷新时停在完整显示的高度。
	 */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		// During a refresh, a header at or below full height is left as it is; only an overshoot
		// is animated back to full height.
		if (height == 0 || (mPullRefreshing && height <= mHeaderViewHeight)) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderViewHeight : 0;
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	@Override
	protected void trackMotionScroll(int deltaY) {
		// 在顶部下拉（或头部已拉开时）改变头部高度，否则正常滚动
		if (getScrollY() == 0 && (getHeaderVisibleHeight() > 0 || deltaY < 0)) {
			setHeaderVisibleHeight(getHeaderVisibleHeight() - (int) (deltaY / OFFSET_RADIO));
			if (!mPullRefreshing) {
				setHeaderState(getHeaderVisibleHeight() > mHeaderViewHeight, false);
			}
		} else {
			super.trackMotionScroll(deltaY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// The release is handled before the event reaches the base class, which ends the drag and
		// may start a fling.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& getHeaderVisibleHeight() > 0) {
			// A refresh starts only when the header was pulled past its full 60dp height and no
			// refresh is running.
			if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderViewHeight) {
				mPullRefreshing = true;
				setHeaderState(false, true);
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			}
			resetHeaderHeight();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// The Scroller's Y is the header height, so each frame resizes the header. The base
			// class then steps its own fling scroller.
			setHeaderVisibleHeight(mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	/**
	 * 下拉刷新的回调。
	 */
	public static interface IXListViewListener {
		void onRefresh();
	}
}
