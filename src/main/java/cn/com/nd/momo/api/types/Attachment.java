package cn.com.nd.momo.api.types;

/** An uploaded file: its server id and url. */
public class Attachment {
	private String id, url;

	public void setID(String id) { this.id = id; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
}
