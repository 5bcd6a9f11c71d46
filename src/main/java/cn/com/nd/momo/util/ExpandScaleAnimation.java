/*
 * A ScaleAnimation that also grows the view group's layout height from 0 to the given height in
 * step with the animation. On every frame it makes any gone children visible.
 */
package cn.com.nd.momo.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class ExpandScaleAnimation extends ScaleAnimation {

	private ViewGroup mViewGroup = null;
	private float mViewHeight = 0; 
	
	public ExpandScaleAnimation(ViewGroup viewGroup, int iHeight, float fromS,
			float toS, float fromY, float toY) {
		super(fromS, toS, fromY, toY);
		this.mViewGroup = viewGroup;
		this.mViewHeight = iHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		double y = 0;
		ViewGroup.LayoutParams lp = mViewGroup.getLayoutParams();
		// Height is the target times the interpolated fraction, truncated to int: 200 at 0.25
		// gives 50. Setting the params again each frame applies the new height.
		y = mViewHeight * (0.0 + interpolatedTime);
		lp.height = (int) y;
		Log.i("animation", "height: " + lp.height);
		mViewGroup.setLayoutParams(lp);
		for (int n = 0; n < mViewGroup.getChildCount(); ++n)
			if (mViewGroup.getChildAt(n).getVisibility() == View.GONE)
				mViewGroup.getChildAt(n).setVisibility(View.VISIBLE);
	}
}
