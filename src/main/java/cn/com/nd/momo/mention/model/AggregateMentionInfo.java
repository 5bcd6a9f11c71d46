/*
 * Plain holder for one row of the grouped mention list: MentionSlideAdapter shows feedUid and
 * feedUrl as the avatar, realName, content and dateline as text, and looks up the unread count by
 * feedId.
 */
package cn.com.nd.momo.mention.model;

/**
 * The mentions of one status, shown as one row: the status text and its author.
 */
public class AggregateMentionInfo {
	/**
	 * Key of MentionSlideAdapter's unread counts, matched against MentionInfo.getFeedId().
	 */
	private String feedId;
	private String content;
	private String realName;
	private long dateline;
	private String client;
	private long feedUid;
	private String feedUrl;

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	/**
	 * MentionSlideAdapter returns the last item's value as where the next page starts.
	 */
	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public long getFeedUid() {
		return feedUid;
	}

	public void setFeedUid(long feedUid) {
		this.feedUid = feedUid;
	}

	/** Avatar URL of the status author. */
	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}
}
