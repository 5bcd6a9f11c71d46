/*
 * Edits the user's signature on the comment screen layout, with its bottom bar hidden and its text
 * box and send button reused. A counter shows how many of 140 characters remain. Send runs
 * GlobalUserInfo.setMySignature on a worker thread and posts its status to m_Handler. On success
 * the handler shows a toast and closes the screen; on failure it shows a toast and keeps the
 * editor open.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

public class MyHomePageSign extends Activity {
	
	private static final int MSG_UPLOAD_SIGNATURE = 3;
	private EditText mNewSign = null;
	private TextView mSignLength = null;
	private View mBtnSend = null;
	private ProgressDialog m_progressDlg = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Make the title disappear

        setContentView(R.layout.dynamic_comment_main);
        findViewById(R.id.layout_bottom_bar).setVisibility(View.GONE);
        TextView txtTitle = (TextView)findViewById(R.id.txt_title);
        txtTitle.setBackgroundResource(R.drawable.ic_null);

        txtTitle.setText(getString(R.string.title_my_home_page_edit_signature));
        // The btn_keyboard view is reused as the remaining-character counter.
        mSignLength = (TextView) findViewById(R.id.btn_keyboard);
        mNewSign = (EditText) findViewById(R.id.dynamic_comment_text);
        mNewSign.setHint(R.string.title_my_home_page_edit_signature_hint);
        
        mNewSign.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Typing 12 characters shows 128. The value goes negative past 140, and nothing
            	// here limits the text.
            	mSignLength.setText(String.valueOf(140 - s.length()));
            }
            
            @Override  
            public void beforeTextChanged(CharSequence s,int start, int count, int after) {  
                
            }
            @Override
            public void afterTextChanged(Editable s) {
            	
            }
        });
        mNewSign.requestFocus();
        // Text is set after the watcher is attached, so the counter starts from the current
        // signature. selectAll lets the first keystroke replace it.
        mNewSign.setText(GlobalUserInfo.getMySignatureFromMemory());
        mNewSign.selectAll();
        
        mBtnSend = findViewById(R.id.btn_comment);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	m_progressDlg = ProgressDialog.show(MyHomePageSign.this, getResources().getText(R.string.title_my_home_page_signature), getResources().getText(R.string.title_my_home_page_refresh_signature));
        		new Thread() {
        			public void run() {
        				// Blocks on the network, so it runs off the UI thread; its return status
        				// is forwarded to the handler.
        				int nRet = GlobalUserInfo.setMySignature(mNewSign.getText().toString());
        				Message msg =  new Message();
        				msg.what =  MSG_UPLOAD_SIGNATURE;
        				Bundle b = new Bundle();
        				b.putInt("http_ret", nRet);
        				msg.setData(b);
        				m_Handler.sendMessage(msg);
				        if (m_progressDlg.isShowing()) {
					        m_progressDlg.dismiss();
        				}
        			}
        		}.start();
                
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (m_progressDlg != null && m_progressDlg.isShowing()) {
            m_progressDlg.dismiss();
        }
        super.onDestroy();
    }
	/**
	 * Created on the main thread with the activity, so the toast and finish() run on the UI
	 * thread.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int nRet = msg.getData().getInt("http_ret");
			switch (msg.what) {
			case MSG_UPLOAD_SIGNATURE:
				if(nRet == HttpToolkit.SERVER_SUCCESS){
                    Utils.displayToast(MyHomePageSign.this, getString(R.string.msg_my_home_page_refresh_signature_success), Toast.LENGTH_SHORT);
                    // Closing returns to the home page, whose onResume re-reads the signature from
                    // memory.
                    finish();
				}else {
					Utils.displayToast(MyHomePageSign.this, getString(R.string.msg_my_home_page_refresh_signature_failed), Toast.LENGTH_SHORT);
				}
			    break;
			default:
				break;
			}
		}
	};
}
