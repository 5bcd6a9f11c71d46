/*
 * Pairs a sender and receiver with a client id and an optional nested Status, whose numeric type
 * is what the status checks read.
 */
package cn.com.nd.momo.api.types;

/** A delivery receipt for a chat message (kind "roger"). */
public class Roger {
	private String receiver, sender;
	private int client_id;
	private Status status;

	public String getReceiver() { return receiver; }
	public void setReceiver(String receiver) { this.receiver = receiver; }
	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public int getClient_id() { return client_id; }
	public void setClient_id(int client_id) { this.client_id = client_id; }
	/** May be null. */
	public Status getStatus() { return status; }
	public void setStatus(Status status) { this.status = status; }

	public static class Status {
		/**
		 * Each is* method tests type for equality with exactly one of these codes, so any other
		 * value, including the default 0 of a fresh Status, makes all four checks false.
		 */
		public static final int INBOXED = 3, RECEIVED = 4, SMS_SENT = 8, SMS_ERROR = 9;

		private int type;
		/** Id of the chat message the receipt is about. */
		private String id;

		public int getType() { return type; }
		public void setType(int type) { this.type = type; }
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public boolean isMsgReceived() { return type == RECEIVED; }
		public boolean isMsgInboxed() { return type == INBOXED; }
		public boolean isSmsSend() { return type == SMS_SENT; }
		public boolean isSmsError() { return type == SMS_ERROR; }
	}
}
