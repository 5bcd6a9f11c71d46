package im.momo.service.pushable.proxy.types;

/** The server's answer to a subscription; the subscribe ID is null when it was refused. */
public class SMSPSubscribeACK {
	private String appkey;
	private String token;
	private String subscribeID;

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSubscribeID() {
		return subscribeID;
	}

	public void setSubscribeID(String subscribeID) {
		this.subscribeID = subscribeID;
	}
}
