/*
 * Lays the children out in one horizontal row, each measured to exactly this view's size, and
 * shows one of them by scrolling this view itself. onInterceptTouchEvent takes over a gesture once
 * the finger has moved more than the touch slop sideways; onTouchEvent then scrolls with the
 * finger and, on release, picks a page and calls snapToScreen. snapToScreen starts the Scroller,
 * updates mCurScreen and tells the listener, and computeScroll then moves the view one frame at a
 * time.
 */
package cn.com.nd.momo.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as large as this view, one shown at a time. A horizontal drag moves
 * them; on release the nearest page (or the next one in a quick swipe's direction) snaps in.
 */
public class DragableSpace extends ViewGroup {
	/**
	 * In pixels per second, because the velocity is computed over 1000 ms; a faster release turns
	 * the page even if it was dragged less than halfway.
	 */
	private static final int SNAP_VELOCITY = 600;

	public interface OnScreenChangedListener {
		void onScreenChanged(int curScreen, int preScreen);
	}

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private OnScreenChangedListener mListener;
	private int mCurScreen;
	private float mLastX;
	private boolean mDragging;

	public DragableSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangedListener(OnScreenChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Realigns only when no snap is running, so that after a size change such as a rotation
		// the current page is shown at its new offset.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			// A touch that lands while a snap is still animating is taken over at once, so the
			// user can catch the moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - mLastX) > mTouchSlop) {
				mDragging = true;
				mLastX = event.getX();
			}
			break;
		default:
			mDragging = false;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Keeps the scroll between the first and last page. For example, with 3 pages 480 px
			// wide the range is 0 to 960, and moving the finger 30 px left adds 30 to the scroll.
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			int to = Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - x)));
			scrollTo(to, 0);
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// Rounds to the nearest page: a scroll of 700 with width 480 gives (700 + 240) / 480 =
			// 1; the max(1, …) avoids dividing by zero before layout.
			int target = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
			// A positive velocity means the finger moved right, which reveals the previous page.
			if (velocity > SNAP_VELOCITY && mCurScreen > 0) {
				target = mCurScreen - 1;
			} else if (velocity < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				target = mCurScreen + 1;
			}
			snapToScreen(target);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(getChildCount() - 1, screen));
		int dx = screen * getWidth() - getScrollX();
		// The duration is twice the distance in ms, capped at 600: 100 px takes 200 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, Math.abs(dx) * 2));
		invalidate();
		if (screen != mCurScreen) {
			int pre = mCurScreen;
			mCurScreen = screen;
			if (mListener != null) {
				mListener.onScreenChanged(mCurScreen, pre);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
