package cn.com.nd.momo.view;

import android.app.ProgressDialog;
import android.content.Context;
import cn.com.nd.momo.R;

/** A spinner with "loading" that the user cannot cancel; the caller dismisses it when its work is done. */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
		setMessage(context.getString(R.string.dynamic_loading));
		setIndeterminate(true);
		setCancelable(false);
	}
}
