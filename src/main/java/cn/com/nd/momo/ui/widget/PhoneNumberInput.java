/*
 * A TextView that keeps its own buffer of dialed 12-key characters and deletes the last one on
 * backspace. Each change runs through the watcher, which drops the paint's text size to three
 * quarters when the text overflows the padded width. The watcher restores the normal size once the
 * text fits at that size again.
 */
package cn.com.nd.momo.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * A TextView that shows the 12-key presses it records in its own buffer. When the text no longer fits the
 * padded width, it shrinks the text size.
 */
public final class PhoneNumberInput extends TextView {
	
	private static final String TAG = "InputView";
	
	private StringBuffer mText;
	private Paint mPaint;
	private int mTextSizeNormal;
	private int mTextSizeSmall;
	private boolean mSizeChanged;
	
	public PhoneNumberInput(Context context) {
		super(context);
		init();
	}

	public PhoneNumberInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PhoneNumberInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// show ellipsis if not enough space
		setEllipsize(TextUtils.TruncateAt.START);
		
		mText = new StringBuffer();
		mPaint = getPaint();
		mTextSizeNormal = (int) mPaint.getTextSize();
		// Three quarters of the normal size, e.g. 32 becomes 32 - 8 = 24.
		mTextSizeSmall = mTextSizeNormal - (mTextSizeNormal >> 2);
		mSizeChanged = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		char label = event.getDisplayLabel();
		
		// Any other key, or a delete on an empty buffer, returns false and is not passed to the
		// superclass.
		if (PhoneNumberUtils.is12Key(label)) {
			mText.append(label);
			setText(mText);
			mWatcher.onTextChanged(label);
			super.onKeyDown(keyCode, event);
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			// backspace to delete text
			int deleteIndex = mText.length() - 1;
			if (deleteIndex >= 0) {
				mText.deleteCharAt(deleteIndex);
				setText(mText);
				mWatcher.onTextChanged(label);
				super.onKeyDown(keyCode, event);
				ret =  true;
			}
		}
		
		return ret;
	}
	
	public void clearText() {
		// The watcher is not run here, so a shrunk size stays until the next key.
		mText.delete(0, mText.length());
		setText("");
	}
	
	private TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(char label) {
			
			int validWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			float textWidth = mPaint.measureText(mText.toString());
			
			if (validWidth < textWidth) {
				if (mSizeChanged == false) {
					mSizeChanged = true;
					// change text size to smaller size
					mPaint.setTextSize(mTextSizeSmall);
				}
			} else {
				// text status may change
				if (mSizeChanged == true) {
					// Tries the normal size again and keeps it only if the text then fits strictly
					// inside the width. Otherwise the small size is put back.
					mPaint.setTextSize(mTextSizeNormal);
					textWidth = mPaint.measureText(mText.toString());
					if (textWidth >= validWidth) {
						mPaint.setTextSize(mTextSizeSmall);
					} else {
						mSizeChanged = false;
					}
				}
			}
		}
	};
	
	private interface TextWatcher {
		void onTextChanged(char label);
	}
}
