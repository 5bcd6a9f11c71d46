package cn.com.nd.momo.im.buss;

import java.util.ArrayList;
import java.util.HashMap;

import android.content.Context;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;

/**
 * Turns the service-number SMS of threads not yet in MoSmsCache into chats: the server gives the
 * chat each one links to (MoMoHttpApi.postIMMessageBySms); the chats go to RabbitDB as read, the
 * SMS to the SMS table. One run at a time, on its own thread.
 */
public class PendingMoSmsTask {
	private static final String TAG = "PendingMoSmsTask";
	private static PendingMoSmsTask sInstance;
	private final Context mContext;
	private boolean mRunning;

	public interface ParseDone {
		/** Called on the task's thread with the chats found (maybe none). */
		void done(Group<ChatLocal> chats);
	}

	private PendingMoSmsTask(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized PendingMoSmsTask getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PendingMoSmsTask(context);
		}
		return sInstance;
	}

	/** Does nothing while a run is going on. */
	public synchronized void startTask(final ParseDone l) {
		if (mRunning) {
			return;
		}
		mRunning = true;
		new Thread() {
			public void run() {
				Group<ChatLocal> chats = new Group<ChatLocal>();
				try {
					HashMap<Long, ArrayList<MoSmsCache.MoSms>> known = MoSmsCache.getInstance().getMoSmsMap();
					ArrayList<MoSmsCache.MoSms> fresh = new ArrayList<MoSmsCache.MoSms>();
					for (MoSmsCache.MoSms sms : MessageManager.searchMomoSms(mContext)) {
						if (known.containsKey(sms.getThreadId())) {
							continue;
						}
						try {
							ChatLocal chat = new ChatLocal(MoMoHttpApi.postIMMessageBySms(sms.getBody()));
							Chat c = chat.getChat();
							String uid = c.getSender() == null ? null : c.getSender().getId();
							sms.setUid(User.wrongUid(uid) ? "0" : uid);
							sms.setParse(true);
							chat.setState(chat.isOut() ? 3 : 1);
							RabbitDB.instance().addTalk(chat);
							chats.add(chat);
						} catch (MoMoException e) {
							Log.w(TAG, "sms of thread " + sms.getThreadId() + ": " + e.getCode());
						}
						fresh.add(sms);
					}
					if (!fresh.isEmpty()) {
						RabbitDB.instance().insertMomoSms(fresh);
						MoSmsCache.getInstance().reload();
					}
				} catch (Exception e) {
					Log.e(TAG, "task: " + e);
				} finally {
					synchronized (PendingMoSmsTask.this) {
						mRunning = false;
					}
				}
				if (l != null) {
					l.done(chats);
				}
			}
		}.start();
	}
}
