/*
 * A Dialog that dismisses itself when a touch lands outside it or is lifted, and still hands the
 * event to Dialog's own handling. The constructors only forward to Dialog's.
 */
package cn.com.nd.momo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

public class TouchCloseDialog extends Dialog {

	public TouchCloseDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public TouchCloseDialog(Context context, int theme) {
		super(context, theme);
	}

	public TouchCloseDialog(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dialog calls this only for touches that no view inside it consumed, so a lift on an
		// empty area also closes it.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE
				|| event.getAction() == MotionEvent.ACTION_UP) {
			this.dismiss();
		}
		return super.onTouchEvent(event);
	}
}
