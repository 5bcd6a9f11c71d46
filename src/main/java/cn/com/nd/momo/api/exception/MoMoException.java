package cn.com.nd.momo.api.exception;

/** A failed server call: the HTTP or error code and the response body (or message). */
public class MoMoException extends Exception {
	private static final long serialVersionUID = 1L;

	private int code;

	public MoMoException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public MoMoException(String msg) {
		super(msg);
	}

	public MoMoException(Exception e) {
		super(e.getMessage(), e);
	}

	public int getCode() { return code; }

	/** The body or message, often JSON {"error": "<code>:<text>"}. */
	public String getSimpleMsg() { return getMessage(); }
}
