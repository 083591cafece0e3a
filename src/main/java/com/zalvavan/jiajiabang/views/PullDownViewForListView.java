/*
 * Implements a pull-to-refresh container: a header bar inflated as child 0 sits above the content
 * child 1, and both are shifted down by the negative offset pading while the user drags. Touches
 * reach the GestureDetector through dispatchTouchEvent, vertical scrolls feed move(), which
 * updates pading and a state machine, and release() on finger-up starts the Flinger, which
 * animates pading back through move() frame by frame. Reaching full bar height and releasing calls
 * UpdateHandle.onUpdate(); the caller later calls endUpdate() to scroll the bar closed.
 * updateView() and onLayout() both place the children from pading.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PullDownViewForListView extends FrameLayout implements GestureDetector.OnGestureListener,
		Animation.AnimationListener {

	/**
	 * Gesture states: the *_RELEASE states mean the finger is up and the Flinger is animating, and
	 * the UPDATE states mean a refresh is running.
	 */
	public static final int STATE_CLOSE = 1;
	public static final int STATE_OPEN = 2;
	public static final int STATE_OPEN_RELEASE = 3;
	public static final int STATE_OPEN_MAX = 4;
	public static final int STATE_OPEN_MAX_RELEASE = 5;
	public static final int STATE_UPDATE = 6;
	public static final int STATE_UPDATE_SCROLL = 7;
	/**
	 * Static, so every instance shares the bar height last read in init().
	 */
	public static int MAX_LENGHT = 0;

	private int state = STATE_CLOSE;
	/**
	 * Drag offset in pixels, never positive: -pading is how far the content sits below its normal
	 * top.
	 */
	private int pading;

	private UpdateHandle updateHandle;
	private GestureDetector detector;

	private ProgressBar progressBar;
	private TextView title;
	TextView time;
	private ImageView arrow;

	private Animation animationUp, animationDown;
	private Drawable arrow_up, arrow_down;
	private String date;
	boolean bYearBillDetailActivity;
	/**
	 * True while the Flinger runs; dispatchTouchEvent then ignores all touches.
	 */
	private boolean isAutoScroller;
	private Flinger flinger;
	/**
	 * True when child 1 is the AdapterView itself, false when child 1 is a FrameLayout holding the
	 * AdapterView as its first child.
	 */
	private boolean keyAdapterView = true;
	private Context context;

	public PullDownViewForListView(Context context) {
		super(context);
        this.context = context;
		// Flinger builds its Scroller from the context field, so that field must be set before
		// this line.
		flinger = new Flinger();
		init(context);
		addUpdateBar(context);
	}

	public PullDownViewForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
		flinger = new Flinger();
		init(context);
		addUpdateBar(context);
	}

	public void setIsYearBillDetailActivity(boolean b) {
		this.bYearBillDetailActivity = b;
	}

	/**
	 * 添加更新控件
	 * 
	 * @param context
	 */
	private void addUpdateBar(Context context) {
		arrow_up = context.getResources().getDrawable(R.drawable.arrow_up);
		arrow_down = context.getResources().getDrawable(R.drawable.arrow_down);
		animationUp = AnimationUtils.loadAnimation(context, R.anim.rotate_up);
		assert animationUp != null;
		animationUp.setAnimationListener(this);
		animationDown = AnimationUtils.loadAnimation(context,
				R.anim.rotate_down);
		assert animationDown != null;
		animationDown.setAnimationListener(this);
		View view = LayoutInflater.from(context).inflate(
				R.layout.vw_update_bar, null);
		assert view != null;
		view.setVisibility(View.INVISIBLE);
		// Added first, so the bar is always child 0 and content supplied later becomes child 1.
		addView(view);
		arrow = new ImageView(context);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
		arrow.setLayoutParams(params);
		arrow.setImageDrawable(arrow_down);
		FrameLayout content = (FrameLayout) view.findViewById(R.id.iv_content);
		content.addView(arrow);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		title = (TextView) view.findViewById(R.id.tv_title);
		time = (TextView) view.findViewById(R.id.tv_time);
	}

	private void init(Context context) {
		// Sets the distance that separates an OPEN pull from an OPEN_MAX pull, and the bar's full
		// height.
		MAX_LENGHT = (int) context.getResources().getDimensionPixelSize(
				R.dimen.updatebar_height);
		setDrawingCacheEnabled(false);
		setBackgroundDrawable(null);
		detector = new GestureDetector(context, this);
		detector.setIsLongpressEnabled(true);
	}

	/**
	 * 拖动的时候调用
	 * 
	 * @param move
	 * @return
	 */
	private boolean move(float move, boolean finger) {
		// Adds a signed step to pading: negative steps pull further down, positive ones push back
		// up. Finger steps come from onScroll, non-finger steps from the Flinger, and only
		// non-finger steps can start an update or finish a close.
		boolean ret = true;
		// 正在更新过程中，只能下拉，且只能下拉到最高位置
		if (state == STATE_UPDATE) {
			// During an update, further pull-down is ignored; only pushing back up is applied.
			if (move < 0)
				return true;
			if (finger) {
				state = STATE_UPDATE_SCROLL;
			}
		}

		// 正在甩动的过程中不允许手指拉动
		if (state == STATE_UPDATE_SCROLL && move < 0) {
			// Once dragging during an update, the bar can be pulled no lower than its own height.
			if (-pading >= MAX_LENGHT) {
				return true;
			}
		}
		// Example: bar height 100, pading -80, step -30 gives -110, so an OPEN drag becomes
		// OPEN_MAX below.
		pading += move;
		if (pading > 0) {
			pading = 0;
		}
		if (finger) {
			switch (state) {
			case STATE_CLOSE:
				if (pading < 0) {
					state = STATE_OPEN;
					// 显示更新控件
					{
						progressBar.setVisibility(View.INVISIBLE);
						arrow.setVisibility(View.VISIBLE);
					}

				}
				break;
			case STATE_OPEN:
				if (Math.abs(pading) < MAX_LENGHT) {
					if (pading == 0) {
						state = STATE_CLOSE;
					}
				} else {
					state = STATE_OPEN_MAX;

					// 显示更新控件
					{
						progressBar.setVisibility(View.INVISIBLE);
						arrow.setVisibility(View.VISIBLE);
						arrow.startAnimation(animationUp);
					}
				}
				break;
			case STATE_OPEN_RELEASE:
			case STATE_OPEN_MAX_RELEASE:
				if (!finger) {
					if (pading == 0) {
						state = STATE_CLOSE;
					}
				} else {
					if (Math.abs(pading) < MAX_LENGHT) {
						if (Math.abs(pading) < MAX_LENGHT) {
							state = STATE_OPEN;
							{
								progressBar.setVisibility(View.INVISIBLE);
								arrow.setVisibility(View.VISIBLE);
								arrow.startAnimation(animationDown);
							}
						} else {
							if (pading == 0) {
								state = STATE_CLOSE;
							}
						}
					} else {
						state = STATE_OPEN_MAX;
						// 显示更新控件
						{
							progressBar.setVisibility(View.INVISIBLE);
							arrow.setVisibility(View.VISIBLE);
							arrow.startAnimation(animationUp);
						}
					}
				}

				invalidate();
				break;
			case STATE_OPEN_MAX:
				if (Math.abs(pading) < MAX_LENGHT) {
					state = STATE_OPEN;
					{
						progressBar.setVisibility(View.INVISIBLE);
						arrow.setVisibility(View.VISIBLE);
						arrow.startAnimation(animationDown);
					}
				}
				break;
			case STATE_UPDATE:
				if (pading == 0) {
					state = STATE_CLOSE;
				}
				invalidate();
				break;
			}
		} else {
			// A Flinger tick in OPEN_MAX_RELEASE fires the update on its first frame, before the
			// scroll to bar height has finished.
			if (state == STATE_OPEN_MAX_RELEASE) {
				state = STATE_UPDATE;
				// 发出更新请求
				if (updateHandle != null) {
					updateHandle.onUpdate();
				}
			} else if (state == STATE_UPDATE) {
				if (pading == 0) {
					state = STATE_CLOSE;
				}
			} else if (state == STATE_OPEN_RELEASE) {
				if (pading == 0) {
					state = STATE_CLOSE;
				}
			} else if (state == STATE_UPDATE_SCROLL) {
				if (pading == 0) {
					state = STATE_CLOSE;
				}
			}
			invalidate();
		}
		return ret;
	}

	/**
	 * 手指松开的时候调用,通过手指松开的位置判断继续执行的内容
	 * 
	 * @return
	 */
	private boolean release() {
		// Returns true when the bar was open at all. States not listed here, such as the update
		// states, keep their offset when the finger lifts.
		boolean ret = false;
		if (pading < 0) {
			switch (state) {
			case STATE_OPEN:
			case STATE_OPEN_RELEASE:
				// At or beyond full height the state stays OPEN, so the bar still closes rather
				// than updating.
				if (Math.abs(pading) < MAX_LENGHT) {
					state = STATE_OPEN_RELEASE;
				}
				scrollToClose();
				break;
			case STATE_OPEN_MAX:
			case STATE_OPEN_MAX_RELEASE:
				state = STATE_OPEN_MAX_RELEASE;
				scrollToUpdate();
				break;
			}
			ret = true;
		}
		return ret;
	}

	private void scrollToClose() {
		// Example: pading -60 scrolls the Scroller from 0 to -60, and run() turns that into
		// positive steps summing to 60, ending at pading 0.
		flinger.startUsingDistance(-pading, 300);
		arrow.setImageDrawable(arrow_down);
	}

	private void scrollToUpdate() {
		// Example: bar height 100 and pading -150 gives distance 50, so the content settles with
		// the bar fully shown at pading -100.
		flinger.startUsingDistance(-pading - MAX_LENGHT, 300);
	}

	/**
	 * 完成实际的移动
	 */
	private void updateView() {
		// Moves both children by offsetTopAndBottom so their tops match the onLayout positions for
		// the current pading, and sets the bar's texts for the state.
		View updateBar = getChildAt(0);
		View content = getChildAt(1);
		assert updateBar != null;
		assert content != null;
		// The time label shows the first time the bar was drawn until endUpdate() records a newer
		// one.
		if (date == null) {
			SimpleDateFormat format = new SimpleDateFormat("HH:mm",
					Locale.CHINA);
			date = format.format(new Date());
		}
		switch (state) {
		case STATE_CLOSE:
			if (updateBar.getVisibility() != View.INVISIBLE) {
				updateBar.setVisibility(View.INVISIBLE);
			}
			// Offsetting by minus its own top puts the content back at 0.
			content.offsetTopAndBottom((-content.getTop()));
			break;
		case STATE_OPEN:
		case STATE_OPEN_RELEASE:
			int top = content.getTop();
			content.offsetTopAndBottom((-pading - top));
			if (updateBar.getVisibility() != View.VISIBLE) {
				updateBar.setVisibility(View.VISIBLE);
			}
			top = updateBar.getTop();
			// Keeps the bar directly above the content: with pading -40 and height 100 the bar's
			// top goes to -60.
			updateBar.offsetTopAndBottom((-MAX_LENGHT - pading - top));
			if (bYearBillDetailActivity) {
				title.setText("下拉可查看上一年信息");
			} else {
				title.setText("下拉即可刷新...");
			}
			time.setText("最后更新: 今天 " + date);
			break;
		case STATE_OPEN_MAX:
		case STATE_OPEN_MAX_RELEASE:
			top = content.getTop();
			content.offsetTopAndBottom((-pading - top));
			if (updateBar.getVisibility() != View.VISIBLE) {
				updateBar.setVisibility(View.VISIBLE);
			}
			top = updateBar.getTop();
			updateBar.offsetTopAndBottom((-MAX_LENGHT - pading - top));
			if (bYearBillDetailActivity) {
				title.setText("松开可查看上一年信息");
			} else {
				title.setText("松开即可刷新...");
			}
			time.setText("最后更新: 今天 " + date);
			break;

		case STATE_UPDATE:
		case STATE_UPDATE_SCROLL: // 拉动的时候会进入这一状态
			top = content.getTop();
			content.offsetTopAndBottom((-pading - top));
			top = updateBar.getTop();
			if (progressBar.getVisibility() != View.VISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
			}
			if (arrow.getVisibility() != View.INVISIBLE) {
				arrow.setVisibility(View.INVISIBLE);
			}
			title.setText("加载中...");
			time.setText("最后更新: 今天 " + date);

			updateBar.offsetTopAndBottom(-MAX_LENGHT - pading - top);
			if (updateBar.getVisibility() != View.VISIBLE) {
				updateBar.setVisibility(View.VISIBLE);
			}
			break;
		}
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// While the Flinger runs, events are not even given to the children.
		if (!isAutoScroller) {
			ret = detector.onTouchEvent(ev);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
				release();
				break;
			case MotionEvent.ACTION_CANCEL:
				release();
				break;
			}
			updateView();
			ret = super.dispatchTouchEvent(ev);
		}
		return ret;
	}

	/**
	 * 该方法由调用者调用，更新时间
	 */
	public void endUpdate() {
		// Records the finish time for the label. A bar already at pading 0 just closes; otherwise
		// the non-finger steps of the close scroll end in STATE_CLOSE.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
		date = format.format(new Date());
		if (pading == 0) {
			state = STATE_CLOSE;
		} else {
			scrollToClose();
		}
	}

	// Animation.AnimationListener
	@Override
	public void onAnimationEnd(Animation animation) {
		// After the rotation ends, swaps the image so the arrow keeps its final direction once the
		// animation stops.
		if (state == STATE_OPEN || state == STATE_OPEN_RELEASE) {
			arrow.setImageDrawable(arrow_down);
		} else {
			arrow.setImageDrawable(arrow_up);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	// OnGestureListener
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Same placement as updateView(): bar from -MAX_LENGHT - pading to -pading, content pushed
		// down by -pading.
		View updateBar = getChildAt(0);
		if (updateBar != null) {
			updateBar.layout(0, (-MAX_LENGHT) - pading, getMeasuredWidth(),
					(-pading));
		}
		View content = getChildAt(1);
		if (content != null) {
			content.layout(0, -pading, getMeasuredWidth(), getMeasuredHeight()
					- pading);
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean ret = false;
		// 索引为1的属性的AdapterView类的，首先排除AdapterView中不可以拉动的情况
		distanceY *= 0.5f;
		AdapterView<?> v = null;
		if (keyAdapterView) {
			v = (AdapterView<?>) getChildAt(1);
		} else {
			FrameLayout layout = ((FrameLayout) getChildAt(1));
			if (layout != null) {
				v = (AdapterView<?>) layout.getChildAt(0);
			}
		}
		assert v != null;
		boolean canScroller = false;
		// Pull-down is allowed only when the list shows its first item at the top edge.
		if (v.getFirstVisiblePosition() == 0) {
			canScroller = true;
		}
		if (canScroller && v.getChildAt(0) != null) {
			View topV = v.getChildAt(0);
			assert topV != null;
			canScroller = (topV.getTop() == 0);
			// 兼容
			if (!canScroller && v instanceof ListView) {
				canScroller = false;
			} else if (topV.getTop() < 0 && v instanceof GridView) {
				canScroller = false;
			} else {
				canScroller = true;
			}
		}
		// 只有顶头的时候才使其下拉显示updateBar
		if (v instanceof GridView && ((distanceY < 0 && canScroller) || pading < 0)) {
			ret = move(distanceY, true);
		}
		if (v instanceof ListView && ((distanceY < 0 && canScroller) || pading < 0)) {
			ret = move(distanceY, true);
		}
		return ret;
	}

	public void setIsAdapterView(boolean adapterView){
		this.keyAdapterView = adapterView;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * 最多拉动的时候调用
	 */
	public interface UpdateHandle {

		public void onUpdate();

	}

	public void setUpdateHandle(UpdateHandle updateHandle) {
		this.updateHandle = updateHandle;
	}
	/**
	 * Shows the bar in its loading state at full height without a drag; it does not call
	 * onUpdate().
	 */
	public void update(){
		pading = -MAX_LENGHT;
		state = STATE_UPDATE_SCROLL;
		// Posted with a short delay so the offsets are applied after the view can handle them.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateView();			
			}
		}, 10);
	}
	/**
	 * Drives automatic scrolls: a Scroller supplies positions over time, and each frame posts
	 * itself again until the scroll ends.
	 */
	private class Flinger implements Runnable {
		private Scroller scroller;
		private int lastFlingX;

		Flinger() {
			scroller = new Scroller(context);
		}

		private void startCommon() {
			// Drops any frame still queued from an earlier scroll so two animations never step
			// pading at once.
			removeCallbacks(this);
		}

		@Override
		public void run() {
			final Scroller scroller = this.scroller;
			boolean more = scroller.computeScrollOffset();
			int x = scroller.getCurrX();
			// Step since the last frame; the Scroller runs toward -deltaX, so these steps sum to
			// +deltaX.
			int delta = lastFlingX - x;

			move(delta, false);
			updateView();
			if (!more) {
				isAutoScroller = false;
				removeCallbacks(this);
			} else {
				lastFlingX = x;
				post(this);
			}
		}

		public void startUsingDistance(int deltaX, int duration) {
			// A zero distance becomes -1, giving a one-pixel scroll in the pull-down direction.
			if (deltaX == 0)
				deltaX = deltaX - 1;
			startCommon();
			lastFlingX = 0;
			scroller.startScroll(0, 0, -deltaX, 0, duration);
			isAutoScroller = true;
			post(this);
		}

	}

}
