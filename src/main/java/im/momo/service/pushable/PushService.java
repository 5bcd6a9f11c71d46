/*
 * The push service: holds the apps' callbacks and subscriptions (CallbackinImpl) and one TCP
 * connection to the push server, given by the system property "app.push" as host:port (default
 * push.service.example:8766). A reader thread connects, makes every remembered subscription again,
 * reads frames and hands them on; it reconnects 5 s after the connection is lost.
 *
 * Wire format, both ways, numbers big-endian (ByteConvert):
 *   frame = [2 bytes header length][header: JSON, UTF-8][4 bytes body length][body]
 * The header's "type" says what the frame is:
 *   subscribe      app -> server  body {"appkey","token","inclusive","businesses":[{"name"}]}
 *   subscribe_ack  server -> app  body {"appkey","token","result","sub_id"}; no sub_id = refused
 *   unsubscribe    app -> server  header "sub_id"; empty body
 *   submit         app -> server  (a header without "type" is a submit) header "sub_id", "up_seq"
 *                                 and the app's keys ("business_id", "contentType", "noack");
 *                                 body [2 bytes length][receivers {"id":[uid,...]}][4 bytes length][message]
 *   submit_ack     server -> app  header "sub_id", "up_seq", "timestamp"; body {"result":200}
 *   message        server -> app  header "sub_id" (the receiver's), "timestamp" and the app's keys;
 *                                 body = the message bytes
 */
