package im.momo.service.pushable.proxy.helpers.types;

/** An app's user: appkey and token. Equal when both are equal, so fresh instances find map entries. */
public class UserOfApp {
	private String appkey;
	private String token;

	public UserOfApp setAppkey(String appkey) {
		this.appkey = appkey;
		return this;
	}

	public UserOfApp setToken(String token) {
		this.token = token;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserOfApp)) {
			return false;
		}
		UserOfApp u = (UserOfApp) o;
		return same(appkey, u.appkey) && same(token, u.token);
	}

	@Override
	public int hashCode() {
		return (appkey == null ? 0 : appkey.hashCode()) * 31 + (token == null ? 0 : token.hashCode());
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
