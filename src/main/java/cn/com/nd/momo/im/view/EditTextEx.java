/*
 * Reports a back key release, seen before the soft keyboard handles it, to the listener.
 */
package cn.com.nd.momo.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** An EditText that tells when back closes the soft keyboard it has open. */
public class EditTextEx extends EditText {

	public interface OnEditTextListener {
		void onIMEClose();
	}

	private OnEditTextListener mOnEditTextListener;

	public EditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmOnEditTextListener(OnEditTextListener listener) {
		mOnEditTextListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP counts, so one press reports once; the key still goes on to super and the
		// keyboard, so the listener cannot consume it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnEditTextListener != null) {
			mOnEditTextListener.onIMEClose();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
