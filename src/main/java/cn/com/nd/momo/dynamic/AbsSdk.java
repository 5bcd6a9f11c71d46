package cn.com.nd.momo.dynamic;

/**
 * Base of the status-feed HTTP calls: holds the result type every call returns.
 */
public abstract class AbsSdk {

	/** Result of one call: HTTP status, body, and the parsed object where the call parses one. */
	public static class SdkResult {
		public int ret;
		public String response;
		public Object object;

		public SdkResult() {
		}
	}
}
