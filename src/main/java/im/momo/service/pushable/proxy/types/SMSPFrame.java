package im.momo.service.pushable.proxy.types;

/** One frame on the push connection: header JSON bytes and body bytes with their lengths. */
public class SMSPFrame {
	private byte[] header;
	private short headerLength;
	private byte[] body;
	private int bodyLength;

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	public short getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(short headerLength) {
		this.headerLength = headerLength;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public int getBodyLength() {
		return bodyLength;
	}

	public void setBodyLength(int bodyLength) {
		this.bodyLength = bodyLength;
	}
}
