package cn.com.nd.momo.im.buss;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsMessage;
import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.service.MQService;

import com.android.mms.data.Telephony;

/**
 * Incoming SMS (android.provider.Telephony.SMS_RECEIVED, registered by MQService): once the SMS
 * is in the inbox, MQService is started with action_message_popup, the SMS uri as data and the
 * extras MQService.startPopupActivity reads.
 */
public class MoBcReceiver extends BroadcastReceiver {
	private static final String TAG = "MoBcReceiver";
	private static final String EXTRA = "cn.com.nd.momo.sms.";
	/** How often and how long apart the inbox is read for the SMS the system is storing. */
	private static final int TRIES = 4;
	private static final long WAIT_MS = 500;

	/** The local contact with this number (also tried without up to 3 leading characters). */
	public static Contact getContact(String mobile) {
		return MQService.getContact(mobile);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		SmsMessage[] parts = android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null || parts.length == 0 || parts[0] == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (SmsMessage part : parts) {
			if (part != null && part.getMessageBody() != null) {
				sb.append(part.getMessageBody());
			}
		}
		final String number = parts[0].getOriginatingAddress();
		final String body = sb.toString();
		final long time = parts[0].getTimestampMillis();
		new Thread() {
			public void run() {
				long id = findInInbox(context, number, body);
				if (id < 1) {
					return;
				}
				Intent popup = new Intent(context, MQService.class);
				popup.setAction(context.getString(R.string.action_message_popup));
				popup.setData(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id));
				popup.putExtra(EXTRA + "number", number);
				popup.putExtra(EXTRA + "content", body);
				popup.putExtra(EXTRA + "recvtime", time);
				popup.putExtra(EXTRA + "msmids", id);
				popup.putExtra(EXTRA + "duntshow", false);
				popup.putExtra(EXTRA + "appAlive", GlobalUserInfo.appAlive);
				popup.putExtra(EXTRA + "inFront", GlobalUserInfo.inFront);
				context.startService(popup);
			}
		}.start();
	}

	/**
	 * The _id of the newest inbox SMS from number with body. The system stores it after this
	 * receiver ran, so the inbox is read a few times; -1 when it never shows up.
	 */
	private static long findInInbox(Context context, String number, String body) {
		String[] args = new String[] { number, body };
		for (int i = 0; i < TRIES; i++) {
			try {
				Cursor c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { "_id" },
						"address=? AND body=?", args, "date DESC");
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							return c.getLong(0);
						}
					} finally {
						c.close();
					}
				}
				Thread.sleep(WAIT_MS);
			} catch (Exception e) {
				Log.w(TAG, "inbox: " + e);
			}
		}
		return -1;
	}
}
