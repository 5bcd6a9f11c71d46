/*
 * Holds one chat message as mutable fields with no logic. A new Chat starts with kind sms, a fresh
 * receiver list, no id, sender or content, and a timestamp, state and clientid of 0.
 */
package cn.com.nd.momo.api.types;

/** A chat message as it travels between clients and the server (see ChatParser). */
public class Chat {
	private String id;
	/** "sms" (to each receiver), "group_sms", "mobile_sms". */
	private String kind = "sms";
	private User sender;
	/**
	 * Not null on a new Chat, but setReceiver may replace it with null.
	 */
	private UserList receiver = new UserList();
	private ChatContent content;
	/** Milliseconds. */
	private long timestamp;
	private int state, clientid;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKind() { return kind; }
	public void setKind(String kind) { this.kind = kind; }
	public User getSender() { return sender; }
	public void setSender(User sender) { this.sender = sender; }
	public UserList getReceiver() { return receiver; }
	public void setReceiver(UserList receiver) { this.receiver = receiver; }
	public ChatContent getContent() { return content; }
	public void setContent(ChatContent content) { this.content = content; }
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public int getClientid() { return clientid; }
	public void setClientid(int clientid) { this.clientid = clientid; }
}
