package cn.com.nd.momo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import cn.com.nd.momo.R;

/**
 * A ListView whose first row is a refresh header, hidden until the list, scrolled to its top, is
 * pulled down. Pulled past the header's height and released, it reports onRefresh(true) and stays
 * open, spinning, until onRefreshComplete. List positions count the header: row 1 is adapter item 0.
 */
public class PullToRefreshListView extends ListView {
	private static final int IDLE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	public interface OnRefreshListener {
		void onRefresh(boolean needToast);
	}

	private OnRefreshListener mListener;
	private final LinearLayout mHeader;
	private final ProgressBar mProgress;
	private final TextView mTip;
	private final TextView mLastUpdated;
	private final int mHeaderHeight;
	private int mState = IDLE;
	/** Y where the pull started, -1 while no pull is going on. */
	private float mStartY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new LinearLayout(context);
		mHeader.setGravity(Gravity.CENTER);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setVisibility(View.GONE);
		mHeader.addView(mProgress);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		texts.setPadding(pad, pad, pad, pad);
		mTip = new TextView(context);
		mLastUpdated = new TextView(context);
		mLastUpdated.setVisibility(View.INVISIBLE); // keeps its line, so the header height stays the same
		texts.addView(mTip);
		texts.addView(mLastUpdated);
		mHeader.addView(texts);
		mTip.setText(R.string.dynamic_refresh);
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		addHeaderView(mHeader, null, false);
		setState(IDLE, 0);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/** Shows the header spinning and asks the listener to refresh, unless a refresh is running. */
	public void forceRefresh(boolean needToast) {
		if (mState != REFRESHING) {
			setSelection(0);
			refresh(needToast);
		}
	}

	public void onRefreshComplete(String lastUpdated) {
		mLastUpdated.setText(lastUpdated);
		mLastUpdated.setVisibility(View.VISIBLE);
		onRefreshComplete();
	}

	/** Closes the header. */
	public void onRefreshComplete() {
		setState(IDLE, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState == REFRESHING || getFirstVisiblePosition() != 0) {
				break;
			}
			if (mStartY < 0) {
				mStartY = event.getY();
			}
			int pulled = (int) (event.getY() - mStartY) / 2;
			if (pulled > 0) {
				setState(pulled >= mHeaderHeight ? RELEASE : PULL, pulled);
			} else if (mState != IDLE) {
				setState(IDLE, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			if (mState == RELEASE) {
				refresh(true);
			} else if (mState == PULL) {
				setState(IDLE, 0);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void refresh(boolean needToast) {
		setState(REFRESHING, 0);
		if (mListener != null) {
			mListener.onRefresh(needToast);
		}
	}

	/** pulled: how far the header shows while it is pulled. */
	private void setState(int state, int pulled) {
		mState = state;
		mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mTip.setText(state == REFRESHING ? R.string.msg_my_home_page_refresh
				: state == RELEASE ? R.string.view_pull_release : R.string.dynamic_refresh);
		int top = state == REFRESHING ? 0 : state == IDLE ? -mHeaderHeight : pulled - mHeaderHeight;
		mHeader.setPadding(0, top, 0, 0);
	}
}
