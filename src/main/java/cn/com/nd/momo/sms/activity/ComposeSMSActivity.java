/*
 * Sends one typed text as an SMS to each recipient passed in through the launching intent's
 * extras. onCreate reads the recipients and sets up a small thread pool and one shared sent
 * PendingIntent. onClick checks the SIM and the text, registers a broadcast receiver once, shows a
 * progress dialog and queues one SendSmsRunnable per recipient. Each runnable updates the dialog
 * text on the UI thread and sends under a shared lock. The SENT broadcast reaches the receiver,
 * which posts to mHandler, and the handler toasts the outcome and drops the dialog on the first
 * result.
 */
package cn.com.nd.momo.sms.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ComposeSMSActivity extends Activity implements
		View.OnClickListener {
	public static final String ACTION_SMS_COMPOSE = "cn.com.nd.momo.sms.SMS_SENT_ACTION";
	public static final String ACTION_SMS_SENT = "cn.com.nd.momo.sms.SMS_SENT_ACTION";
	public static final String SMS_RECIPIENT_EXTRA = "cn.com.nd.momo.sms.SMS_RECIPIENT";
	public static final String TAG_RECEIVER_PHONE_NUMBER = "TAG_RECEIVER_PHONE_NUMBER";

	public static final String PREFS_NAME = "cn.com.nd.momo";
	private static final int MSG_SEND_SMS_RESULT = 1;
	private Button btnSendSMS;
	private EditText txtPhoneNo;
	private EditText txtMessage;
	/**
	 * Action of the broadcast that sentPI fires and sentReceiver filters on; the two must match or
	 * no result is ever shown.
	 */
	final String SENT = "SMS_SENT";
	ThreadPoolExecutor pools;
	/**
	 * One PendingIntent serves every recipient, built in onCreate with request code 0, so all
	 * sends report through the same SENT broadcast and results cannot be told apart per number.
	 */
	PendingIntent sentPI;
	/** Listens for SENT from the first send until onDestroy. */
	BroadcastReceiver sentReceiver;

	/**
	 * Parallel lists read from the extras: index i of nameList labels the number at index i of
	 * phoneList.
	 */
	private ArrayList<String> phoneList = new ArrayList<String>();
	private ArrayList<String> nameList = new ArrayList<String>();

	private String receiverPhoneNo = "";
	/**
	 * Text shown for the recipient: the passed name if any, else the passed number; it is used in
	 * the dialog title and persisted by saveState.
	 */
	private String displayString = "";

	ProgressDialog progressDlg = null;
	// 全局锁对象
	private byte[] lock = new byte[] {};
	/**
	 * Set by the dialog's cancel button and checked before each submission in onClick; reset to
	 * false at the start of every send.
	 */
	private boolean toCancel = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_compose);
		// 初始化元素
		initViewElementsAndEventHandler(this);

		// The extras must be present: the recipient lists, and optionally a display name or a
		// single number.
		Bundle bundle = getIntent().getExtras();
		phoneList = bundle.getStringArrayList("phoneList");
		nameList = bundle.getStringArrayList("nameList");
		
		String name = bundle.getString("name");
		receiverPhoneNo = bundle.getString(TAG_RECEIVER_PHONE_NUMBER);
		// A given name wins over the number and locks the recipient field against editing; a bare
		// number stays editable.
		if (name != null) {
			txtPhoneNo.setText(name);
			displayString = name;

			txtPhoneNo.setEnabled(false);
			txtPhoneNo.setClickable(false);
			txtPhoneNo.setFocusable(false);
			txtPhoneNo.setFocusableInTouchMode(false);

		} else if (receiverPhoneNo != null) {
			txtPhoneNo.setText(receiverPhoneNo, TextView.BufferType.EDITABLE);
			displayString = receiverPhoneNo;
		}
 
 
		// 初始化线程数据
		initThreadData();

		sentPI = PendingIntent.getBroadcast(getBaseContext(), 0, new Intent(
				SENT), 0);

	}
 

	private void initViewElementsAndEventHandler(View.OnClickListener evenHandler) {
		btnSendSMS = (Button) findViewById(R.id.btnSendSMS);
		txtPhoneNo = (EditText) findViewById(R.id.txtPhoneNo);
		txtMessage = (EditText) findViewById(R.id.txtMessage);
		btnSendSMS.setOnClickListener(evenHandler);

	}

	/**
	 * Core size 1, max 2 and a queue of 3: once two threads are busy and three tasks wait,
	 * CallerRunsPolicy runs the next task on the calling thread, here the UI thread inside
	 * onClick. For example, with eight recipients queued faster than they send, the sixth through
	 * eighth run in onClick itself, one after another.
	 */
	private void initThreadData() {
		if (pools == null) {
			pools = new ThreadPoolExecutor(1, 2, 120, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(3),
					new ThreadPoolExecutor.CallerRunsPolicy());
			// 预先启动所有核心线程
			pools.prestartAllCoreThreads();
		}
	}

	/**
	 * Builds the dialog once, titled with the sms_to text followed by displayString, and reuses it
	 * until removeDialog clears the reference; its cancel button calls shutdownNow, which drops
	 * queued sends and interrupts running ones.
	 */
	private void showDialog() {
		if (progressDlg == null) {
			progressDlg = new ProgressDialog(ComposeSMSActivity.this);
			progressDlg.setTitle(new StringBuilder(getResources().getText(
					R.string.sms_to)).append(displayString).toString());

			progressDlg.setButton(getResources().getText(R.string.sms_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							toCancel = true;
							ComposeSMSActivity.this.pools.shutdownNow();
							progressDlg.dismiss();
							removeDialog();
							Utils.displayToast(getBaseContext(),
									getBaseContext().getResources()
											.getString(
													R.string.sms_result_deliver_canceled),
									Toast.LENGTH_SHORT);
						}
					});
		}

		progressDlg.show();
	}

	/**
	 * Only forgets the reference; callers dismiss the dialog first, so the next showDialog builds
	 * a fresh one with the current title.
	 */
	private void removeDialog() {
		if (progressDlg != null) {
			progressDlg = null;
		}
	}

	 

	// 保存和恢复输入内容
	 @Override
	 protected void onSaveInstanceState(Bundle outState) {
	 super.onSaveInstanceState(outState);
	 saveState();
	 }
	
	 @Override
	 protected void onRestoreInstanceState(Bundle savedInstanceState) {
	 super.onRestoreInstanceState(savedInstanceState);
	 restoreState();
	 }

	 /**
	  * Stores the typed message and displayString in the app-wide preferences file rather than the
	  * state bundle, so restoreState reads back whatever was saved last through that file.
	  */
	 private void saveState() {
		 
		 String queryString = txtMessage.getText().toString(); 
	
	     SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	     SharedPreferences.Editor editor = prefs.edit();
	     editor.putString("sms", queryString);
	     editor.putString("displayString", displayString);
	     editor.commit();
	 }
	 /**
	  * Missing keys read back as empty strings; the recipient field receives the display text, not
	  * a number.
	  */
	 private void restoreState() {
	     SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	     txtPhoneNo.setText(prefs.getString("displayString", ""));
	     txtMessage.setText(prefs.getString("sms", ""));
	 }

	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		
		// Sends only when the SIM reports SIM_STATE_READY and the message is non-empty; if either
		// check fails, a toast is shown and nothing is sent.
		case R.id.btnSendSMS:
			TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			int simState = telMgr.getSimState();
			if (simState != android.telephony.TelephonyManager.SIM_STATE_READY) {
				Utils.displayToast(
						ComposeSMSActivity.this,
						getResources()
								.getString(R.string.sim_card_network_locked_please_contact_provider),
						Toast.LENGTH_SHORT);
				return;
			}

			String message = txtMessage.getText().toString();
			if (message.length() < 1) {
				Utils.displayToast(ComposeSMSActivity.this, getResources()
						.getString(R.string.sms_message_empty),
						Toast.LENGTH_SHORT);
				return;
			}
			toCancel = false;
			// A cancel shut the pool down for good; a new one takes this send.
			if (ComposeSMSActivity.this.pools.isShutdown()) {
				ComposeSMSActivity.this.pools = null;
				initThreadData();
			}
			// 注册短信发送状态的监听
			registerSendingIntent();

			// 显示进度条提示
			showDialog();

			// 逐个发送给所有收件人
			if (phoneList != null && phoneList.size() > 0) {
				int count = phoneList.size();
				for (int i = 0; i < count; i++) {
					String phoneNumber = phoneList.get(i);
					
					String name = nameList.get(i);
					if(toCancel){
						break;
					}
					pools.execute(new SendSmsRunnable(phoneNumber, message,
							name));
				}
			}
			break;

		default:
			break;
		}

	}

	

	/**
	 * The early return keeps a single registration however many times Send is pressed; each
	 * recipient's SENT broadcast then arrives here.
	 */
	private void registerSendingIntent() {
		if (sentReceiver != null) {
			return;
		}
		// 监听短信发送
		registerReceiver(sentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// RESULT_OK means the radio accepted the message; any other result code is
				// reported with the generic failure text.
				if (getResultCode() == Activity.RESULT_OK) {
					setSendResultMsg(true, new StringBuilder(context
							.getString(R.string.sms_result_sent_succeed))
							.toString());
				} else {
					setSendResultMsg(
							false,
							new StringBuilder(
									context.getString(R.string.sms_result_error_generic_failure))
									.toString());

				}

			}
		}, new IntentFilter(SENT));

		
	}

	@Override
	protected void onDestroy() {
		if (sentReceiver != null) {
			unregisterReceiver(sentReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Packs the outcome into a Message for mHandler, so the toasts and dialog teardown run from
	 * its handleMessage.
	 */
	private void setSendResultMsg(boolean result, String details) {
		Message msg = new Message();
		msg.what = MSG_SEND_SMS_RESULT;
		Bundle b = new Bundle();
		b.putBoolean("send_sms_result", result);
		b.putString("details", details);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread. Every SENT result
	 * shows a toast; only the first finds progressDlg set and closes it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_SMS_RESULT:
				Bundle bd = msg.getData();
				boolean result = bd.getBoolean("send_sms_result");
				String details = bd.getString("details");
				if (result) {
					Utils.displayToast(getBaseContext(), "短信已发送成功",
							Toast.LENGTH_SHORT);
				} else {
					Utils.displayToast(getBaseContext(), "短信发送失败:" + details,
							Toast.LENGTH_SHORT);
				}
				// 关闭process dialog，并移除
				if (progressDlg != null) {
					progressDlg.dismiss();
					removeDialog();
				}
				break;
			}
		}
	};

	/**
	 * One send to one recipient; name is used only for the dialog's progress text.
	 */
	class SendSmsRunnable implements Runnable {
		private String phoneNumber;
		private String message;
		private String name;

		public SendSmsRunnable(String phoneNumber, String message, String name) {
			this.phoneNumber = phoneNumber;
			this.message = message;
			this.name = name;
		}

		@Override
		public void run() {
			android.telephony.gsm.SmsManager smsMgr = SmsManager.getDefault();
			final String text = getResources().getText(
					R.string.sms_sending_to)
					+ name;
			// The dialog belongs to the UI thread, which drops it once the first result is in.
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDlg != null) {
						progressDlg.setMessage(text);
					}
				}
			});
			// The lock lets only one pool thread call sendTextMessage at a time; no delivery
			// intent is passed, so only the sent status is reported back.
			synchronized (lock) {
				smsMgr.sendTextMessage(phoneNumber, null, message, sentPI, null);
			}
		}

	}

}
