package im.momo.service.pushable.proxy.helpers;

/** Told by Callbackin when every callback of a subscription failed and the subscription was dropped. */
public interface CallbackinListener {
	void whenClientIsDead(String subID);
}
