/*
 * Composes a text of up to 140 characters for a group or an activity and posts it to the server as
 * JSON. onCreate reads the id, name and group flag from the intent. An id below 1 only shows a
 * toast, and no widgets are wired. The send button is enabled only while the text has 1 to 140
 * characters and, for an activity, at least one member-status box is checked. Both the text
 * watcher and the checkbox clicks recheck this. Send builds the request, shows a progress dialog
 * and posts on a background thread, which passes the status and response body to mHandler.
 */
package cn.com.nd.momo.activity;

import android.util.Log;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsActivity extends Activity implements View.OnClickListener
{
	private static String TAG = "SmsActivity";

	public static String IS_GROUP = "is_group";//是否是群组
	public static String GROUP_OR_ACTIVITY_ID = "id"; //创建activity时传递的参数，活动或者群组的ID

	public static String GROUP_OR_ACTIVITY_NAME = "name"; //参数，活动或者群组的名称
	public static String GROUP_MEMBER_COUNT = "member_count"; //群组成员数量
	public static String ACTIIVITY_JOIN_COUNT = "join_count"; //参与活动成员数量
	public static String ACTIVITY_NOT_JOIN_COUNT = "not_join_count"; // 活动不参与
	public static String ACTIVITY_INTEREST_COUNT = "interest_count"; //活动感兴趣
	public static String ACTIVITY_UNCONFIRMED_COUNT = "unconfirmed_count"; //等待确定

	private Intent startIntent = null;
	private boolean isGroup = false;
	private long mId = 0; //活动或群组ID
	private String mName; // 活动或者群组名称

	/**
	 * Sent as the request's "type" value, chosen by isGroup.
	 */
	private static String SEND_SMS_TYPE_GROUP = "group"; //group
	private static String SEND_SMS_TYPE_ACTIVITY = "action"; //action

	private ImageButton btnSend = null;
	private TextView btnKeyboard = null;
	private EditText editTextExplain = null;
	private CheckBox chkActivityJoin = null;
	private CheckBox chkActivityInterest = null;
	private CheckBox chkActivityNotJoin = null;
	private CheckBox chkActivityUnconfirmed = null;

	private ProgressDialog mProgressDialog;	

	public static final int MSG_GROUP_SMS_SEND = 1; //Send Group SMS 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_sms);
		startIntent = this.getIntent();

		// A missing extra counts as a group, so the member filter is hidden.
		isGroup = startIntent.getBooleanExtra(IS_GROUP, true);
		mId = startIntent.getLongExtra(GROUP_OR_ACTIVITY_ID, 0);
		mName = startIntent.getStringExtra(GROUP_OR_ACTIVITY_NAME);

		TextView nameView = (TextView) this.findViewById(R.id.txt_name);
		nameView.setText(mName);

		// 非法参数处理 
		if(mId < 1){
			// With an invalid id nothing below runs, so mProgressDialog and all buttons stay null
			// and the screen only shows the name.
			Utils.displayToast(this, "非法" + (isGroup ? "群组" : "活动"), Toast.LENGTH_SHORT);
			Log.e(TAG, "非法" + (isGroup ? "群组" : "活动") + " id:" + mId);
		}
		else
		{		
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			if(isGroup){
				// The checkboxes are still looked up and wired below even when hidden; for a group
				// their state is never read when sending.
				findViewById(R.id.layout_activity_member_select).setVisibility(View.GONE);
			}
			
			// 活动成员筛选
			chkActivityJoin = (CheckBox) findViewById(R.id.chk_activity_join);
			chkActivityJoin.setOnClickListener(this);
			chkActivityInterest = (CheckBox) findViewById(R.id.chk_activity_interest);
			chkActivityInterest.setOnClickListener(this);
			chkActivityNotJoin = (CheckBox) findViewById(R.id.chk_activity_not_join);
			chkActivityNotJoin.setOnClickListener(this);
			chkActivityUnconfirmed = (CheckBox) findViewById(R.id.chk_activity_wait_confirm);
			chkActivityUnconfirmed.setOnClickListener(this);
			
			// 发送短信相关设定
			btnSend = (ImageButton) this.findViewById(R.id.btn_send);
			// Starts disabled because the text box starts empty.
			btnSend.setEnabled(false);
			btnSend.setOnClickListener(this);
			btnKeyboard = (TextView) this.findViewById(R.id.txt_keyboard);
			editTextExplain = (EditText) this.findViewById(R.id.sms_content);
			editTextExplain.requestFocus();
			editTextExplain.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// 输入的字数在140以内，发送按钮才会生效
					btnKeyboard.setText(String.valueOf(140 - s.length()));
					Log.e(TAG, "text:" + s);
					// The counter shows 140 minus the length, so 150 characters read -10 and
					// disable sending, and an empty box reads 140 and also disables it.
					if(s.length() == 0 || s.length() > 140){
						btnSend.setEnabled(false);
					}
					else{
						// A group needs no member selection.
						if(isGroup){
							btnSend.setEnabled(true);
						}
						else{
							// 活动，成员要至少选中一个
							if(chkActivityJoin.isChecked()
									|| chkActivityInterest.isChecked()
									|| chkActivityNotJoin.isChecked()
									|| chkActivityUnconfirmed.isChecked()){
								btnSend.setEnabled(true);
							}
							else{
								btnSend.setEnabled(false);
							}
						}
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch(id)
		{
		case R.id.btn_send:
			// Blocks repeated taps while a request is in flight; only the network-failure path
			// makes it clickable again, because a server reply finishes the activity.
			btnSend.setClickable(false);
			try{
				final JSONObject requestObject = new JSONObject(); //create request object
				requestObject.put(GROUP_OR_ACTIVITY_ID, mId);
				String type;
									
				if(isGroup){	
					type = SEND_SMS_TYPE_GROUP;
				}
				else{
					type = SEND_SMS_TYPE_ACTIVITY;					
					// 成员筛选
					JSONArray filterArray = new JSONArray();
					if(chkActivityJoin.isChecked()){
						filterArray.put(1);
					}
					if(chkActivityInterest.isChecked()){
						filterArray.put(2);
					}
					if(chkActivityNotJoin.isChecked()){
						filterArray.put(3);
					}		
					if(chkActivityUnconfirmed.isChecked()){
						filterArray.put(4);
					}
					
					// The "filter" key is left out when no box is checked.
					if(filterArray.length() > 0){
						requestObject.put("filter", filterArray);	
					}
				}
				
				requestObject.put("type", type);
				String strExplain = editTextExplain.getText().toString();
				requestObject.put("text", strExplain);
				mProgressDialog.setMessage(getString(R.string.group_sms_sending));
				mProgressDialog.show();
				// The HTTP post runs off the UI thread; results come back only through mHandler or
				// runOnUiThread.
				Thread thread = new Thread(){
					public void run(){
						Message msg = new Message();
						int nRet;
						String strURL = GlobalUserInfo.GROUP_SMS_URL;
						HttpToolkit http = new HttpToolkit(strURL);
						try {
							Log.e(TAG, requestObject.toString());
							// The returned status is later compared with
							// HttpToolkit.SERVER_SUCCESS in mHandler.
							nRet = http.DoPost(requestObject);
						} catch (Exception e) {
							Log.e(TAG, String.valueOf(e.getMessage()));
							Utils.displayToast(SmsActivity.this, getString(R.string.group_sms_failed), Toast.LENGTH_SHORT);
							// The dialog and the button belong to the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									mProgressDialog.hide();
									btnSend.setClickable(true);
								}
							});
							// Returns without messaging mHandler, so the activity stays open and
							// the user can send again.
							return;
						}
						//Send Msg
						msg.what = SmsActivity.MSG_GROUP_SMS_SEND;
						msg.arg1 = nRet;
						String strResponse = http.GetResponse();
						Bundle bundle = new Bundle();
						bundle.putString("response", strResponse);
						msg.setData(bundle);
						mHandler.sendMessage(msg);						
					}
				};
				thread.start();			
			}catch(Exception e){
				// Errors while building the request are only logged, and no thread is started.
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			break;
		// Same rule as the text watcher, rechecked when a box is toggled, since toggling does not
		// fire the watcher.
		case R.id.chk_activity_join:
		case R.id.chk_activity_interest:
		case R.id.chk_activity_not_join:
		case R.id.chk_activity_wait_confirm:
			// 活动，成员要至少选中一个，短信内容要介于0到140之间
			if(chkActivityJoin.isChecked()
					|| chkActivityInterest.isChecked()
					|| chkActivityNotJoin.isChecked()
					|| chkActivityUnconfirmed.isChecked()){
				
				if(editTextExplain.getText().length() <= 0 
						|| editTextExplain.getText().length() > 140){
					btnSend.setEnabled(false);
				}
				else{
					btnSend.setEnabled(true);
				}
			}
			else{
				btnSend.setEnabled(false);
			}
		}
	}
	
	/**
	 * Created as a field while the activity is constructed, so it is bound to that thread's looper
	 * and handles messages on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String strResponse = bundle.getString("response");

			// Hidden for every message before the result is checked.
			mProgressDialog.hide();
			//check the response
			switch (msg.what) {
			case SmsActivity.MSG_GROUP_SMS_SEND:
				if (msg.arg1 == HttpToolkit.SERVER_SUCCESS) {
					//发送成功
					Utils.displayToast(SmsActivity.this, getString(R.string.group_sms_success), Toast.LENGTH_SHORT);							
				} else {
					//发送失败
					try{
						JSONObject jObject = new JSONObject(strResponse);
						// Expects an error string shaped "code:text". For "400927:abc" the code
						// matches and "abc" is shown. Any other code shows the generic failure
						// text, and a non-numeric code throws NumberFormatException, which falls
						// into the catch below.
						String response[] = jObject.optString("error").toString().split(":");
						if(response != null && response.length > 1 && 400927 == Integer.valueOf(response[0])){
							Utils.displayToast(SmsActivity.this, response[1], Toast.LENGTH_SHORT);
						}
						else{
							Utils.displayToast(SmsActivity.this, getString(R.string.group_sms_failed), Toast.LENGTH_SHORT);
						}
					}catch(Exception e){
						Log.e(TAG, String.valueOf(e.getMessage()));
						Utils.displayToast(SmsActivity.this, getString(R.string.group_sms_failed), Toast.LENGTH_SHORT);
					}
				}
				// The screen closes after any server reply, whether it succeeded or failed.
				SmsActivity.this.finish();
				break;	
			}			
		}
	};
}
