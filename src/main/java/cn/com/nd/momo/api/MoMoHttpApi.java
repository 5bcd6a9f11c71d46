package cn.com.nd.momo.api;

import java.net.URLEncoder;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.graphics.Bitmap;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.parsers.json.GroupParser;
import cn.com.nd.momo.api.types.Attachment;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.util.HttpToolkit;

/**
 * The chat and account calls of the HTTP API, under GlobalUserInfo.API (read at each call).
 * Every call blocks; a reply other than 200 throws MoMoException(status, body), a reply that
 * cannot be read throws MoMoException(e) (code 0). Chats travel as ChatParser JSON.
 */
public class MoMoHttpApi {
	/** This client's id: "source" of uploads and the clientid of the chats it sends. */
	public static int APP_ID = 1;

	/** Server environment: IN = LAN servers, OUT = public servers, SIMULATE = test servers. */
	public enum MOMO_CONFIG_TYPE {
		IN, OUT, SIMULATE
	}

	/** From system property app.config (IN, OUT or SIMULATE), OUT by default. */
	public static MOMO_CONFIG_TYPE configType = MOMO_CONFIG_TYPE.valueOf(System.getProperty("app.config", "OUT"));

	/** POST /im/send.json with the chat; returns the server's stored copy. */
	public static Chat postIMSendMessage(Chat chat) throws MoMoException {
		try {
			return chat(post("/im/send.json", new ChatParser().toJSONObject(chat)));
		} catch (JSONException e) {
			throw new MoMoException(e);
		}
	}

	/** POST /im/sms.json {"text"}: the chat an SMS from the service number links to. */
	public static Chat postIMMessageBySms(String smsText) throws MoMoException {
		return chat(post("/im/sms.json", json("text", smsText)));
	}

	/** GET /im/sms_count.json → {"count"}: how many SMS the server sent for this user. */
	public static int getSmsCount() throws MoMoException {
		return object(get("/im/sms_count.json")).optInt("count");
	}

	/** POST /weibo/bind.json {"site", "account", "password", "follow"}. */
	public static void bindWeibo(String site, String account, String password, boolean followOfficial)
			throws MoMoException {
		try {
			post("/weibo/bind.json", json("site", site).put("account", account).put("password", password)
					.put("follow", followOfficial));
		} catch (JSONException e) {
			throw new MoMoException(e);
		}
	}

	/** A picture, through the chunked upload of PhotoUpLoad (RequestUrl.PHOTO_URL). */
	public static Attachment upLoadPhoto(byte[] jpeg) throws MoMoException {
		return PhotoUpLoad.upLoadPhotoByte(jpeg);
	}

	/** POST /audio/upload.json with the AMR bytes → {"src"}; returns the url. */
	public static String upLoadAutioFile(byte[] amr) throws MoMoException {
		HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + "/audio/upload.json");
		return src(check(http, http.DoPostByteArray(new ByteArrayEntity(amr))));
	}

	/** POST /card/send.json {"uid"}: records that the own card went to this user. */
	public static void postUserSendCard(String receiverUid) throws MoMoException {
		post("/card/send.json", json("uid", receiverUid));
	}

	/** GET /im/history.json?uid=&lt;ids&gt; → [chat...]: the server's chats with these users. */
	public static Group<Chat> getIMMore(UserList other) throws MoMoException {
		try {
			String body = get("/im/history.json?uid=" + URLEncoder.encode(other.getId(), "UTF-8"));
			return new GroupParser<Chat>(new ChatParser()).parse(new JSONArray(body));
		} catch (Exception e) {
			throw e instanceof MoMoException ? (MoMoException) e : new MoMoException(e);
		}
	}

	/** POST /im/delete.json {"ids": [chat id...]}. */
	public static void postIMDelete(Group<Chat> chats) throws MoMoException {
		JSONArray ids = new JSONArray();
		for (Chat chat : chats) {
			ids.put(chat.getId());
		}
		try {
			post("/im/delete.json", new JSONObject().put("ids", ids));
		} catch (JSONException e) {
			throw new MoMoException(e);
		}
	}

	/** POST /im/delete_all.json {"uid": ids}: the whole conversation with these users. */
	public static void postIMDeleteAll(UserList other) throws MoMoException {
		post("/im/delete_all.json", json("uid", other.getId()));
	}

	/** POST /photo/avatar.json {"small", "big"} (Base64 JPEG) → {"src"}: the new small avatar url. */
	public static String uploadMyAvatar(Bitmap small, Bitmap big) throws MoMoException {
		HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + "/photo/avatar.json");
		return src(check(http, http.uploadMyAvatar(small, big)));
	}

	private static String get(String path) throws MoMoException {
		HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + path);
		return check(http, http.DoGet());
	}

	private static String post(String path, JSONObject body) throws MoMoException {
		HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + path);
		return check(http, http.DoPost(body));
	}

	private static String check(HttpToolkit http, int status) throws MoMoException {
		if (status != HttpToolkit.SERVER_SUCCESS) {
			throw new MoMoException(status, http.GetResponse());
		}
		return http.GetResponse();
	}

	private static JSONObject json(String key, Object value) throws MoMoException {
		try {
			return new JSONObject().put(key, value);
		} catch (JSONException e) {
			throw new MoMoException(e);
		}
	}

	private static JSONObject object(String body) throws MoMoException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new MoMoException(e);
		}
	}

	private static Chat chat(String body) throws MoMoException {
		try {
			return new ChatParser().parse(object(body));
		} catch (JSONException e) {
			throw new MoMoException(e);
		}
	}

	private static String src(String body) throws MoMoException {
		String url = object(body).optString("src");
		if (url.length() == 0) {
			throw new MoMoException(400, body);
		}
		return url;
	}
}
