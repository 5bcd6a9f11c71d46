package cn.com.nd.momo.im.buss;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.parsers.json.GroupParser;
import cn.com.nd.momo.api.parsers.json.Parser;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.activity.MMSGalleryActivity;
import cn.com.nd.momo.im.activity.WebMapActivity;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.im.view.LocationSearchTextView.LocationSearchResult;
import cn.com.nd.momo.service.RabbitSetting;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

import com.android.mms.data.Telephony;
import com.android.mms.model.SlideshowModel;

/** Static helpers of the chat screens, the conversation list and the message service. */
public class IMUtil {
	private static final String TAG = "IMUtil";
	/** Map images, place search and coordinate correction; system property app.maps. */
	private static final String MAPS = System.getProperty("app.maps", "http://maps.example");
	private static final String DIR = Environment.getExternalStorageDirectory().getPath()
			+ GlobalUserInfo.APP_SDCARD_DIR;
	/** Pref key prefix: when an offline SMS last went to that uid (ms, as text). */
	private static final String SMS_TIME = "im_sms_time_";
	private static final long SMS_INTERVAL = 24L * 3600 * 1000;
	private static final String NAME_ASKED = "im_name_asked";
	private static final String[] STATES = { "", "", "", "已发送", "发送中", "已读", "发送失败", "已送达", "短信已发送",
			"短信发送失败", "短信发送中" };
	private static final String[] STATES_EN = { "unread", "read", "", "sent", "sending", "delivered", "failed",
			"inboxed", "sms sent", "sms failed", "sms sending" };

	public interface CheckNameListener {
		void onComplete();

		void onCancel();
	}

	// ---- strings and network

	public static boolean isEmptyString(String s) {
		return Utils.isEmpty(s);
	}

	public static boolean isNotEmptyString(String s) {
		return !isEmptyString(s);
	}

	public static boolean isNetworkAvaliable(Context context) {
		return HttpToolkit.getActiveNetWorkName(context) != null;
	}

	/** With showTip, a toast tells when there is no network. */
	public static boolean isNetworkAvaliable(Context context, boolean showTip) {
		boolean ok = isNetworkAvaliable(context);
		if (!ok && showTip) {
			Utils.displayToast(context, context.getString(R.string.imu_network_unavailable), Toast.LENGTH_SHORT);
		}
		return ok;
	}

	/** Tags removed, line breaks kept, entities decoded. */
	public static String noHTML(String s) {
		if (s == null) {
			return "";
		}
		return s.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
				.replace("&amp;", "&");
	}

	/** As noHTML, but a smiley image (&lt;img alt="[code]"&gt;) becomes its code. */
	public static String noHTMLButSmiley(String s) {
		return s == null ? "" : noHTML(s.replaceAll("(?i)<img[^>]*\\balt=\"([^\"]*)\"[^>]*>", "$1"));
	}

