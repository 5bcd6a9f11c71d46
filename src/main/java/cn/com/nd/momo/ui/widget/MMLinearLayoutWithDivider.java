/*
 * A LinearLayout that draws a dashed divider between each pair of adjacent children and gives the
 * children small vertical margins so the lines have room. addView sets the margins as children
 * arrive. dispatchDraw places each line halfway between one child's bottom and the next child's
 * top, and the children are then drawn over it.
 */
package cn.com.nd.momo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.nd.momo.R;

public class MMLinearLayoutWithDivider extends LinearLayout {
	
	private static final String TAG = "LinearLayoutWithDivider";
	
	private Paint mDividLinePaint;
	
	/**constructor of LinearLayout
	 * @param context : the context the view runs in
	 * @param attrs : used to initialize LinearLayout in xml
	 */
	public MMLinearLayoutWithDivider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mDividLinePaint = new Paint();
		mDividLinePaint.setColor(getResources().getColor(R.color.divider_color));
		mDividLinePaint.setStyle(Paint.Style.STROKE);
		// Dashes of 20 units followed by gaps of 8, starting at phase 0.
		PathEffect effect = new DashPathEffect(new float[] {20, 8}, 0);
		mDividLinePaint.setPathEffect(effect);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		int childCount = getChildCount();
		if(childCount != 0){
			for (int i = 0; i < (childCount-1); i++) {
				View leftView = getChildAt(i);
				View rightView = getChildAt(i + 1);
				int y1 = leftView.getBottom();
				int y2 = rightView.getTop();
				// A child ending at 100 and the next one starting at 110 put the line at 105. Only
				// y is used, so the children are assumed to be stacked vertically.
				int y = (y1 + y2) / 2;
				int left = getPaddingLeft();
				int right = getWidth() - getPaddingRight(); 
				canvas.drawLine(left , y , right , y , mDividLinePaint);
			}
		}
		super.dispatchDraw(canvas);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		
		int childCount = getChildCount();
		LayoutParams layoutParams = new LayoutParams(params);
		// Margins of 5 px top and bottom appear only once there are two children, and adding the
		// second child also updates the first. No margins are set here for the third and later
		// children.
		if (childCount == 0) {
			layoutParams.setMargins(0, 0, 0, 0);
		}
		else if (childCount == 1) {
			View view = getChildAt(0);
			LayoutParams itemLP = (LayoutParams) view.getLayoutParams();
			itemLP.setMargins(0, 5, 0, 5);
			view.setLayoutParams(itemLP);
			layoutParams.setMargins(0, 5, 0, 5);
		}
		super.addView(child, index, layoutParams);		
	}
	
	public void setDividLinePaint(Paint paint) {
		if (paint != null) {
			mDividLinePaint = paint;
		}
	}
}
