/*
 * Takes the final registration details (verification code, name, sex and password) for the phone
 * number saved under "active_number" and runs the registration on a RegistThread. The fields are
 * checked locally first, and then the thread reports each stage to m_Handler by message code:
 * registration result, activation result, progress text, a verification timeout and whether the
 * dialog may be cancelled. On successful activation the user id and name are saved and the login
 * screen is opened with the new credentials. Cancelling removes the pending activation keys from
 * config.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.util.RegistThread;

public class RegistInfoActivity extends Activity{
	private EditText m_txtVerify;
	private EditText m_txtPhoneNum;
	private EditText m_txtName;
	private EditText m_txtPwd;
	private EditText m_txtPwdRep;	
	private TextView m_txtUserPhoneNum;
	private Button m_ok;
	private Button m_cancel;
	private ProgressDialog m_progressDlg = null;
	/**
	 * Worker that runs the server steps; it shares m_progressDlg and m_Handler with this activity.
	 */
	private RegistThread mThread = null;
	
	private static final String TAG = "RegistInfoActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.regist_info);
		
		m_txtVerify = (EditText)findViewById(R.id.txt_reg_info_verify);
		
		m_txtPhoneNum = (EditText)findViewById(R.id.txt_reg_info_phone);
		m_txtPhoneNum.addTextChangedListener(new CheckTextListener(m_txtPhoneNum));
		
		// Phone number and verification code can be prefilled from the launching intent's extras;
		// missing extras leave the fields empty.
		Bundle b = getIntent().getExtras();
		if(b != null)
		{
			String strPhone = b.getString("phone_number");
			String strVerify = b.getString("verify_code");
			
			if(strPhone != null)
				m_txtPhoneNum.setText(strPhone);
			if(strVerify != null)
				m_txtVerify.setText(strVerify);
		}
		
		// The number sent to the server is the one shown here from config, not the editable phone
		// field.
		String strPhoneNum = ConfigHelper.getInstance(
				getApplicationContext()).loadKey("active_number");
		m_txtUserPhoneNum = (TextView) findViewById(R.id.txt_phone_number);
		m_txtUserPhoneNum.setText(strPhoneNum);
		
		m_txtName = (EditText)findViewById(R.id.txt_reg_info_name);
		m_txtName.addTextChangedListener(new CheckTextListener(m_txtName));
		
		m_txtPwd = (EditText)findViewById(R.id.txt_reg_info_pwd);
		m_txtPwd.addTextChangedListener(new CheckTextListener(m_txtPwd));
		
		m_txtPwdRep = (EditText)findViewById(R.id.txt_reg_info_pwd_repeat);
		m_txtPwdRep.addTextChangedListener(new CheckTextListener(m_txtPwdRep));
		
		m_ok = (Button)findViewById(R.id.btn_reg_info_ok);
		m_ok.setOnClickListener(new OnGetVerifyClick());
		
		m_cancel = (Button)findViewById(R.id.btn_reg_info_cancel);
		m_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			    // Dropping "active_number" and "need_active" abandons the pending activation, so
			    // it is not resumed later.
			    clearActiveStatus();
				RegistInfoActivity.this.finish();
			}
		});
	}
	
	private void clearActiveStatus()
	{
	    ConfigHelper.getInstance(
                getApplicationContext()).removeKey("active_number");
	    ConfigHelper.getInstance(
                getApplicationContext()).removeKey("need_active");
	    
	    ConfigHelper.getInstance(getApplicationContext()).commit();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissed here so the dialog does not outlive its window when the activity is destroyed
		// mid-request.
		if (m_progressDlg != null && m_progressDlg.isShowing())
			m_progressDlg.dismiss();
		super.onDestroy();
	}
	//检测输入的数据
	private boolean CheckTextField(boolean bCheckAll, View v)
	{
		// With bCheckAll every field is checked; otherwise only the field equal to v. Every check
		// runs, so all failing fields show their errors at once.
		boolean bRet = true;

		//检测验证码
        if(bCheckAll || m_txtVerify.equals(v))
        {
            // The verification code only has to be non-empty.
            if(m_txtVerify.length() < 1)
            {
                //验证码为空
                m_txtVerify.setError(getResources()
                		.getString(R.string.msg_reg_verify_code_null));
                bRet = false;
            }
        }		
		
		//检测姓名
        if(bCheckAll || m_txtName.equals(v))
        {
            // A name needs at least 2 characters.
            if(m_txtName.length() < 2 )
            {
                m_txtName.setError(getResources()
                		.getString(R.string.msg_reg_info_name_empty));
                bRet = false;
            }
        }
		
		
		//检测密码是否符合长度
		if(bCheckAll || m_txtPwd.equals(v))
		{
			// A password needs at least 6 characters: "12345" fails and "123456" passes.
			if(m_txtPwd.getText().length() <= 5)
			{
				m_txtPwd.setError(getResources()
                		.getString(R.string.msg_reg_info_pwd_length));
				bRet = false;
			}
			else
			    m_txtPwd.setError(null);
		}
		
		//检测两次输入的密码是否一致
		if(bCheckAll || m_txtPwdRep.equals(v))
		{
			// Compares the two password fields as strings; a match clears the repeat field's
			// error.
			if(!m_txtPwd.getText().toString().equals(m_txtPwdRep.getText().toString()))
			{
				m_txtPwdRep.setError(getResources()
                		.getString(R.string.msg_reg_info_error_exist));
				bRet = false;
			}
			else
			    m_txtPwdRep.setError(null);
		}
		
		return bRet;
	}
	
	/**
	 * TextWatcher bound to one field, attached to the phone, name and password fields.
	 */
	private class CheckTextListener implements TextWatcher
	{
		private View mView = null;
		public CheckTextListener(View v)
		{
			mView = v;
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}
	
	private class OnGetVerifyClick implements View.OnClickListener
	{

		@Override
        public void onClick(View v) {
            int nSex = 1;
            // Runs the full form check; any failure shows a toast and no request is made.
            if (!CheckTextField(true, null)) {
                ShowMsg(R.string.msg_reg_info_error_exist);
                return;
            } else {
                // 获取性别 默认 1: male, female: 2
                RadioButton rFemale = (RadioButton) findViewById(R.id.radio_female);
                // Sex is sent as 1 (male) by default and 2 when the female button is checked.
                if (rFemale.isChecked())
                    nSex = 2;

                m_progressDlg = ProgressDialog.show(RegistInfoActivity.this,
                        getResources().getText(R.string.msg_reg_info_process_title),
                        getResources().getText(R.string.msg_reg_info_process_info));

                // The thread gets the progress dialog and handler, and reports its progress and
                // results back through m_Handler.
                mThread = new RegistThread(v.getContext(), m_progressDlg, m_Handler);
                mThread.setRegistInfo(m_txtUserPhoneNum.getText().toString(), m_txtName
                        .getText().toString(), nSex, m_txtPwd.getText()
                        .toString());

                // Starts the thread at step 2 with the entered verification code.
                mThread.setStartStep(2, 
                		m_txtVerify.getText().toString());
                mThread.start();
            }
        }
		
	}
	
	
	private void ShowMsg(int nResId){
		Toast.makeText(this, getResources().getText(nResId), Toast.LENGTH_SHORT).show();
	}
	
	private void ShowMsg(String strMsg){
		Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each message carries "http_ret" and "http_response" in its data bundle; a missing "http_ret"
	 * reads as 0.
	 */
	private Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int nRet = b.getInt("http_ret");
			String strRet = b.getString("http_response");
			
			switch(msg.what)
			{
			case 1:	//注册线程返回信息
			    //如果为失败，则显示错误信息
			    if(nRet != 200)
			        ShowMsg(strRet);
				
				// Besides the toast, codes 402 and 403 point the error at the phone or name field.
				switch(nRet)
				{
				case 402:
					m_txtPhoneNum.setError(getResources().getString(R.string.msg_reg_info_phone_format));
					break;
				case 403:
					m_txtName.setError(getResources().getString(R.string.msg_reg_info_name_illegal));
					break;
				}
				break;
			case 2:	//激活线程返回信息
				// For activation, a 200 status means the response body is the new user id, which
				// is saved as "uid".
				if(nRet == 200)
				{
				    //如果注册成功，则保存当前信息
				    ConfigHelper cHelper = ConfigHelper.getInstance(RegistInfoActivity.this);
				    cHelper.saveKey("phone_num", m_txtUserPhoneNum.getText().toString());
				    cHelper.saveKey("uid", strRet);								//保存用户ID
				    cHelper.saveKey("realname", m_txtName.getText().toString());	//保存用户姓名
					cHelper.commit();
					
					AlertDialog MsgAlert = new AlertDialog.Builder(RegistInfoActivity.this).create();
					MsgAlert.setMessage(getResources().getString(R.string.msg_login_regist_success));
					MsgAlert.setButton(getResources().getString(R.string.btn_login), 
					        new DialogInterface.OnClickListener(){
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            Intent i = new Intent(RegistInfoActivity.this, LoginActivity.class);

                Bundle b = new Bundle();
                // The login screen gets the phone number and password, with "start_login" set to
                // "true".
                b.putString("start_login", "true");
                b.putString("phone_number", m_txtUserPhoneNum.getText().toString());
                b.putString("password", m_txtPwd.getText().toString());
                i.putExtras(b);
                // Opens the login screen in a new task and closes this one, so Back does not
                // return to the finished form.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                RegistInfoActivity.this.startActivity(i);
                RegistInfoActivity.this.finish();
	        }
					    });
					MsgAlert.show();
				}
				else
				    ShowMsg(strRet);
				break;
			case 5:	//获取验证码超时
				// Verification timed out: OK closes the registration screen.
				AlertDialog MsgAlert = new AlertDialog.Builder(RegistInfoActivity.this).create();
				MsgAlert.setMessage(getResources().getString(R.string.msg_reg_info_find_verify_timeout));
				MsgAlert.setButton(getResources().getString(R.string.btn_reg_info_OK), 
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RegistInfoActivity.this.finish();
							}
						});
				MsgAlert.show();
				break;
			// Codes 3 and 4 only change the progress dialog's text for the SMS-sending and
			// activation stages.
			case 3:				//正在发送激活短信
				m_progressDlg.setMessage(getResources().getString(R.string.msg_reg_info_sennding_sms));
				break;
			case 4:			//开始激活 
				m_progressDlg.setMessage(getResources().getString(R.string.msg_reg_info_do_active));
				break;
			// Codes 6 and 7 let the thread decide when the user may cancel the progress dialog.
			case 6:		//设置进度条可被取消 
			    m_progressDlg.setCancelable(true);
				break;
			case 7:		//设置进度条不可被取消
			    m_progressDlg.setCancelable(false);
			    break;
			default:
				Log.e(TAG, "handleMessage: get an message " + msg.what);
				break;
			}
		}
	};
}
