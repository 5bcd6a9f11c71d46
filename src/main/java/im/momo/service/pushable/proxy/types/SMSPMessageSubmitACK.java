package im.momo.service.pushable.proxy.types;

/** The server's answer to a submitted message; result 200 means accepted. */
public class SMSPMessageSubmitACK {
	private int result;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
