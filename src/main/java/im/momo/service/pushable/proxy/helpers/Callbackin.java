package im.momo.service.pushable.proxy.helpers;

import im.momo.service.pushable.IMomoCallback;
import im.momo.service.pushable.proxy.types.SMSPFrame;
import im.momo.service.pushable.proxy.types.SMSPHeader;
import im.momo.service.pushable.proxy.types.SMSPMessageSubmitACK;
import im.momo.service.pushable.proxy.types.SMSPSubscribeACK;

import org.json.JSONArray;

/**
 * Service-side book-keeping of the push service: the apps' callbacks, their subscriptions and the
 * frames they are sending.
 */
public interface Callbackin {
	void addCallback(String appkey, IMomoCallback cb);

	void removeCallback(String appkey, IMomoCallback cb);

	/** An incoming message frame, routed by the header's subscribe ID. */
	void onMessage(String header, byte[] body);

	void addSubscribe(SMSPSubscribeACK subscribe);

	/** Returns the subscribe ID that was dropped, or null. */
	String removeSubscribeByAppkeyAndToken(String appkey, String token);

	SMSPSubscribeACK findSubscribeByAppkeyAndToken(String appkey, String token);

	/** Remembers subscriptions (objects with appkey and token) so they are made again after a reconnect. */
	void addSubscribeAuthInfo(JSONArray subs);

	JSONArray getSubscribedList();

	SMSPFrame createMessageFrame(String appkey, String token, String header, String receivers, byte[] message);

	void onMessageSendResponse(SMSPHeader header, SMSPMessageSubmitACK ack);

	int generateUpPackNumber();
}
