package cn.com.nd.momo.activity;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

/** Composes a status post and sends it to the server. */
public class DynamicSendActivity extends Activity {
    private static final String TAG = "DynamicSendActivity";
    private final Handler mHandler = new Handler();
    private EditText mText;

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
    }

    private void post(final String text) {
        if (text.length() == 0) {
            return;
        }
        new Thread() {
            public void run() {
                HttpToolkit http = new HttpToolkit(GlobalUserInfo.RECORD_URL);
                int ret = HttpToolkit.SERVER_SUCCESS - 1;
                try {
                    JSONObject body = new JSONObject();
                    body.put("text", text);
                    ret = http.DoPost(body);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                final boolean ok = ret == HttpToolkit.SERVER_SUCCESS;
                mHandler.post(new Runnable() {
                    public void run() {
                        Utils.displayToast(getString(ok ? R.string.dynamic_send_ok : R.string.dynamic_post_fail));
                        if (ok) {
                            finish();
                        }
                    }
                });
            }
        }.start();
    }
}
