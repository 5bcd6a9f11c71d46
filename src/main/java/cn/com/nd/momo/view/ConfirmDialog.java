/*
 * Builds an OK/Cancel alert from string resources and shows it on construction; OK calls
 * onConfirmYes, while Cancel and any cancel call onConfirmNo.
 */
package cn.com.nd.momo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import cn.com.nd.momo.R;

/** A yes/no question that shows itself; back or a touch outside counts as no. */
public class ConfirmDialog extends AlertDialog {

	public interface ConfirmListener {
		void onConfirmYes();

		void onConfirmNo();
	}

	public ConfirmDialog(Context context, String msg, final ConfirmListener listener) {
		super(context);
		setMessage(msg);
		setButton(BUTTON_POSITIVE, context.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirmYes();
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirmNo();
			}
		});
		// Cancelling dismisses the dialog without a button click, so without this listener back
		// would get no answer. The Cancel button dismisses rather than cancels, so onConfirmNo is
		// not called twice.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onConfirmNo();
			}
		});
		show();
	}
}
