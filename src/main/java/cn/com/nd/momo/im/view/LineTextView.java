/*
 * A text view whose outer margins are set from code to place it at the left or right of a row,
 * with margins given in dp and converted to pixels.
 */
package cn.com.nd.momo.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.nd.momo.util.Utils;

public class LineTextView extends TextView {
	public LineTextView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		init(context);
	}

	public LineTextView(Context context, AttributeSet attrs) {

		super(context, attrs);
		init(context);
	}

	public LineTextView(Context context) {

		super(context);
		init(context);

	}

	private void init(Context context) {
	}

	public void changeMarginLeft(boolean isTop, boolean single) {
		// The view must already sit in a LinearLayout, or this cast fails.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)this.getLayoutParams();
		// For example, isTop false and single true give left 20dp, top and bottom 10dp, right 0.
		int margin = Utils.dipToPx(getContext(), isTop ? 0 : 10);
		p.setMargins(Utils.dipToPx(getContext(), 20), margin, Utils.dipToPx(getContext(), single ? 0 : 10), margin);
		
		this.setLayoutParams(p);
	}

	public void changeMarginRight(boolean isTop, boolean single) {
		
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)this.getLayoutParams();
		int margin = Utils.dipToPx(getContext(), isTop ? 0 : 10);
		// Mirrors changeMarginLeft: the fixed 20dp goes on the right, the single-dependent margin
		// on the left.
		p.setMargins(Utils.dipToPx(getContext(), single ? 0 : 10), margin, Utils.dipToPx(getContext(), 20), margin);
		this.setLayoutParams(p);
	}
}
