package cn.com.nd.momo.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.util.Log;

/**
 * Blocking HTTP client for one URL. Each request returns the HTTP status (-1 when the server
 * cannot be reached) and keeps the body, error bodies included, for GetResponse(). When logged
 * in, requests carry the OAuth key as "Authorization: OAuth &lt;key&gt;".
 */
public class HttpToolkit {
	private static final String TAG = "HttpToolkit";
	public static final int SERVER_SUCCESS = 200;

	private final String mUrl;
	private byte[] mBody;

	public HttpToolkit(String url) {
		mUrl = url;
	}

	public int DoGet() {
		return request("GET", null, null);
	}

	public int DoPost(JSONObject body) {
		return request("POST", "application/json; charset=utf-8", bytes(body == null ? "{}" : body.toString()));
	}

	public int DoPostByteArray(ByteArrayEntity entity) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			entity.writeTo(out);
		} catch (Exception e) {
			Log.e(TAG, "entity: " + e);
			return -1;
		}
		return request("POST", "application/octet-stream", out.toByteArray());
	}

	/** The body of the last reply as text, "" when there was none. */
	public String GetResponse() {
		try {
			return mBody == null ? "" : new String(mBody, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	/** GET the url as a picture; null when it fails. */
	public Bitmap DownLoadBitmap() {
		byte[] data = DownLoadBytes();
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** GET the url's bytes; null unless the status is 200. */
	public byte[] DownLoadBytes() {
		return DoGet() == SERVER_SUCCESS ? mBody : null;
	}

	/** POSTs the picture bytes; returns the url the server gives ("src"), null when it fails. */
	public String uploadBitmap(byte[] image) {
		if (request("POST", "application/octet-stream", image) != SERVER_SUCCESS) {
			return null;
		}
		try {
			String url = new JSONObject(GetResponse()).optString("src");
			return url.length() > 0 ? url : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** POSTs {"small", "big"}: the two avatars as Base64 JPEG. Returns the status. */
	public int uploadMyAvatar(Bitmap small, Bitmap big) {
		try {
			JSONObject body = new JSONObject();
			body.put("small", jpeg(small));
			body.put("big", jpeg(big));
			return DoPost(body);
		} catch (Exception e) {
			Log.e(TAG, "avatar: " + e);
			return -1;
		}
	}

	public static String getActiveNetWorkName(Context context) {
		return Utils.getActiveNetWorkName(context);
	}

	public static boolean isWifiEnable(Context context) {
		return Utils.isWifiEnable(context);
	}

	private static String jpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	private static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private int request(String method, String contentType, byte[] body) {
		mBody = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			String key = GlobalUserInfo.getOAuthKey();
			if (key != null && key.length() > 0) {
				conn.setRequestProperty("Authorization", "OAuth " + key);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				try {
					mBody = IOUtils.toByteArray(in);
				} finally {
					in.close();
				}
			}
			return status;
		} catch (Exception e) {
			Log.e(TAG, method + " " + mUrl + ": " + e);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
