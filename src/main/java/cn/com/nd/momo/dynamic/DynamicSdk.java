package cn.com.nd.momo.dynamic;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.HttpToolkit;

/**
 * The status-feed calls to the server. Each blocks and returns the HTTP status and the body.
 */
public class DynamicSdk extends AbsSdk {
	private static final String TAG = "DynamicSdk";

	public DynamicSdk() {
	}

	/**
	 * A page of the statuses of USER_URL; query is "?user_id=&lt;uid&gt;", timeParam "downtime" (older
	 * than time) or "uptime" (newer than time).
	 */
	public SdkResult getDynamic(String query, int pageSize, String timeParam, long time) {
		return get(GlobalUserInfo.USER_URL + query + "&count=" + pageSize + "&" + timeParam + "=" + time);
	}

	/** One status; on 200 the object is its DynamicItemInfo. */
	public SdkResult getDynamicContentOpt(String sid, String feedId) throws JSONException {
		SdkResult result = get(GlobalUserInfo.API + "/statuses/show/" + feedId + ".json?sid=" + sid);
		if (result.ret == HttpToolkit.SERVER_SUCCESS) {
			result.object = new DynamicItemInfo(new JSONObject(result.response));
		}
		return result;
	}

	/** Praises the status feedId of the user uid. */
	public SdkResult postDynamicPrise(long uid, String feedId) {
		return post(GlobalUserInfo.PRAISE_URL, body(feedId, "owner_id", uid));
	}

	public SdkResult postDynamicDelete(String sid, String feedId) {
		return post(GlobalUserInfo.STATUSES_DESTORY_URL.replace(":id", feedId) + "?sid=" + sid, body(feedId, null, null));
	}

	/** Turns the favourite mark of the status over: storaged is its present state. */
	public SdkResult postDynamicFav(String sid, int storaged, String feedId) {
		return post(GlobalUserInfo.FAV_URL + "?sid=" + sid, body(feedId, "store", storaged == 0 ? 1 : 0));
	}

	/** Turns the hidden mark of the status over: hided is its present state. */
	public SdkResult postDynamicHide(String feedId, int hided) {
		return post(GlobalUserInfo.HIDE_URL, body(feedId, "hide", hided == 1 ? 0 : 1));
	}

	/**
	 * Comments of a status: flag "pre" = the first count after startCreateTime, "next" = the last
	 * count before it (all when 0). The body is a JSON array.
	 */
	public SdkResult getDynamicComment(int count, String flag, String startCreateTime, String feedId) {
		return get(GlobalUserInfo.COMMENT_URL + "?statuses_id=" + feedId + "&count=" + count + "&" + flag + "="
				+ startCreateTime);
	}

	private static JSONObject body(String feedId, String key, Object value) {
		JSONObject body = new JSONObject();
		try {
			body.put("statuses_id", feedId).putOpt(key, value);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return body;
	}

	private static SdkResult get(String url) {
		HttpToolkit http = new HttpToolkit(url);
		return result(http.DoGet(), http, url);
	}

	private static SdkResult post(String url, JSONObject body) {
		HttpToolkit http = new HttpToolkit(url);
		return result(http.DoPost(body), http, url);
	}

	private static SdkResult result(int ret, HttpToolkit http, String url) {
		SdkResult result = new SdkResult();
		result.ret = ret;
		result.response = http.GetResponse();
		Log.i(TAG, url + " -> " + ret);
		return result;
	}
}
