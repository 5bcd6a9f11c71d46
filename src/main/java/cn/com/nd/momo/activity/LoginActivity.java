/*
 * Validates the mobile number and password fields, posts them as JSON to the login URL on a worker
 * thread, and hands the status code and response body back to m_Handler as one message. The
 * handler dismisses the progress dialog. When the server reports success and AutoLoginManager
 * stores the response, it opens MainActivity and closes; otherwise it toasts the server's error
 * text or a generic message. Extras from registration fill the fields and start the same flow.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.manager.AutoLoginManager;
import cn.com.nd.momo.util.HttpToolkit;

/**
 * Login with mobile number and password. Started plain, or after registration with the extras
 * "start_login"="true", "phone_number" and "password", which log in at once.
 */
public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";
	private static final int MSG_LOGIN_RET = 1;

	private EditText m_txtPhoneNum;
	private EditText m_txtPwd;
	private ProgressDialog m_progressDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		m_txtPhoneNum = (EditText) findViewById(R.id.txt_mobile);
		m_txtPwd = (EditText) findViewById(R.id.txt_pwd);
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		// start_login must be the exact string "true"; any other value just opens the form.
		Bundle b = getIntent().getExtras();
		if (b != null && "true".equals(b.getString("start_login"))) {
			m_txtPhoneNum.setText(b.getString("phone_number"));
			m_txtPwd.setText(b.getString("password"));
			login();
		}
	}

	@Override
	protected void onDestroy() {
		if (m_progressDlg != null && m_progressDlg.isShowing()) {
			m_progressDlg.dismiss();
		}
		super.onDestroy();
	}

	private void login() {
		final String strPhone = m_txtPhoneNum.getText().toString().trim();
		final String strPwd = m_txtPwd.getText().toString();
		// The phone number is trimmed but the password is sent as typed, so spaces count in it.
		if (strPhone.length() == 0) {
			m_txtPhoneNum.setError(getString(R.string.msg_login_phone_num_empty));
			return;
		}
		if (strPwd.length() == 0) {
			m_txtPwd.setError(getString(R.string.msg_login_password_empty));
			return;
		}
		// Kept in a field so that both the handler and onDestroy can dismiss it.
		m_progressDlg = ProgressDialog.show(this, getText(R.string.msg_login_progress_title),
				getText(R.string.msg_login_progress_info));
		new Thread() {
			public void run() {
				// Stays -1 if the JSON cannot be built; strRet then stays null, errorText returns
				// null, and the generic error is shown.
				int nRet = -1;
				String strRet = null;
				try {
					JSONObject param = new JSONObject();
					param.put("mobile", strPhone);
					param.put("password", strPwd);
					HttpToolkit http = new HttpToolkit(GlobalUserInfo.LOGIN_URL);
					nRet = http.DoPost(param);
					strRet = http.GetResponse();
				} catch (JSONException e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
				}
				m_Handler.sendMessage(m_Handler.obtainMessage(MSG_LOGIN_RET, nRet, 0, strRet));
			}
		}.start();
	}

	/** The text of a {"error":"<code>:<text>"} answer, or null. */
	private static String errorText(String strRet) {
		try {
			String strErr = new JSONObject(strRet).optString("error");
			// For example, "403:wrong password" gives "wrong password". With no colon, indexOf is
			// -1 and substring(0) keeps the whole string.
			int i = strErr.indexOf(':');
			strErr = strErr.substring(i + 1);
			// An empty or absent error field yields null, so the caller falls back to its own
			// message.
			return strErr.length() == 0 ? null : strErr;
		} catch (Exception e) {
			return null;
		}
	}

	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != MSG_LOGIN_RET) {
				return;
			}
			if (m_progressDlg != null) {
				m_progressDlg.dismiss();
			}
			String strRet = (String) msg.obj;
			// Both conditions must hold: a success code whose body saveLogin rejects is treated as
			// a failed login.
			if (msg.arg1 == HttpToolkit.SERVER_SUCCESS
					&& AutoLoginManager.saveLogin(LoginActivity.this, strRet)) {
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
				return;
			}
			Log.d(TAG, "login return: " + msg.arg1 + " " + strRet);
			String strErr = errorText(strRet);
			Toast.makeText(LoginActivity.this,
					strErr != null ? strErr : getString(R.string.msg_login_unknow_error),
					Toast.LENGTH_SHORT).show();
		}
	};
}
