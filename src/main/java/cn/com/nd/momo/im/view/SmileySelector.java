/*
 * Builds a new dialog on each click: a 4-column grid from SmileyAdapter, plus the shared footer
 * view moved into it. Tapping a smiley closes the dialog and sends its text, e.g. "[微笑]", to the
 * host activity's onActivityResult through a one-shot PendingIntent. The host activity is found by
 * unwrapping the view's context.
 */
package cn.com.nd.momo.im.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.Log;

/**
 * The smiley button. A click opens a dialog with the smileys (and the footer view, if one is set,
 * below them; the footer's tag then holds that dialog). The chosen smiley's text comes back to the
 * hosting activity as an activity result: request code 916, RESULT_OK, extra "smiley".
 */
public class SmileySelector extends ImageButton implements View.OnClickListener {
	private static final String TAG = "SmileySelector";
	private static final int REQUEST_SMILEY = 916;

	private View mFooterView;

	public SmileySelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.smiley_smile);
		setOnClickListener(this);
	}

	public void setFooterView(View footer) {
		mFooterView = footer;
	}

	public void onClick(View v) {
		final Activity activity = hostActivity();
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		final SmileyAdapter adapter = new SmileyAdapter(getContext());
		GridView grid = new GridView(getContext());
		grid.setNumColumns(4);
		grid.setAdapter(adapter);
		content.addView(grid);
		if (mFooterView != null) {
			// Every dialog reuses the same footer, and a view can have only one parent, so it is
			// taken out of the previous dialog's layout first; addView would throw otherwise.
			if (mFooterView.getParent() != null) {
				((ViewGroup) mFooterView.getParent()).removeView(mFooterView);
			}
			content.addView(mFooterView);
		}
		final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(R.string.view_smiley_title)
				.setView(content).create();
		if (mFooterView != null) {
			// Gives code holding the footer the dialog it now sits in; overwritten on each click.
			mFooterView.setTag(dialog);
		}
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// When no Activity is found in the context chain, the choice is dropped.
				if (activity == null) {
					return;
				}
				Intent data = new Intent().putExtra("smiley", (String) adapter.getItem(position));
				try {
					// Delivered like a real result to onActivityResult; FLAG_ONE_SHOT lets the
					// PendingIntent fire once.
					activity.createPendingResult(REQUEST_SMILEY, data,
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE).send(Activity.RESULT_OK);
				} catch (PendingIntent.CanceledException e) {
					Log.e(TAG, "smiley result: " + e);
				}
			}
		});
		dialog.show();
	}

	private Activity hostActivity() {
		Context context = getContext();
		// Unwraps ContextWrapper layers, such as a ContextThemeWrapper, until an Activity shows
		// up; a base that is not a wrapper ends the search with null.
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}
}