package im.momo.service.pushable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import im.momo.service.pushable.proxy.helpers.CallbackinListener;
import im.momo.service.pushable.proxy.helpers.impl.CallbackinImpl;
import im.momo.service.pushable.proxy.parsers.json.SMSPHeaderParser;
import im.momo.service.pushable.proxy.types.SMSPFrame;
import im.momo.service.pushable.proxy.types.SMSPHeader;
import im.momo.service.pushable.proxy.types.SMSPMessageSubmitACK;
import im.momo.service.pushable.proxy.types.SMSPSubscribeACK;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service implements CallbackinListener {
	private static final String TAG = "PushService";
	public static final String DEFAULT_SERVER = "push.service.example:8766";
	private static final long RETRY_MS = 5000;

	/** The one instance of this process; the service Android creates adopts the role if it is free. */
	private static PushService sInstance;

	private final CallbackinImpl callbackin = new CallbackinImpl(this);
	/** All writes go through this one thread, in order, off the callers' threads. */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "push-writer");
			t.setDaemon(true);
			return t;
		}
	});
	private volatile boolean running;
	private Socket socket;
	private DataOutputStream out;

	/** The running instance, started (and the Android service asked for) on first use. */
	public static synchronized PushService get(Context context) {
		if (sInstance == null) {
			sInstance = new PushService();
			sInstance.begin();
			try {
				context.startService(new Intent(context, PushService.class));
			} catch (RuntimeException e) {
				Log.w(TAG, "push service not started: " + e.getMessage());
			}
		}
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (PushService.class) {
			if (sInstance == null) {
				sInstance = this;
				begin();
			}
		}
	}

	@Override
	public void onDestroy() {
		synchronized (PushService.class) {
			if (sInstance == this) {
				sInstance = null;
				running = false;
				close(socket);
				writer.shutdown();
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void addCallback(String appkey, IMomoCallback cb) {
		callbackin.addCallback(appkey, cb);
	}

	/** Remembers the subscriptions and, when connected, sends them now. */
	public void subscribe(JSONArray subs) {
		callbackin.addSubscribeAuthInfo(subs);
		for (int i = 0; i < subs.length(); i++) {
			JSONObject sub = subs.optJSONObject(i);
			if (sub != null) {
				trySend(frame(header(SMSPHeader.SUBSCRIBE, null), sub.toString().getBytes(StandardCharsets.UTF_8)));
			}
		}
	}

	public void unsubscribe(JSONArray subs) {
		if (subs == null) {
			return;
		}
		for (int i = 0; i < subs.length(); i++) {
			JSONObject sub = subs.optJSONObject(i);
			if (sub != null) {
				String subID = callbackin.removeSubscribeByAppkeyAndToken(sub.optString("appkey", null),
						sub.optString("token", null));
				if (subID != null) {
					trySend(frame(header(SMSPHeader.UNSUBSCRIBE, subID), new byte[0]));
				}
			}
		}
	}

	public void sendMessage(String appkey, String token, String header, String receivers, byte[] body)
			throws IOException {
		if (currentOut() == null) {
			throw new IOException("push server not connected");
		}
		SMSPFrame f = callbackin.createMessageFrame(appkey, token, header, receivers, body);
		if (f.getHeader() == null) {
			throw new IOException("bad push header: " + header);
		}
		send(f);
	}

	@Override
	public void whenClientIsDead(String subID) {
		trySend(frame(header(SMSPHeader.UNSUBSCRIBE, subID), new byte[0]));
	}

	private synchronized void begin() {
		if (!running) {
			running = true;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					readLoop();
				}
			}, "push-reader");
			t.setDaemon(true);
			t.start();
		}
	}

	private void readLoop() {
		while (running) {
			String server = System.getProperty("app.push", DEFAULT_SERVER);
			Socket s = null;
			try {
				int colon = server.lastIndexOf(':');
				s = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				synchronized (this) {
					socket = s;
					out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				}
				Log.i(TAG, "connected to " + server);
				resubscribe();
				while (running) {
					byte[] header = new byte[in.readUnsignedShort()];
					in.readFully(header);
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					onFrame(new String(header, StandardCharsets.UTF_8), body);
				}
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "push connection to " + server + " lost: " + e);
			} finally {
				close(s);
			}
			if (running) {
				try {
					Thread.sleep(RETRY_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** After a (re)connect: the old subscribe IDs are void, so every remembered subscription is made anew. */
	private void resubscribe() {
		JSONArray subs = callbackin.getSubscribedList();
		for (int i = 0; i < subs.length(); i++) {
			JSONObject sub = subs.optJSONObject(i);
			if (sub != null) {
				while (callbackin.removeSubscribeByAppkeyAndToken(sub.optString("appkey", null),
						sub.optString("token", null)) != null) {
				}
			}
		}
		subscribe(subs);
	}

	private void onFrame(String headerText, byte[] body) {
		try {
			SMSPHeader h = new SMSPHeaderParser().parse(new JSONObject(headerText));
			if (SMSPHeader.MESSAGE.equals(h.getType())) {
				callbackin.onMessage(headerText, body);
			} else if (SMSPHeader.SUBMIT_ACK.equals(h.getType())) {
				SMSPMessageSubmitACK ack = new SMSPMessageSubmitACK();
				ack.setResult(new JSONObject(new String(body, StandardCharsets.UTF_8)).optInt("result"));
				callbackin.onMessageSendResponse(h, ack);
			} else if (SMSPHeader.SUBSCRIBE_ACK.equals(h.getType())) {
				JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
				SMSPSubscribeACK ack = new SMSPSubscribeACK();
				ack.setAppkey(json.optString("appkey", null));
				ack.setToken(json.optString("token", null));
				ack.setSubscribeID(json.optString("sub_id", null));
				Log.i(TAG, "subscribe ack: " + json);
				callbackin.addSubscribe(ack);
			} else {
				Log.w(TAG, "unknown push frame: " + headerText);
			}
		} catch (JSONException e) {
			Log.w(TAG, "bad push frame: " + headerText + ": " + e.getMessage());
		}
	}

	private static SMSPHeader header(String type, String subID) {
		SMSPHeader h = new SMSPHeader();
		h.setType(type);
		h.setSubID(subID);
		return h;
	}

	private static SMSPFrame frame(SMSPHeader h, byte[] body) {
		SMSPFrame f = new SMSPFrame();
		try {
			f.setHeader(new SMSPHeaderParser().toJSONObject(h).toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		f.setHeaderLength((short) f.getHeader().length);
		f.setBody(body);
		f.setBodyLength(body.length);
		return f;
	}

	private synchronized DataOutputStream currentOut() {
		return out;
	}

	/** Sends when connected; otherwise the frame is dropped (subscriptions are made again on connect). */
	private void trySend(SMSPFrame f) {
		try {
			send(f);
		} catch (IOException e) {
			Log.i(TAG, "frame not sent: " + e.getMessage());
		}
	}

	private void send(final SMSPFrame f) throws IOException {
		final Socket s;
		final DataOutputStream o;
		synchronized (this) {
			s = socket;
			o = out;
		}
		if (o == null) {
			throw new IOException("push server not connected");
		}
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					o.writeShort(f.getHeaderLength());
					o.write(f.getHeader());
					o.writeInt(f.getBodyLength());
					o.write(f.getBody());
					o.flush();
				} catch (IOException e) {
					Log.w(TAG, "push write failed: " + e.getMessage());
					close(s);
				}
			}
		});
	}

	/** Closes the socket; forgets it only if it is still the current one. */
	private void close(Socket s) {
		synchronized (this) {
			if (s != null && s == socket) {
				socket = null;
				out = null;
			}
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
