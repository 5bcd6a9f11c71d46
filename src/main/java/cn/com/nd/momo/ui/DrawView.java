/*
 * Shows the refresh icon and, between setStart(true) and setStart(false), spins it around its
 * center; isStarted reports the last flag passed.
 */
package cn.com.nd.momo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import cn.com.nd.momo.R;

/** The "refresh" button: its arrow spins while a refresh runs. */
public class DrawView extends ImageView {
	private boolean mStarted;

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.ic_title_refresh);
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	public void setStart(boolean start) {
		mStarted = start;
		if (start) {
			// The pivot sits at half the view's own width and height, and with a linear
			// interpolator and infinite repeats this gives one steady turn per second.
			RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			spin.setDuration(1000);
			spin.setRepeatCount(Animation.INFINITE);
			spin.setInterpolator(new LinearInterpolator());
			startAnimation(spin);
		} else {
			clearAnimation();
		}
	}

	public boolean isStarted() {
		return mStarted;
	}
}
