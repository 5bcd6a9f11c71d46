/*
 * Plain holder for one mention: Util.decode fills every field but read from server JSON, and
 * MentionDetailListActivity keeps the mentions whose feedId equals its status id and counts and
 * marks those not yet read.
 */
package cn.com.nd.momo.mention.model;

/**
 * One @-mention: a comment that names the user, with the comment it answers (srcComment).
 * kind 1, 3 and 4 shorten the source text on screen; kind 4 cannot be replied to.
 */
public class MentionInfo {
	/**
	 * Passed with feedId to MentionSlideManager.setReadState when the detail screen marks this
	 * mention read.
	 */
	private String id;
	/**
	 * Groups mentions by status: the detail screen filters on it with equals, and
	 * MentionSlideAdapter counts unread mentions per value.
	 */
	private String feedId;
	private String commentId;
	private String commentUserName;
	private long commentUserId;
	private String commentUserAvatar;
	private String comment;
	private String srcComment;
	/**
	 * 0 when the decoded JSON has no "kind".
	 */
	private int kind;
	/**
	 * Milliseconds, as decoded; 0 when the JSON has no "dateline".
	 */
	private long dateline;
	private String groupName;
	/**
	 * Starts false and Util.decode leaves it so; MentionDetailListActivity counts only mentions
	 * where it is false, then asks the manager to mark them read.
	 */
	private boolean read;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getCommentUserName() {
		return commentUserName;
	}

	public void setCommentUserName(String commentUserName) {
		this.commentUserName = commentUserName;
	}

	public long getCommentUserId() {
		return commentUserId;
	}

	public void setCommentUserId(long commentUserId) {
		this.commentUserId = commentUserId;
	}

	public String getCommentUserAvatar() {
		return commentUserAvatar;
	}

	public void setCommentUserAvatar(String commentUserAvatar) {
		this.commentUserAvatar = commentUserAvatar;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getSrcComment() {
		return srcComment;
	}

	public void setSrcComment(String srcComment) {
		this.srcComment = srcComment;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
