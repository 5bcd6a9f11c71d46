/*
 * Lets the user add a note to the status held in DynamicActivity.mDynamicItemInfo and repost it. A
 * counter shows how many of 140 characters remain, and the send button posts text and retweet_id
 * to the record URL on a worker thread. The result comes back through mHandler on the UI thread,
 * where a toast reports it and the button is enabled again; success also returns RESULT_OK and
 * closes the screen.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

/**
 * Reposts the held status (DynamicActivity.mDynamicItemInfo) with a note of at most 140
 * characters (action "action_retweet"); RESULT_OK once the server has it.
 */
public class DynamicCommentActivity extends Activity {
	private static final String TAG = "DynamicCommentActivity";
	private final Handler mHandler = new Handler();
	private EditText mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dynamic_comment_main);
		findViewById(R.id.layout_bottom_bar).setVisibility(View.GONE);
		((TextView) findViewById(R.id.txt_title)).setText(R.string.im_btn_forward);
		final TextView length = (TextView) findViewById(R.id.btn_keyboard);
		mText = (EditText) findViewById(R.id.dynamic_comment_text);
		mText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the remaining count; for example, 150 typed characters show -10. The
				// length rule itself is enforced in repost.
				length.setText(String.valueOf(140 - s.length()));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		findViewById(R.id.btn_comment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				repost(DynamicActivity.mDynamicItemInfo.id, mText.getText().toString().trim());
			}
		});
	}

	private void repost(final String feedId, final String text) {
		// An over-long note is dropped with no message, so the counter is the only hint. The check
		// runs on the trimmed text, so trailing spaces don't count.
		if (text.length() > 140) {
			return;
		}
		enableSend(false);
		new Thread() {
			public void run() {
				// Stays -1 when building the JSON fails, and that counts as a failed post.
				int ret = -1;
				try {
					ret = new HttpToolkit(GlobalUserInfo.RECORD_URL).DoPost(new JSONObject().put("text", text)
							.put("retweet_id", feedId));
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
				final boolean ok = ret == HttpToolkit.SERVER_SUCCESS;
				// The toast, the button and finish must run on the UI thread, hence the post to
				// mHandler, which was created there.
				mHandler.post(new Runnable() {
					public void run() {
						Utils.displayToast(getString(ok ? R.string.dynamic_send_ok : R.string.dynamic_post_fail));
						enableSend(true);
						if (ok) {
							setResult(RESULT_OK);
							finish();
						}
					}
				});
			}
		}.start();
	}

	private void enableSend(boolean enabled) {
		findViewById(R.id.btn_comment).setEnabled(enabled);
	}
}
