package im.momo.service.pushable.proxy.types;

/**
 * Header of a push frame. The type says what the frame is; subID names the subscription it
 * belongs to, upSeq pairs a submitted message with its ACK, timestamp is the server's time (ms).
 * businessId, contentType and noack are the app's own keys and travel with the message.
 */
public class SMSPHeader {
	public static final String SUBSCRIBE = "subscribe";
	public static final String SUBSCRIBE_ACK = "subscribe_ack";
	public static final String UNSUBSCRIBE = "unsubscribe";
	public static final String SUBMIT = "submit";
	public static final String SUBMIT_ACK = "submit_ack";
	public static final String MESSAGE = "message";

	private String type = SUBMIT;
	private String subID;
	private int upSeq;
	private long timestamp;
	private String businessId;
	private String contentType;
	private int noack;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubID() {
		return subID;
	}

	public void setSubID(String subID) {
		this.subID = subID;
	}

	public int getUpSeq() {
		return upSeq;
	}

	public void setUpSeq(int upSeq) {
		this.upSeq = upSeq;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getNoack() {
		return noack;
	}

	public void setNoack(int noack) {
		this.noack = noack;
	}
}
