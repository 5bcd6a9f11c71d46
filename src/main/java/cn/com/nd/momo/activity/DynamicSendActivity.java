package cn.com.nd.momo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.DraftMgr;
import cn.com.nd.momo.dynamic.DynamicPoster;
import cn.com.nd.momo.util.Utils;

/** Composes a status post and sends it to the server; one that fails stays a draft (DraftMgr) and opens here again. */
public class DynamicSendActivity extends Activity {
    private final Handler mHandler = new Handler();
    private EditText mText;
    /** True while a post is being sent, so a second tap does not send it again. */
    private boolean mPosting;
    /** The draft this status is kept as until it is sent. */
    private long mDraftId = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mText = new EditText(this);
        mText.setHint(R.string.dynamic_send_hint);
        Button send = new Button(this);
        send.setText(R.string.dynamic_send);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                post(mText.getText().toString().trim());
            }
        });
        root.addView(mText);
        root.addView(send);
        setContentView(root);
        // a status that could not be sent is opened again to be sent from here
        for (DynamicPoster.DynamicPostInfo draft : DraftMgr.instance().getDraft()) {
            if (draft.isStatus()) {
                mDraftId = draft.getDraftID();
                mText.setText(draft.getText());
            }
        }
    }

    private void post(final String text) {
        if (text.length() == 0 || mPosting) {
            return;
        }
        mPosting = true;
        new Thread() {
            public void run() {
                final boolean ok = new DynamicPoster(DynamicSendActivity.this, mDraftId).sendStatus(text);
                mHandler.post(new Runnable() {
                    public void run() {
                        Utils.displayToast(getString(ok ? R.string.dynamic_send_ok : R.string.dynamic_post_fail));
                        mPosting = ok;
                        if (ok) {
                            finish();
                        }
                    }
                });
            }
        }.start();
    }
}
