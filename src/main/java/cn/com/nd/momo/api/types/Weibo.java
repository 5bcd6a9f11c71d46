package cn.com.nd.momo.api.types;

/**
 * A microblog account shown on a user card: the site type (compared case-insensitively with the
 * website labels) and the account URL.
 */
public class Weibo {
	public static final String SINA_WEIBO = "sina";
	public static final String TENCENT_WEIBO = "tencent";
	public static final String KAIXIN = "kaixin";

	private String type;
	private String url;

	public Weibo(String type, String url) {
		this.type = type;
		this.url = url;
	}

	public String getType() { return type; }
	public String getUrl() { return url; }
}
