package im.momo.service.pushable.helpers;

import android.content.Context;
import android.util.Log;

import im.momo.service.pushable.IMomoCallback;
import im.momo.service.pushable.PushService;

import java.io.IOException;

import org.json.JSONArray;

/**
 * An app's handle to the push service, for one appkey. The service runs in the app's process,
 * so the handle talks to its instance directly.
 */
public class PushServiceBinder {
	private static final String TAG = "PushServiceBinder";
	private static PushServiceBinder sInstance;

	private final PushService service;
	private final String appkey;

	private PushServiceBinder(PushService service, String appkey) {
		this.service = service;
		this.appkey = appkey;
	}

	/** Starts the push service if needed; the handle is kept for instance(). */
	public static synchronized PushServiceBinder prepare(Context context, String appkey) {
		if (sInstance == null || !sInstance.appkey.equals(appkey)) {
			sInstance = new PushServiceBinder(PushService.get(context), appkey);
		}
		return sInstance;
	}

	/** The handle of the last prepare, or null before it. */
	public static synchronized PushServiceBinder instance() {
		return sInstance;
	}

	/**
	 * The callback hears the messages of every subscription of this appkey. An exception it throws
	 * is logged here, so one bad message does not make the service drop the subscription.
	 */
	public void registerCallback(final IPushServiceCallback cb) {
		service.addCallback(appkey, new IMomoCallback.Stub() {
			@Override
			public void onMessage(String header, byte[] body) {
				try {
					cb.onMessage(header, body);
				} catch (RuntimeException e) {
					Log.e(TAG, "callback failed on message: " + e);
				}
			}

			@Override
			public void onMessageSendSuccess(String header, byte[] body) {
				cb.onMessageSendSuccess(header, body);
			}

			@Override
			public void onMessageSendFailure(String header, byte[] body) {
				cb.onMessageSendFailure(header, body);
			}
		});
	}

	/** Subscriptions (SMSPSubscribeParser objects); they are made again after each reconnect. */
	public void subscribe(JSONArray subs) {
		service.subscribe(subs);
	}

	public void unsubscribe(JSONArray subs) {
		service.unsubscribe(subs);
	}

	/**
	 * Submits a message to the receivers ({"id":[uid, ...]}). Throws when the push server is not
	 * connected; the outcome arrives later through onMessageSendSuccess/Failure.
	 */
	public void sendMessage(String appkey, String token, String header, String receivers, byte[] body)
			throws IOException {
		service.sendMessage(appkey, token, header, receivers, body);
	}
}
