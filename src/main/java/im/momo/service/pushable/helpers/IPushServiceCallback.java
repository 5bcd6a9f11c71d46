package im.momo.service.pushable.helpers;

/** What an app hears from the push service: incoming messages and the outcome of its sends. */
public interface IPushServiceCallback {
	void onMessage(String header, byte[] content);

	void onMessageSendSuccess(String header, byte[] content);

	void onMessageSendFailure(String header, byte[] content);
}
