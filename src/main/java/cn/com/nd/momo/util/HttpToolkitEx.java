package cn.com.nd.momo.util;

import org.json.JSONObject;

import android.os.Handler;

/**
 * Asynchronous HttpToolkit requests: each runs on its own thread and its result is handed to
 * the callback on the Handler's thread.
 */
public class HttpToolkitEx {

	public interface HttpResponse {
		void onResponse(int retCode, String retContent);
	}

	public static void get(Handler handler, String url, HttpResponse response) {
		run(handler, url, false, null, response);
	}

	public static void post(Handler handler, String url, JSONObject body, HttpResponse response) {
		run(handler, url, true, body, response);
	}

	private static void run(final Handler handler, final String url, final boolean post, final JSONObject body,
			final HttpResponse response) {
		new Thread() {
			public void run() {
				HttpToolkit http = new HttpToolkit(url);
				final int code = post ? http.DoPost(body) : http.DoGet();
				final String content = http.GetResponse();
				handler.post(new Runnable() {
					public void run() {
						response.onResponse(code, content);
					}
				});
			}
		}.start();
	}
}
