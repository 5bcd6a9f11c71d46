package cn.com.nd.momo.api.util;

/**
 * Logging of the app, through android.util.Log. A null message is logged as "null" (the
 * platform refuses it); the one-argument forms log under a common tag.
 */
public class Log {
	private static final String TAG = "app";

	public static void d(String tag, String msg) { android.util.Log.d(tag, text(msg)); }
	public static void i(String tag, String msg) { android.util.Log.i(tag, text(msg)); }
	public static void w(String tag, String msg) { android.util.Log.w(tag, text(msg)); }
	public static void e(String tag, String msg) { android.util.Log.e(tag, text(msg)); }
	public static void v(String tag, String msg) { android.util.Log.v(tag, text(msg)); }
	public static void i(String msg) { i(TAG, msg); }
	public static void e(String msg) { e(TAG, msg); }

	private static String text(String msg) {
		return msg == null ? "null" : msg;
	}
}