	/** Non-ASCII characters as \\uXXXX, so the JSON text is plain ASCII. */
	public static String convertToUnicode(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public static String convertToStringRepresentation(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB" };
		double v = bytes / 1024.0;
		int i = 0;
		while (v >= 1024 && i < units.length - 1) {
			v /= 1024;
			i++;
		}
		return String.format("%.1f %s", v, units[i]);
	}

	// ---- chats

	public static User myself() {
		User self = new User();
		self.setId(GlobalUserInfo.getUID());
		self.setName(GlobalUserInfo.getName());
		self.setMobile(GlobalUserInfo.getPhoneNumber());
		self.setAvatar(GlobalUserInfo.mAppContext == null ? null : GlobalUserInfo.getAvatar());
		return self;
	}

	/** A new chat from this account to the receiver: fresh id, kind "sms", this client's id. */
	public static ChatLocal basicChat(UserList receiver) {
		Chat chat = new Chat();
		chat.setId(UUID.randomUUID().toString());
		chat.setSender(myself());
		if (receiver != null) {
			chat.setReceiver(receiver);
		}
		chat.setClientid(MoMoHttpApi.APP_ID);
		chat.setTimestamp(System.currentTimeMillis());
		return new ChatLocal(chat);
	}

	/**
	 * The chat JSON of kind "mobile_sms" asking the server to send the chat to the other party's
	 * mobile; notes the time for that uid (see isSmsAble).
	 */
	public static String createMobileSms(ChatLocal chat) throws JSONException {
		Chat sms = basicChat(chat.getOther()).getChat();
		sms.setKind("mobile_sms");
		sms.setId(chat.getId());
		sms.setContent(chat.getContent());
		Context context = Utils.getContext();
		if (context != null) {
			ConfigHelper.getInstance(context).saveKey(SMS_TIME + chat.getOther().getId(),
					String.valueOf(sms.getTimestamp()));
		}
		return new ChatParser().toJSONObject(sms).toString();
	}

	/** Forgets the last offline SMS to uid, so its chats can go by SMS again. */
	public static void clearSmsTime(Context context, String uid) {
		ConfigHelper.getInstance(context).removeKey(SMS_TIME + uid);
	}

	/**
	 * An own chat to one user that the peer has not read (sent or inboxed) may go on by SMS, while
	 * SMS is on and no offline SMS went to that user within a day.
	 */
	public static boolean isSmsAble(ChatLocal chat) {
		if (!RabbitSetting.needSms || chat.isMmsSms() || !chat.isOut() || !chat.getReceiver().isSingle()
				|| (chat.getState() != 3 && chat.getState() != 7)) {
			return false;
		}
		Context context = Utils.getContext();
		String last = context == null ? "" : ConfigHelper.getInstance(context).loadKey(SMS_TIME + chat.getOther().getId());
		try {
			return last.length() == 0 || System.currentTimeMillis() - Long.parseLong(last) > SMS_INTERVAL;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/** The message as the service hands it to the screens: the chat JSON with its state and time. */
	public static JSONObject addInfoToMQMessage(JSONObject json, int state, long timestamp) {
		try {
			json.put("state", state).put("timestamp", timestamp);
		} catch (JSONException e) {
			Log.e(TAG, "addInfoToMQMessage: " + e);
		}
		return json;
	}

	/**
	 * GET /im/list.json → [chat...]: the server's recent chats of this account, stored in RabbitDB
	 * (incoming ones unread unless already stored). Returns the HTTP status, -1 for a bad body.
	 */
	public static int refreshIMList() {
		HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + "/im/list.json");
		int code = http.DoGet();
		if (code != HttpToolkit.SERVER_SUCCESS) {
			return code;
		}
		try {
			for (Chat c : new GroupParser<Chat>(new ChatParser()).parse(new JSONArray(http.GetResponse()))) {
				ChatLocal chat = new ChatLocal(c);
				if (!chat.isOut()) {
					chat.setState(0);
				}
				RabbitDB.instance().addTalk(chat);
			}
		} catch (JSONException e) {
			Log.e(TAG, "refreshIMList: " + e);
			return -1;
		}
		return code;
	}

	/**
	 * A system message from its push JSON (keys in snake case, "opt" an object or its text); null
	 * for a message of another kind (a chat).
	 */
	public static SysMessageInfo decodeSysMsg(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		if (o.has("kind") && !RabbitSetting.KIND_SYSTEM_MESSAGE.equals(o.getString("kind"))) {
			return null;
		}
		SysMessageInfo info = new SysMessageInfo(o.optInt("state"));
		info.setId(o.getLong("id"));
		info.setType(o.optInt("type"));
		info.setExtendType(o.optInt("extend_type"));
		// no note: "", which SysMessageInfo's texts show without the ",附言道：" suffix
		info.setExtend(o.isNull("extend") ? "" : o.getString("extend"));
		info.setServerText(Parser.str(o, "text"));
		info.setCreateTime(o.optLong("create_time"));
		info.setPorcessTime(o.optLong("process_time"));
		info.setSrcUid(o.optLong("src_uid"));
		info.setSrcName(Parser.str(o, "src_name"));
		info.setSrcAvatar(Parser.str(o, "src_avatar"));
		info.setOpt(o.isNull("opt") ? null : o.get("opt").toString());
		info.setNeedHandle(o.optBoolean("need_handle"));
		info.setHandle(o.optBoolean("handled"));
		info.setNew(o.optBoolean("is_new", true));
		return info;
	}

	/**
	 * Before a send: an account whose name is empty or its mobile number is asked once for a
	 * name (on handler's thread). OK saves it and completes; Cancel or Back cancels.
	 */
	public static void checkNameOfExperiences(final Context context, final CheckNameListener l, Handler handler) {
		final ConfigHelper config = ConfigHelper.getInstance(context);
		String name = GlobalUserInfo.getName();
		if ((isNotEmptyString(name) && !name.equals(GlobalUserInfo.getPhoneNumber()))
				|| config.loadBooleanKey(NAME_ASKED, false)) {
			l.onComplete();
			return;
		}
		config.saveBooleanKey(NAME_ASKED, true);
		Runnable ask = new Runnable() {
			public void run() {
				final EditText edit = new EditText(context);
				edit.setHint(R.string.imu_name_hint);
				new AlertDialog.Builder(context).setTitle(R.string.imu_name_title).setView(edit)
						.setPositiveButton(R.string.imu_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String n = edit.getText().toString().trim();
								if (n.length() > 0) {
									GlobalUserInfo.setName(n);
									config.saveKey("realname", n);
								}
								l.onComplete();
							}
						}).setNegativeButton(R.string.im_btn_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								l.onCancel();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								l.onCancel();
							}
						}).show();
			}
		};
		if (handler != null) {
			handler.post(ask);
		} else {
			ask.run();
		}
	}

	// ---- texts of a chat

	public static String chatContentToString(Context context, ChatLocal chat) {
		ChatContent c = chat.getContent();
		if (chat.isMms) {
			return context.getString(R.string.imu_mms);
		} else if (c instanceof ChatContent.Text) {
			return nonNull(((ChatContent.Text) c).getText());
		} else if (c instanceof ChatContent.LongText) {
			return nonNull(((ChatContent.LongText) c).getText());
		} else if (c instanceof ChatContent.MobileModify) {
			return nonNull(((ChatContent.MobileModify) c).getText());
		} else if (c instanceof ChatContent.Picture) {
			return context.getString(R.string.imu_picture);
		} else if (c instanceof ChatContent.Audio || c instanceof ChatContent.AudioFrame) {
			return context.getString(R.string.imu_audio);
		} else if (c instanceof ChatContent.Location) {
			return context.getString(R.string.imu_location) + nonNull(((ChatContent.Location) c).getAddress());
		} else if (c instanceof ChatContent.File) {
			return context.getString(R.string.imu_file) + nonNull(((ChatContent.File) c).getName());
		} else if (c instanceof ChatContent.Card) {
			return context.getString(R.string.imu_card);
		} else if (c instanceof ChatContent.Contact) {
			return context.getString(R.string.imu_contact) + nonNull(((ChatContent.Contact) c).getFormattedName());
		}
		return context.getString(R.string.im_unsupported);
	}

	/** The list-row text: a red "[草稿]" first when there is a draft, then the content without HTML. */
	public static CharSequence chatContentToSpannable(Context context, ChatLocal chat, boolean hasDraft) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (hasDraft) {
			sb.append(context.getString(R.string.imu_draft));
			sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.rad_not_join)), 0,
					sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sb.append(noHTML(chatContentToString(context, chat)));
	}

	public static CharSequence getStateLocale(int state) {
		return state >= 0 && state < STATES.length ? STATES[state] : "";
	}

	public static String getStateLocaleEn(int state) {
		return state >= 0 && state < STATES_EN.length ? STATES_EN[state] : String.valueOf(state);
	}

	public static int getStateColor(Context context, int state) {
		return context.getResources().getColor(state == 6 || state == 9 ? R.color.rad_not_join : R.color.font_gray);
	}

	public static String getClientName(int clientId) {
		if (clientId == MoMoHttpApi.APP_ID) {
			return "Android";
		}
		return clientId == 12 ? "短信" : "其他客户端";
	}

	// ---- files and media

	/** Not an http(s) url: a path of this device. */
	public static boolean isLocalUrl(String url) {
		return isNotEmptyString(url) && !url.startsWith("http://") && !url.startsWith("https://");
	}

	/** The url of the picture scaled to size px (a local path stays as it is). */
	public static String pictureUrl(String url, int size) {
		if (isEmptyString(url) || isLocalUrl(url)) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "size=" + size;
	}

	public static BitmapToolkit getPictureBitmapToolkit(String url) {
		return new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, url, "", BitmapToolkit.getSuffix(url));
	}

	public static BitmapToolkit getLocationBitmapToolkit(String url) {
		return new BitmapToolkit(DIR + "map", url, "", ".png");
	}

	/** The AMR file cached under a chat id (streamed audio) or an audio url. */
	public static BitmapToolkit getAudioBitmapToolkit(String chatIdOrUrl) {
		return new BitmapToolkit(DIR + "audio", chatIdOrUrl, "", ".amr");
	}

	/**
	 * Blocking: copies the picture of a camera (111) or gallery (222) result into the photo
	 * directory; returns its path, null when there is none.
	 */
	public static String onPhotoData(Activity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return null;
		}
		Uri uri = requestCode == 111 ? Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "camera-t.jpg"))
				: data == null ? null : data.getData();
		if (uri == null) {
			return null;
		}
		File out = new File(BitmapToolkit.DIR_MOMO_PHOTO, "local_" + System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			FileUtils.copyInputStreamToFile(in, out);
			return out.getAbsolutePath();
		} catch (Exception e) {
			Log.e(TAG, "onPhotoData " + uri + ": " + e);
			return null;
		}
	}

	/** Full screen, in a dialog; a tap closes it. */
	public static void showWholeImage(final Context context, ChatContent.Picture picture) {
		final BitmapToolkit bt = getPictureBitmapToolkit(picture.getUrl());
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final Bitmap bmp = bt.loadBitmapNetOrLocal();
				handler.post(new Runnable() {
					public void run() {
						if (bmp == null) {
							Utils.displayToast(context, context.getString(R.string.imu_image_fail), Toast.LENGTH_SHORT);
							return;
						}
						final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
						ImageView image = new ImageView(context);
						image.setImageBitmap(bmp);
						image.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.setContentView(image);
						dialog.show();
					}
				});
			}
		}.start();
	}

	public static void showLongText(Context context, ChatLocal chat) {
		new AlertDialog.Builder(context).setMessage(noHTMLButSmiley(chatContentToString(context, chat)))
				.setPositiveButton(R.string.imu_ok, null).show();
	}

	/** Hands the file's url to whatever app views its type (a browser downloads it). */
	public static void showFile(Context context, ChatContent.File file) {
		String url = file.getUrl();
		if (isEmptyString(url)) {
			return;
		}
		view(context, isLocalUrl(url) ? Uri.fromFile(new File(url)) : Uri.parse(url), file.getMime());
	}

	public static void playVideoOrAudio(Context context, Uri uri) {
		view(context, uri, context.getContentResolver().getType(uri));
	}

	/** ACTION_VIEW of the uri, with its MIME type when there is one. */
	private static void view(Context context, Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (isNotEmptyString(type)) {
			intent.setDataAndType(uri, type);
		} else {
			intent.setData(uri);
		}
		start(context, intent);
	}

	/** The MMS's slides, one page each (MMSGalleryActivity). */
	public static void showSlideShowH(Context context, Uri mmsUri) {
		start(context, new Intent(context, MMSGalleryActivity.class).setData(mmsUri));
	}

	/**
	 * Loads the MMS's slides from the provider and shows them. An MMS the phone has not fetched yet
	 * can only be fetched by the system messaging app, whose thread view is opened instead.
	 */
	public static void downloadMMS(final Context context, final ChatLocal chat) {
		if (chat.uri == null || chat.isDownloading) {
			return;
		}
		chat.isDownloading = true;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				SlideshowModel show = null;
				try {
					show = SlideshowModel.createFromMessageUri(context, chat.uri);
				} catch (Exception e) {
					Log.w(TAG, "mms " + chat.uri + ": " + e);
				}
				final SlideshowModel slides = show;
				handler.post(new Runnable() {
					public void run() {
						chat.isDownloading = false;
						chat.isDownloadfail = slides == null;
						if (slides != null) {
							chat.slideShow = slides;
							showSlideShowH(context, chat.uri);
						} else {
							Utils.displayToast(context, context.getString(R.string.imu_mms_not_downloaded),
									Toast.LENGTH_SHORT);
							IMUtil.start(context, new Intent(Intent.ACTION_VIEW,
									ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, chat.threadID)));
						}
					}
				});
			}
		}.start();
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Utils.displayToast(context, context.getString(R.string.imu_no_app), Toast.LENGTH_SHORT);
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	// ---- maps (MAPS host)

	/** Static map image: MAPS/staticmap?center=lat,lng&zoom=15&size=WxH&markers=lat,lng. */
	public static String gmapUrl(ChatContent.Location location, int w, int h) {
		String at = location.getLatitude() + "," + location.getLongitude();
		return MAPS + "/staticmap?center=" + at + "&zoom=15&size=" + w + "x" + h + "&markers=" + at;
	}

	/** Sized for a chat bubble on this screen. */
	public static String gmapUrl(ChatContent.Location location, Context context) {
		return gmapUrl(location, Utils.dipToPx(context, 200), Utils.dipToPx(context, 120));
	}

	public static String gmapUrl(ChatContent.Location location) {
		return gmapUrl(location, 400, 240);
	}

	/** GET MAPS/fix.json?lat=&lng= → {"latitude", "longitude"}: map-corrected coordinates; null on failure. */
	public static ChatContent.Location getFixedLocation(ChatContent.Location location) {
		if (location == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(read(MAPS + "/fix.json?lat=" + location.getLatitude() + "&lng="
					+ location.getLongitude()));
			ChatContent.Location fixed = new ChatContent.Location();
			fixed.setLatitude(o.getDouble("latitude"));
			fixed.setLongitude(o.getDouble("longitude"));
			fixed.setAddress(location.getAddress());
			fixed.setCorrect(true);
			return fixed;
		} catch (Exception e) {
			Log.w(TAG, "getFixedLocation: " + e);
			return null;
		}
	}

	/**
	 * GET MAPS/search.json?q=&lt;text&gt;[&lat=&lng=] → [{"name", "address", "latitude",
	 * "longitude"}]: places near center, in center's coordinates; empty on failure.
	 */
	public static Group<LocationSearchResult> getLocationSearchResult(ChatContent.Location center, String text,
			boolean isCorrect) {
		Group<LocationSearchResult> results = new Group<LocationSearchResult>();
		try {
			String url = MAPS + "/search.json?q=" + URLEncoder.encode(nonNull(text), "UTF-8");
			if (center != null) {
				url += "&lat=" + center.getLatitude() + "&lng=" + center.getLongitude();
			}
			JSONArray a = new JSONArray(read(url));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				LocationSearchResult r = new LocationSearchResult();
				r.setName(Parser.str(o, "name"));
				r.setAddress(Parser.str(o, "address"));
				r.setLatitude(o.getDouble("latitude"));
				r.setLongitude(o.getDouble("longitude"));
				r.setCorrect(isCorrect);
				results.add(r);
			}
		} catch (Exception e) {
			Log.w(TAG, "getLocationSearchResult: " + e);
		}
		return results;
	}

	/** WebMapActivity with the chat's JSON as extra "chat". */
	public static void showLocationDetail(Context context, ChatLocal chat) {
		try {
			start(context, new Intent(context, WebMapActivity.class).putExtra("chat",
					new ChatParser().toJSONObject(chat.getChat()).toString()));
		} catch (JSONException e) {
			Log.e(TAG, "showLocationDetail: " + e);
		}
	}

	/** Offers the other map apps (a geo: uri) for the location: the corrected one when fixedOk. */
	public static void showLocationSwitcher(Activity activity, ChatLocal chat, boolean fixedOk,
			ChatContent.Location location) {
		ChatContent.Location l = fixedOk || !(chat.getContent() instanceof ChatContent.Location) ? location
				: (ChatContent.Location) chat.getContent();
		if (l == null) {
			return;
		}
		String at = l.getLatitude() + "," + l.getLongitude();
		String label = isEmptyString(l.getAddress()) ? "" : "(" + Uri.encode(l.getAddress()) + ")";
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + at + "?q=" + at + label));
		start(activity, Intent.createChooser(view, activity.getString(R.string.imu_open_with)));
	}

	private static String read(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return IOUtils.toString(conn.getInputStream(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
