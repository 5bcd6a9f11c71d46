package cn.com.nd.momo.im.buss;

import java.util.ArrayList;
import java.util.HashMap;

import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.db.RabbitDB;

/**
 * Service-number SMS that carry app links (MessageManager.searchMomoSms), by SMS thread id, as
 * stored in RabbitDB's SMS table; read from there on first use.
 */
public class MoSmsCache {
	private static final String TAG = "MoSmsCache";
	private static MoSmsCache sInstance;
	private HashMap<Long, ArrayList<MoSms>> mMap;

	public static synchronized MoSmsCache getInstance() {
		if (sInstance == null) {
			sInstance = new MoSmsCache();
		}
		return sInstance;
	}

	/** Never null; empty while the database cannot be read. */
	public synchronized HashMap<Long, ArrayList<MoSms>> getMoSmsMap() {
		if (mMap == null) {
			try {
				mMap = RabbitDB.instance().getMomoSmsMap();
			} catch (Exception e) {
				Log.w(TAG, "cannot read the SMS table: " + e);
				return new HashMap<Long, ArrayList<MoSms>>();
			}
		}
		return mMap;
	}

	/** Drops the cached map: the next read takes the table again. */
	synchronized void reload() {
		mMap = null;
	}

	/** One service SMS; uid is the app user it came from ("0" when unknown). */
	public static class MoSms {
		private long threadId, date, messageId;
		private String phoneNumber, body, uid = "0";
		private boolean parse;

		public MoSms() {
		}

		public long getThreadId() { return threadId; }
		public void setThreadId(long threadId) { this.threadId = threadId; }
		public String getPhoneNumber() { return phoneNumber; }
		public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
		public String getBody() { return body; }
		public void setBody(String body) { this.body = body; }
		public long getDate() { return date; }
		public void setDate(long date) { this.date = date; }
		public String getUid() { return uid; }
		public void setUid(String uid) { this.uid = uid; }
		public long getMessageId() { return messageId; }
		public void setMessageId(long messageId) { this.messageId = messageId; }
		/** The chat it links to has been fetched. */
		public boolean isParse() { return parse; }
		public void setParse(boolean parse) { this.parse = parse; }
	}
}
