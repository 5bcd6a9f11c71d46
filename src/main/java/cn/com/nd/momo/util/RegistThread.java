package cn.com.nd.momo.util;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.util.Log;

/**
 * Registration against the server. Step 1 asks for a verification code for the number
 * (REGIST_URL, handler what 1); step 2 creates the account with the code (ACTIVE_URL, what 2, the
 * body of a 200 reply is the new uid). Each result carries "http_ret" (the status) and
 * "http_response" (the body, or the server's error text); what 7 makes the dialog not cancelable
 * while a request runs, what 6 cancelable again, what 4 tells that the account is being activated.
 */
public class RegistThread extends Thread {
	private static final String TAG = "RegistThread";

	private final ProgressDialog mDialog;
	private final Handler mHandler;
	private String mPhone, mName, mPassword, mVerifyCode;
	private int mSex;
	private int mStartStep = 1;

	public RegistThread(Context context, ProgressDialog dialog, Handler handler) {
		mDialog = dialog;
		mHandler = handler;
	}

	public void setRegistInfo(String phone, String name, int sex, String password) {
		mPhone = phone;
		mName = name;
		mSex = sex;
		mPassword = password;
	}

	/** The step to begin with, and the verification code step 2 sends. */
	public void setStartStep(int step, String verifyCode) {
		mStartStep = step;
		mVerifyCode = verifyCode;
	}

	@Override
	public void run() {
		mHandler.sendEmptyMessage(7);
		try {
			if (mStartStep <= 1) {
				HttpToolkit http = new HttpToolkit(GlobalUserInfo.REGIST_URL);
				int ret = http.DoPost(new JSONObject().put("mobile", mPhone));
				send(1, ret, http);
				if (ret != HttpToolkit.SERVER_SUCCESS || mVerifyCode == null || mVerifyCode.length() == 0) {
					return;
				}
			}
			mHandler.sendEmptyMessage(4);
			HttpToolkit http = new HttpToolkit(GlobalUserInfo.ACTIVE_URL);
			JSONObject body = new JSONObject().put("mobile", mPhone).put("name", mName).put("sex", mSex)
					.put("password", mPassword).put("verify_code", mVerifyCode);
			send(2, http.DoPost(body), http);
		} catch (JSONException e) {
			Log.e(TAG, "run: " + e);
		} finally {
			mHandler.sendEmptyMessage(6);
			if (mDialog != null) {
				mHandler.post(new Runnable() {
					public void run() {
						mDialog.dismiss();
					}
				});
			}
		}
	}

	private void send(int what, int ret, HttpToolkit http) {
		String response = http.GetResponse();
		if (ret != HttpToolkit.SERVER_SUCCESS) {
			try {
				String error = new JSONObject(response).optString("error");
				response = error.substring(error.indexOf(':') + 1);
			} catch (JSONException e) {
				// not the server's error shape: the body as it is
			}
		}
		Log.d(TAG, "step " + what + ": " + ret);
		Message msg = mHandler.obtainMessage(what);
		Bundle b = new Bundle();
		b.putInt("http_ret", ret);
		b.putString("http_response", response);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
}
