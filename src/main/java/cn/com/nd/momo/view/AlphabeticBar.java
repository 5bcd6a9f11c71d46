/*
 * Draws # and A to Z in equal vertical cells and maps touches onto them. mChosen is shared by
 * drawing and touch handling, so a letter is reported only when the finger moves onto it, and the
 * highlight clears when the finger lifts or the touch is cancelled.
 */
package cn.com.nd.momo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import cn.com.nd.momo.R;

/**
 * A vertical index bar with "#" and A to Z. A finger on it reports each letter it reaches; lifting
 * the finger reports the end of the touch.
 */
public class AlphabeticBar extends View {
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);

		void onChangeIsTouch(boolean isTouch);
	}

	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Index of the letter under the finger, -1 when not touched. */
	private int mChosen = -1;

	public AlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setFakeBoldText(true);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChosen >= 0) {
			canvas.drawColor(getResources().getColor(R.color.list_indexer_moving));
		}
		// Each of the 27 letters gets an equal slice of the height, and the text is at most 80% of
		// a slice and 60% of the width.
		float cell = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.6f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(getResources().getColor(i == mChosen ? R.color.view_alphabet_chosen : R.color.view_alphabet_text));
			// The baseline sits half a text size below the middle of the cell, raised by half the
			// descent, so the glyph looks centered.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + (cell + mPaint.getTextSize()) / 2 - mPaint.descent() / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChosen = -1;
			invalidate();
			if (mListener != null) {
				mListener.onChangeIsTouch(false);
			}
			return true;
		}
		// For example, on a 540 px bar y = 100 gives 100/540*27 = 5, the letter E; the clamp keeps
		// a finger dragged above or below the bar on # or Z.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		if (index != mChosen) {
			mChosen = index;
			invalidate();
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
		return true;
	}
}
