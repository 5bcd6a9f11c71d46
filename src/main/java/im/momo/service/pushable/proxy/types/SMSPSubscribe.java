/*
 * Carries one subscription request as plain properties that callers set and read: the app key, the
 * user's token, an inclusive flag and a group of SMSPBusiness entries.
 */
package im.momo.service.pushable.proxy.types;

/** A subscription request: the app, the user's token and the businesses wanted. */
public class SMSPSubscribe {
	private String appkey;
	private String token;
	private boolean inclusive;
	/**
	 * Starts as a new empty group, so getBusinessGroup returns a group that can be filled until
	 * setBusinessGroup replaces it with whatever value it is given.
	 */
	private Group<SMSPBusiness> businessGroup = new Group<SMSPBusiness>();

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

	public boolean isInclusive() {
		return inclusive;
	}

	public void setInclusive(boolean inclusive) {
		this.inclusive = inclusive;
	}

	public Group<SMSPBusiness> getBusinessGroup() {
		return businessGroup;
	}

	public void setBusinessGroup(Group<SMSPBusiness> businessGroup) {
		this.businessGroup = businessGroup;
	}
}
