/*
 * Lets the signed-in user either send a friend request to one user or introduce a chosen set of
 * friends to that user, depending on the start intent's action. onCreate reads the target's id and
 * name from the intent and sets up the screen for the chosen mode. The submit click shows a
 * progress dialog and posts JSON on a background thread. That thread sends a Message to mHandler,
 * which dismisses the dialog, shows a toast and finishes the activity. Friends are picked in
 * UserFriendsActivity under request code 2000, and the returned ids land in mSelectUidList, which
 * the introduction thread sends in batches of 100.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserAddFriendActivity extends Activity implements View.OnClickListener {
	public static final String ACTION_ADD_FRIEND      = "action_add_friend";
	public static final String ACTION_INTRODUCE_FRIEND= "action_introduce_friend";
	
	public static final int MSG_ADD_FRIEND       = 1;
	public static final int MSG_INTRODUCE_FRIEND = 2;

	private static final String TAG = "UserAddFriendActivity";
	
	/**
	 * When introducing friends, a 403 reply counts as success for the toast and is not recorded as
	 * a failed batch.
	 */
	private static final int HTTP_RESPONSE  = 403;
	private static final int HTTP_OK        = 200;
	private EditText editTextExplain = null;
	private TextView btnKeyboard = null;
	private ImageButton btnFriendSubmit = null;
	private TextView       txtTitle = null;
	private TextView       editTextFriends = null;
	private Button         btnFriendSelect = null;
	private Intent         startIntent = null;
	private long 		   mUserId     = 0;
	private String         mUserName   = "";
	/**
	 * Replaced as a whole by the list the picker returns, and read by the introduction thread
	 * while it builds its batches.
	 */
	private ArrayList<Long>           mSelectUidList = new ArrayList<Long>();
	private ProgressDialog mProgressDialog;
	
	/**
	 * Created when the activity is constructed, so handleMessage runs on the UI thread. Each
	 * message carries the status code in arg1 (0 after an exception) and the reply body under
	 * "response".
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String strResponse = data.getString("response");
			// The dialog is dismissed before any branch so it never stays up after a reply.
			mProgressDialog.dismiss();

			switch(msg.what){
			case MSG_ADD_FRIEND:
				// For a friend request only 200 counts as success. Otherwise the body is parsed as
				// JSON, and an "error" equal to the repeat-request string still gets the success
				// toast.
				if (msg.arg1 == HTTP_OK) {
					Utils.displayToast(UserAddFriendActivity.this,
							UserAddFriendActivity.this.getResources()
									.getString(R.string.home_page_user_add_friend_success), Toast.LENGTH_SHORT);
				} else {
					try{
						JSONObject jObject = new JSONObject(strResponse);
						if (!jObject.isNull("error")) {
							String error = jObject.optString("error")
									.toString();
							if (error
									.equals(UserAddFriendActivity.this
											.getString(R.string.home_page_add_friend_repeat_request))){
								Utils.displayToast(UserAddFriendActivity.this,
										UserAddFriendActivity.this.getResources()
												.getString(R.string.home_page_user_add_friend_success), Toast.LENGTH_SHORT);
							} else{
								Utils.displayToast(UserAddFriendActivity.this,
									error, Toast.LENGTH_SHORT);
							}
						} else {
							Utils.displayToast(UserAddFriendActivity.this,
									strResponse, Toast.LENGTH_SHORT);
						}
					}catch(Exception e){
						Utils.displayToast(UserAddFriendActivity.this,
								strResponse, Toast.LENGTH_SHORT);
						Log.e(TAG, String.valueOf(e.getMessage()));
					}
				} 
				
				// The activity closes after every friend-request reply, success or failure, so the
				// disabled submit button never needs re-enabling.
				finish();
				break;
			case MSG_INTRODUCE_FRIEND:
				// This arg1 is the code chosen at the end of the batch loop, so it reflects the
				// last batch that failed with some other code, if any did.
				if(msg.arg1 == HTTP_OK || msg.arg1 == HTTP_RESPONSE){
					Utils.displayToast(UserAddFriendActivity.this,
							UserAddFriendActivity.this.getResources().
							getString(R.string.home_page_user_intro_friend_success), Toast.LENGTH_SHORT);
				}
				else{
				try {
					JSONObject jObject = new JSONObject(strResponse);
					if (!jObject.isNull("error")) {
						String error = jObject.optString("error").toString();
						Utils.displayToast(UserAddFriendActivity.this, error,
								Toast.LENGTH_SHORT);
					} else {
							Utils.displayToast(UserAddFriendActivity.this,
								strResponse, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
							Utils.displayToast(UserAddFriendActivity.this,
									strResponse, Toast.LENGTH_SHORT);
							Log.e(TAG, String.valueOf(e.getMessage()));
					}
				}
				
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.user_add_friend);

		startIntent = getIntent();
		// A missing user_id defaults to 0. That case returns before the dialog and listeners are
		// set up, so the screen stays open but does nothing.
		mUserId = startIntent.getLongExtra("user_id", 0);
		mUserName = startIntent.getStringExtra("user_name");
		
		// 检查uid是否合法
		if (mUserId == 0) {
			Toast.makeText(this, "无效的用户id：" + mUserId, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// 设置按钮状态
		btnFriendSubmit = (ImageButton) this.findViewById(R.id.btn_friend);
		btnFriendSubmit.setOnClickListener(this);
		btnKeyboard = (TextView) this.findViewById(R.id.txt_keyboard);
		editTextExplain = (EditText) this.findViewById(R.id.friend_explain_text);
		editTextExplain.requestFocus();
		editTextExplain.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The counter shows the characters left out of 140 and goes negative once the text
				// is longer.
				btnKeyboard.setText(String.valueOf(140 - s.length()));
				// Submit is disabled while the text goes past 140 characters, or while no friends
				// are selected for an introduction.
				btnFriendSubmit.setEnabled(s.length() <= 140
						&& (ACTION_ADD_FRIEND.equals(startIntent.getAction()) || !mSelectUidList.isEmpty()));
			}

			@Override
			public void beforeTextChanged(CharSequence paramCharSequence,
					int paramInt1, int paramInt2, int paramInt3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});

		txtTitle        = (TextView)this.findViewById(R.id.txt_title);
		editTextFriends = (TextView)this.findViewById(R.id.text_friends_name);
		btnFriendSelect = (Button)this.findViewById(R.id.btn_friend_select);
		btnFriendSelect.setOnClickListener(this);

		if (startIntent.getAction().equals(ACTION_ADD_FRIEND)) {
			View txtAddFriendWarning = this.findViewById(R.id.txt_add_friend_warning);
			txtAddFriendWarning.setVisibility(View.VISIBLE);

			txtTitle.setText("加" + mUserName + "为好友");
			this.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
			
			btnFriendSubmit.setEnabled(true);
			btnFriendSubmit.setClickable(true);
		} else if (startIntent.getAction().equals(ACTION_INTRODUCE_FRIEND)) {
			txtTitle.setText("介绍好友给" + mUserName);

			// In introduce mode, submit stays unclickable until friends are picked. Calling
			// setOnClickListener in onActivityResult makes it clickable again.
			btnFriendSubmit.setClickable(false);
		} else {
			Utils.displayToast(UserAddFriendActivity.this, "非法类型", Toast.LENGTH_SHORT);
		}

		// 检查帐号是否登录，网络是否可以使用
		if (!GlobalUserInfo.hasLogined()) {
			btnFriendSubmit.setClickable(false);
			Utils.AlertDialogIntent(
					UserAddFriendActivity.this,
					this.getString(R.string.msg_dynamic_not_login),
					this.getString(R.string.btn_contact_list_ok),
					this.getString(R.string.btn_contact_list_cancel),
					LoginActivity.class);

		} else if (HttpToolkit.getActiveNetWorkName(this) == null) {
			btnFriendSubmit.setClickable(false);
			btnFriendSelect.setClickable(false);
			Utils.DialogNetWork(UserAddFriendActivity.this);
		}

	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_friend:
			// Blocks a second tap while the request runs. It is not reset because the handler
			// finishes the activity.
			v.setClickable(false);
			try {
				final JSONObject requestObject = new JSONObject();

				String strExplain = editTextExplain.getText().toString().trim(); // 获得元素的text的值

				// The "text" key is left out when the explanation is empty after trimming.
				if (!"".equals(strExplain)) {
					requestObject.put("text", strExplain);// 添加text属性
				}
				// 添加好友
				if (startIntent.getAction().equals(ACTION_ADD_FRIEND)) {
					mProgressDialog.setMessage(this.getString(R.string.home_page_add_friending));
					mProgressDialog.show();

					new Thread() {
						public void run() {
							// If DoPost throws, nRet becomes 0 and whatever GetResponse returns is
							// still passed on.
							int nRet = HTTP_OK;
							final Message msg = new Message();
							String strURL = GlobalUserInfo.USER_INFO_ADD_FRIEND_URL
									+ mUserId + ".json";
							HttpToolkit http = new HttpToolkit(strURL);
							try {
								nRet = http.DoPost(requestObject);
							} catch (Exception e) {
								nRet = 0;
								Log.e(TAG, String.valueOf(e.getMessage()));
							}
							msg.what = MSG_ADD_FRIEND;
							msg.arg1 = nRet;
							String strResponse = http.GetResponse();
							Bundle data = new Bundle();
							data.putString("response", strResponse);
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					}.start();

				} else {
					// 介绍好友
					mProgressDialog.setMessage(this
							.getString(R.string.home_page_intro_friending));
					mProgressDialog.show();

					new Thread() {
						public void run() {
							int nRet = HTTP_OK;
							final Message msg = new Message();
							// Ids are sent comma-separated, 100 per post, reusing one JSON object
							// whose "ids" value is overwritten for each batch. For example, 250
							// ids post at i = 99, 199 and 249, with 100, 100 and 50 ids. With an
							// empty list nothing is posted, nRet stays 200 and the handler shows
							// success.
							StringBuilder userIds = new StringBuilder();
							int count = 0;
							String sparator = "";
							String strURL = GlobalUserInfo.USER_INFO_INTRO_FRIEND_URL
									+ mUserId + ".json";
							HttpToolkit http = new HttpToolkit(strURL);		
							String strResponse = "";
							int nFailRet = HTTP_OK;
							String strFailResponse = "";
							try {								
								for(int i = 0; i < mSelectUidList.size(); i++){
									long userId = mSelectUidList.get(i);
									userIds.append(sparator).append(userId);
									sparator = ",";
									count++;
									
									// send in batches of 100 ids
									if(count == 100 ||
											i == mSelectUidList.size() - 1){
										// put ids request json object 
										requestObject.put("ids", userIds.toString());
										
										nRet = http.DoPost(requestObject);
										strResponse = http.GetResponse();
										
										if(nRet != HTTP_OK){
											Log.e(TAG, "introduce friends http request fail, " +
													"code: " + nRet+ "request: ids =" + userIds.toString() + " response=" + strResponse);
											// Only codes other than 200 and 403 are kept, and a
											// later failing batch overwrites an earlier one.
											if(nRet != HTTP_RESPONSE){
												nFailRet = nRet;
												strFailResponse = strResponse;
											}
										}
										
										// The builder, count and separator are reset so the next
										// batch starts without a leading comma.
										userIds.delete(0, userIds.length());
										count = 0;
										sparator = "";
									}
								}
							} catch (Exception e) {
								// An exception stops the remaining batches and reports 0, unless
								// an earlier batch already recorded a failure.
								nRet = 0;
								Log.e(TAG, String.valueOf(e.getMessage()));
							}
							// A recorded batch failure takes priority over the last batch's
							// result. If batch 1 returned 500 and batch 2 returned 200, the
							// handler gets 500 and batch 1's body.
							if (nFailRet != HTTP_OK) {
								nRet = nFailRet;
								strResponse = strFailResponse;
							}
							msg.what = MSG_INTRODUCE_FRIEND;
							msg.arg1 = nRet;
							
							Bundle data = new Bundle();
							data.putString("response", strResponse);
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					}.start();
				}
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			break;
		case R.id.btn_friend_select:
			// The current selection is passed under "ids", and request code 2000 routes the result
			// to onActivityResult.
			Intent intent = new Intent(this, UserFriendsActivity.class);
			intent.putExtra("user_id", mUserId);
			intent.setAction("ACTION_SELECT_FRIENDS");
			Bundle bundle = new Bundle();
			bundle.putSerializable("ids", mSelectUidList);
			intent.putExtras(bundle);
			startActivityForResult(intent, 2000);

			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2000:
				// The tip prefix is colored black by the span over 0 to strTip.length(), while the
				// selected names after it take the view's white text color.
				String str = data.getStringExtra("name");
				String strTip = this.getResources().getString(
						R.string.home_page_select_friends);
				editTextFriends.setTextColor(this.getResources().getColor(
						R.color.white)); // white
				SpannableStringBuilder spannable = new SpannableStringBuilder(
						strTip + str.trim());
				CharacterStyle span = new ForegroundColorSpan(this
						.getResources().getColor(R.color.black));
				spannable.setSpan(span, 0, strTip.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				editTextFriends.setText(spannable);
				Log.e(TAG, "get name end");
				// An empty selection disables submit even if text is present, matching the rule in
				// the text watcher.
				mSelectUidList = (ArrayList<Long>) data.getExtras().getSerializable("ids");
				
				if (mSelectUidList.isEmpty()) {
					btnFriendSubmit.setEnabled(false);

					return;
				}
				
				//get ids 
				String ids = "";
				for(long id : mSelectUidList){
					ids += String.valueOf(id);
				}

				btnFriendSubmit.setEnabled(true);
				// Registering the listener again also makes the button clickable, undoing the
				// setClickable(false) from introduce mode.
				btnFriendSubmit.setOnClickListener(this);

				break;

			default:

				break;
			}
		}
	}
}
