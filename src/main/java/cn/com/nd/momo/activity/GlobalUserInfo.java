/*
 * Keeps the signed-in user's identity, OAuth tokens and session state as process-wide statics
 * backed by ConfigHelper keys. checkLoginStatus loads those keys into memory, setters such as
 * setOAuthToken and setAvatar write through to storage, and logout clears memory and storage, then
 * wipes local databases and stops sync. It also defines the server endpoints, most of them built
 * from API when the class loads, plus status codes, sync timing counters and helpers for the
 * avatar, signature, phone numbers and web links. Methods that read mAppContext depend on
 * setAppContext having been called first.
 */
package cn.com.nd.momo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.DraftMgr;
import cn.com.nd.momo.dynamic.DynamicDB;
import cn.com.nd.momo.dynamic.DynamicMgr;
import cn.com.nd.momo.dynamic.ImageIOUtil;
import cn.com.nd.momo.friends.model.MyFriends;
import cn.com.nd.momo.manager.GroupContactManager;
import cn.com.nd.momo.sync.manager.SyncHistoryManager;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.util.HttpToolkit;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalUserInfo {
	public static final boolean debug = false;
	
	/**
	 * True only when the platform SDK level parses to 3 or 4; it is computed once, when the class
	 * loads.
	 */
	public static final boolean VERSION_SDK_15 = (Integer.parseInt(android.os.Build.VERSION.SDK) > 2 &&  Integer.parseInt(android.os.Build.VERSION.SDK) < 5) ;

	/**
	 * Application context stored by setAppContext; setOAuthToken, logout, the avatar and signature
	 * helpers and openMQAfterExit read it instead of a caller's context.
	 */
	public static Context mAppContext = null;
	
	public static long MY_CONTACT_ID = 0;

	public static final int FEED_GID = 136;
	
	/**
	 * In-memory copy of the user's avatar, filled by getFreshMyAvatar or saveMyAvatar and cleared
	 * when saveMyAvatar gets null.
	 */
	private static Bitmap	mMyAvatar = null;

	// 用户信息
	private static String mPhoneNumber =  "";
	private static String mTicket      =  "";
	private static String mUID         =  "";
	private static String mNAME 	   =  "";
	private static String mSessionID   =  "";
	/**
	 * Wall-clock milliseconds at the moment setSessionID last ran.
	 */
	private static long mSessionIDPeriod = 0L;
	private static final long SESSION_PERIOD_TIME = 1600000L;
	private static String mBlowFish    =  "";
	private static String mOAuthKey =  "";
	private static String mOAuthSecret =  "";
	
	private static ArrayList<MyFriends> mLstMayKnow = null;
	
	
	public static String getPhoneNumber() {
		return mPhoneNumber;
	}

	public static void setPhoneNumber(String mPhoneNumber) {
		GlobalUserInfo.mPhoneNumber = mPhoneNumber;
	}

	public static String getTicket() {
		return mTicket;
	}

	public static void setTicket(String mTicket) {
		GlobalUserInfo.mTicket = mTicket;
	}

	public static String getUID() {
		return mUID;
	}

	public static void setUID(String mUID) {
		GlobalUserInfo.mUID = mUID;
	}

	public static String getName() {
		return mNAME;
	}

	public static void setName(String mName) {
		GlobalUserInfo.mNAME = mName;
	}

	public static String getOAuthKey() {
		return mOAuthKey;
	}
	
	public static String getOAuthSecret() {
		return mOAuthSecret;
	}
	
	/**
	 * Updates the in-memory uid and OAuth pair and persists all three in one commit, so a later
	 * checkLoginStatus restores the same values.
	 */
	public static void setOAuthToken(String uid, String OAuthKey, String OAuthSecret) {
		ConfigHelper cHelper = ConfigHelper.getInstance(mAppContext);
		
		mUID = uid;
		mOAuthKey = OAuthKey;
		mOAuthSecret = OAuthSecret;
		cHelper.saveKey("uid", uid);
		cHelper.saveKey("oauth_key", OAuthKey);
		cHelper.saveKey("oauth_secret", OAuthSecret);
		cHelper.commit();
	}

	public static String getSessionID() {
		
		// setSessionID accepts null, so the getter turns it into an empty string and stores that
		// back; callers therefore never receive null.
		if (null == mSessionID) {
			mSessionID = "";
		}
		
		return mSessionID;
	}

	public static void setSessionID(String mSessionID) {
		
		GlobalUserInfo.mSessionID = mSessionID;
		
		Calendar cal = Calendar.getInstance(); 
		mSessionIDPeriod = cal.getTimeInMillis();
	}

	public static void setBlowFish(String strBlowFish) {
		mBlowFish = strBlowFish;
		
	}
	
	public static String getBlowFish() {
	   return mBlowFish;
	}

	// 初始化在线服务器地址，测试服务器地址
    public static String API  = System.getProperty("app.api", "http://v2.api.service.example");

	public static final String REGIST_URL              = API + "/register/verifycode.json";
	public static final String ACTIVE_URL              = API + "/register/create.json";
	public static final String LOGIN_URL               = API + "/login";
	public static final String TICKET_LOGIN            = API + "/ticket_login";

	public static final String IMAGE_URL               = API + "/photo/update_avatar.json";
	
	public static final String ACTIVITY_SYNC_URL = API + "/activity.json"; // 活动同步
	public static final String ACTIVITY_MEMBER_SYNC_URL = API + "/activity_member/"; // 活动成员
	public static final String ACTIVITY_DETAILS_SYNC_URL = API + "/activity/show/"; // 活动详情
	
	public static final String GROUP_SYNC_URL = API + "/group.json"; // 部落同步
	public static final String GROUP_SYNC_MEMBER_URL = API + "/group_contact/"; // 部落成员同步
	public static final String GROUP_SYNC_BATCH_CONTACTS_INFO_URL = API + "/group_contact/show_batch/"; // 批量获取联系人信息
	public static final String GROUP_SYNC_CONTACT_INFO_URL = API + "/group_contact/show/"; // 获取单个联系人信息
	
	public static final String MY_SIGNATURE_URL        = API + "/user/sign/show/";
	public static final String UPDATE_MY_SIGNATURE_URL = API + "/user/update_sign.json";
	public static final String USER_INFO_MYSELF_URL    = API + "/user/show.json";

	public static final String MESSAGE_URL			   = API + "/message.json";


	// 加好友申请页面
	public static final String AGREE_FRIEND_REQUEST			  					= API + "/message/agree_friend.json";
	public static final String IGNORE_FRIEND_REQUEST			  					= API + "/message/ignore_friend.json";

	public static final String AGREE_GROUP		  					= API + "/message/agree_group.json";
	public static final String IGNORE_GROUP			  			= API + "/message/ignore_group.json";

	public static final String AGREE_GROUP_ADMIN		  					= API + "/message/agree_group_admin.json";
	public static final String IGNORE_GROUP_ADMIN			  			= API + "/message/ignore_group_admin.json";
	
	/**
	 * The query string already starts here, so any further parameter must be appended with an
	 * ampersand.
	 */
	public static final String MENTION_GET_URL			  				= API + "/statuses/aboutme_alone.json" + "?new=0";
	public static final String GROUP_SMS_URL			               = API + "/sms/mass.json";

	// 检查是否是好友URL
	public static final String USER_INFO_CHECK_IS_FRIEND_URL   		   = API + "/friend/isfriend/";
	// 增加好友
	public static final String USER_INFO_ADD_FRIEND_URL        		   = API + "/friend/create/";
	// 介绍好友
	public static final String USER_INFO_INTRO_FRIEND_URL      		   = API + "/friend/introduce/";
	// 发送通信录到服务器
	public static final String SEND_ENCRYPT_URL                            = API + "/friend/encrypted_mining.json";
	// 获取可能认识
	public static final String GET_MAY_KNOW_URL                            = API + "/friend/pending.json";
	public static final String IGNORED_MAY_KNOW_URL                        = API + "/friend/ignored_pending.json";

	// 照片
	public static final String PHOTO_URL               = API + "/photo/bp_upload.json";
	public static final String PHOTO_ORIGIN_URL        = API + "/photo/origin.json";
	
	// 首页、个人页、部落页 消息流
	public static final String FEED_URL                = API + "/statuses/index.json";
	public static final String FEED_URL_TYPE           = API + "/statuses/type.json";
	public static final String GROUP_URL               = API + "/statuses/group.json";
	public static final String USER_URL                = API + "/statuses/user.json";
	public static final String ACTION_URL              = API + "/statuses/action.json";
	/**
	 * Holds a literal ":id" segment; nothing in this class substitutes it.
	 */
	public static final String STATUSES_DESTORY_URL    = API + "/statuses/destroy/:id.json";
	public static final String RECORD_URL              = API + "/record/create.json";
	public static final String PRAISE_URL              = API + "/praise/create.json";
	public static final String HIDE_URL                = API + "/statuses/hide.json";
	public static final String COMMENT_CREATE_URL      = API + "/comment/create.json";
	public static final String COMMENT_URL             = API + "/comment.json";
	

	public static final String FRIEND_URL              = API + "/friend.json";
	public static final String AVATAR_PREV_URL         = API + "/avatar";
	public static final String FAV_URL                 = API + "/statuses/store.json";

	// 消息路径
	public static final String MESSAGE_NEW_URL         = API + "/message/newmsg";
	// 检查升级路径
	public static final String UPGRADE                 = API + "/upgrade";

	
	/**
	 * Already carries a filter query parameter, so extra parameters need an ampersand.
	 */
	public static final String ACTIVITY                = API + "/activity.json?filter=all";
	public static final String SYS_FRIEND_AGREE        = API + "/message/agree_friend";
	public static final String SYS_FRIEND_IGNORE       = API + "/message/ignore_friend";
	public static final String SYS_GROUP_INVITE_AGREE  = API + "/message/agree_group";
	public static final String SYS_GROUP_INVITE_IGNORE = API + "/message/ignore_group";
	public static final String SYS_GROUP_ADMIN_AGREE   = API + "/message/agree_group_admin";
	public static final String SYS_GROUP_ADMIN_IGNORE  = API + "/message/ignore_group_admin";

	public static final String OAUTH_REQUEST_TOKEN     = API + "/oauth/request_token";
	public static final String OAUTH_AUTHORIZE         = API + "/oauth/authorize";
	public static final String OAUTH_ACCESS_TOKEN      = API + "/oauth/access_token";
	
	public static final int NET_SYNC_OK = 0;
	public static final int NET_SYNC_DOING = 1;

	/**
	 *0：未同步
	 */
	public static final int LOCAL_SYNC_NOT_START = 0;
	
	/**
	 *1：正在同步
	 */
	public static final int LOCAAL_SYNC_RUNNING = 1;
	
	/**
	 *2：同步完成
	 */
	public static final int LOCAL_SYNC_DONE = 2;
	private static final int SERVER_RET_EMPTY_SIGNATURE = 404;

	/**
	 * Only LOGIN_STATUS_UNLOGIN (0) counts as logged out in hasLogined; any other value is treated
	 * as logged in.
	 */
	public static int mLoginStatus = 0;// 0，未登录，1: 已登录
	// 程序是否在运行、是否在前台（随 action_app_status 广播发给服务）
	public static boolean inFront = false;
	public static boolean appAlive = false;
	public static int mLocalSyncStatus = LOCAL_SYNC_NOT_START;
	public static int mNetSyncStatus = NET_SYNC_OK;
	public static final int LOGIN_STATUS_UNLOGIN = 0;
	public static final int LOGIN_STATUS_LOGINED = 1;
	
	/**
	 * Loads the stored login flag, and only when it equals the text "1" also loads phone, name,
	 * uid, key, ticket, session and OAuth values into the statics. In the other branch the
	 * in-memory fields keep whatever they held, so a logged-out result does not clear them.
	 */
	public static int checkLoginStatus(Context context) {
		String strStatus;
		ConfigHelper cHelper = ConfigHelper.getInstance(context);
		
		strStatus = cHelper.loadKey("login_status");
		
		if (strStatus.equals(String.valueOf(LOGIN_STATUS_LOGINED))) {
			//登录状态
			mLoginStatus = LOGIN_STATUS_LOGINED;
			mPhoneNumber = cHelper.loadKey("phone_num");
			mNAME = cHelper.loadKey("realname");
			mUID = cHelper.loadKey("uid");
			mBlowFish = cHelper.loadKey("blow_fish");
			mTicket = cHelper.loadKey("ticket");
			mSessionID = cHelper.loadKey("session_id");
			mOAuthKey = cHelper.loadKey("oauth_key");
			mOAuthSecret = cHelper.loadKey("oauth_secret");
		} else {
			//未登录状态
			mLoginStatus = LOGIN_STATUS_UNLOGIN;
		}
		
		return mLoginStatus;
	}
	
	public static void setLoginStatus(int nStatus) {
		mLoginStatus = nStatus;
	}
	
	public static boolean hasLogined() {
		if (mLoginStatus == LOGIN_STATUS_UNLOGIN) {
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean hasLocalSyncDone() {
		if (mLocalSyncStatus == LOCAL_SYNC_DONE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resets the in-memory fields first, persists the empty values and the logged-out flag in a
	 * single commit, and then broadcasts the message-destroy action. After that it resets the
	 * dynamic store, stops sync, empties groups, activities, the may-know list, the avatar file,
	 * the local databases, the sync history and drafts. It returns true in every case that
	 * finishes.
	 */
	public static boolean logout(Context context) {
		Log.d("GlobalUserInfo", "logout");

		mLoginStatus = LOGIN_STATUS_UNLOGIN;
		mTicket = "";
		mUID = "";
		mPhoneNumber = "";
		mNAME = "";
		mSessionID = ""; //退出登录则移除session ID
		mBlowFish = "";
		mOAuthKey = "";
		mOAuthSecret = "";
		
		ConfigHelper cHelper = ConfigHelper.getInstance(context);
		cHelper.saveKey("uid", "");
		cHelper.saveKey("blow_fish", "");
		cHelper.saveKey("oauth_key", "");
		cHelper.saveKey("oauth_secret", "");
		cHelper.saveKey("ticket", "");
		cHelper.saveKey("session_id", "");
		cHelper.saveKey("login_status", String.valueOf(LOGIN_STATUS_UNLOGIN));
		cHelper.removeKey("sync_mode");
		cHelper.removeKey("send_encrypt_contact");
		cHelper.removeKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME);
		cHelper.removeKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_TYPE);
		cHelper.commit();

		context.sendBroadcast(new Intent(context.getString(R.string.action_message_destroy)));
		
		//数据库清除
		DynamicDB.initInstance(mAppContext);
		// DynamicDB.initInstance is called first so the instance exists before reset runs, using
		// the stored application context.
		DynamicDB.instance().reset();
		DynamicMgr.getInstance().reset();
		
		// Sets the stop flag and halts a running SyncManager sync before the group tables are
		// truncated below.
		stopSyncThread();
		
		// 清空分组（在停止同步之后）
		GroupContactManager.truncateAllGroup();
		GroupContactManager.truncateAllActivity();

		setFriendsMayKnow(null);
		
		// Passing null deletes the stored avatar file and clears the cached bitmap.
		saveMyAvatar(null, MyHomePageActivity.SIZE_FOR_MY_AVATAR);
		
		GlobalContactList.setContactDataDirty(true);
		
		SyncManager.getInstance().emptyAllMoMoDatabase();
		
		SyncHistoryManager.getInstance().delAllSyncHistory();
		
		DraftMgr.instance().deleteAll();
		return true;
	}
	/**
	 * Cache for the open_mq_after_exit setting: 0 means not read yet, 1 means false, 2 means true.
	 */
	public static int mOpenMQAfterExit = 0;
	public static void resetMQAfterExit() {
		mOpenMQAfterExit = 0;
	}
	/**
	 * On the first call (cache 0) it loads the boolean, returns it and stores 1 or 2. Example:
	 * stored true gives 2, so every later call returns true without reading config again until
	 * resetMQAfterExit sets the cache back to 0.
	 */
	public static boolean openMQAfterExit() {
		boolean bOpenMQ = false;
		
		switch (mOpenMQAfterExit) {
			case 1: {
				bOpenMQ = false;
				break;
			}
			case 2: {
				bOpenMQ = true;
				break;
			}
			default: {
				// 未读取过配置时从配置中加载并缓存结果
				bOpenMQ = ConfigHelper.getInstance(mAppContext).loadBooleanKey("open_mq_after_exit", false);
				mOpenMQAfterExit = (bOpenMQ == true) ? 2 : 1;
				break;
			}
		}

		return bOpenMQ;
	}

	public static boolean isNetSyncDoing() {
		if (mNetSyncStatus == NET_SYNC_DOING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The sync thread last passed to startSyncThread; it stays referenced after it finishes.
	 */
	private static Thread mSyncThread = null;
	private static boolean mStopSync = false;

	/**
	 * The flag is set even when no thread exists, so needStopSync reports true until the next
	 * startSyncThread. SyncManager.stopSync is only called when a thread was registered and a sync
	 * is reported in progress.
	 */
	private static void stopSyncThread() {
		mStopSync = true;
		
		if (mSyncThread != null) {
			if (SyncManager.getInstance().isSyncInProgress()) {
				Log.i("GlobalUserInfo", "stop sync thread.");
				
				SyncManager.getInstance().stopSync();
			}
		}
	}
	
	/**
	 * Returns the flag that stopSyncThread sets and startSyncThread clears, so code running a sync
	 * can check it and end early.
	 */
	public static boolean needStopSync() {
		return mStopSync;
	}
	
	/**
	 * Clears the stop flag before starting, so a stop from an earlier logout does not end the new
	 * run; Thread.start throws if the same thread object was already started.
	 */
	public static void startSyncThread(Thread thread) {
		mStopSync = false;
		
		mSyncThread = thread;
		mSyncThread.start();
	}
	
	public static void setAppContext(Context context) {
		mAppContext = context.getApplicationContext();
	}
	
	/**
	 * Decodes the file at external storage + APP_SDCARD_DIR + "avatar/0_" + the avatar size +
	 * ".jpg" and replaces the cache with the result, which is null when decoding fails.
	 */
	public static Bitmap getFreshMyAvatar() {
		mMyAvatar = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath() + APP_SDCARD_DIR + "avatar/" +
				 						  "0_" + MyHomePageActivity.SIZE_FOR_MY_AVATAR +".jpg");
		return mMyAvatar;
	}
	
	public static Bitmap getMyAvatarInMemory() {
		return mMyAvatar;
	}
	
	/**
	 * Delegates to saveMyAvatar with the home-page avatar size, so a null bitmap deletes the
	 * avatar.
	 */
	public static void setMyAvatar(Bitmap imgAvatar) {
		saveMyAvatar(imgAvatar, MyHomePageActivity.SIZE_FOR_MY_AVATAR);
	}
	
	// 我的头像地址，没有时为空串
	public static String getAvatar() {
		return ConfigHelper.getInstance(mAppContext).loadKey("avatar");
	}
	
	public static void setAvatar(String strAvatarUrl) {
		ConfigHelper.getInstance(mAppContext).saveKey("avatar", strAvatarUrl);
		ConfigHelper.getInstance(mAppContext).commit();
	}
	
	// 同步方式："1" 服务器和手机，"2" 仅手机
	public static String getSyncMode(Context context) {
		return ConfigHelper.getInstance(context).loadKey("sync_mode");
	}
	
	// inApp 为 true 时在程序内的网页中打开，否则交给浏览器
	public static void openMoMoUrl(Context context, String url, boolean inApp) {
		Intent intent;
		if (inApp) {
			intent = new Intent(context, WebViewActivity.class);
			intent.putExtra(WebViewActivity.EXTARS_WEBVIEW_URL, url);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		context.startActivity(intent);
	}
	
	// 只保留数字；11 位手机号前的国家码、拨号前缀（+86、0086、12520、17951 等）去掉
	public static String getCutMobile(Context context, String mobile) {
		if (mobile == null) {
			return "";
		}
		String cut = mobile.replaceAll("[^0-9]", "");
		if (cut.length() > 11 && cut.charAt(cut.length() - 11) == '1') {
			cut = cut.substring(cut.length() - 11);
		}
		return cut;
	}
	
	/**
	 * Deletion always reports true. Otherwise the bitmap is cached before writing, so the
	 * in-memory avatar changes even when saveBitmap returns false. The file uses id 0 with the
	 * given size under "avatar/".
	 */
	public static boolean saveMyAvatar(Bitmap imgAvatar, int nSize) {
		boolean bResult = false;
		
		if (null == imgAvatar) {
			//删除头像
			ImageIOUtil.deletePic(0, nSize, "avatar/");
			mMyAvatar = null;
			bResult = true;
		} else {
			mMyAvatar = imgAvatar;
			bResult = ImageIOUtil.saveBitmap(imgAvatar, 0, nSize, "avatar/");
		}
		
		return bResult;
	}
	
	public static final String SERVER_NUMBER_CHINA_MOBLE = "10600000000000001";
	public static final String SERVER_NUMBER_CHINA_UNICOM = "10600000000000002";
	public static final String SERVER_NUMBER_CHINA_TELECOM = "10600000000000003";

	/**
	 * Returns true only when the stored signature was updated. A success response with empty or
	 * missing "text" returns false and leaves the stored value alone. A 404 is treated as "no
	 * signature", so the stored key is removed and the result is true. A JSON parse error or any
	 * other code returns false.
	 */
	public static boolean getMySignatureFromServer() {

        String strSignatureUrl = MY_SIGNATURE_URL + getUID() + ".json";
        HttpToolkit http = new HttpToolkit(strSignatureUrl);
        
        String strSignature;
        int nRet = http.DoGet();
        if (nRet == HttpToolkit.SERVER_SUCCESS) {
        	JSONObject object;
        	
			try {
				object = new JSONObject(http.GetResponse());
			} catch (JSONException e) {

				Log.e(TAG, String.valueOf(e.getMessage()));
				return false;
			}
        	strSignature = object.optString("text");
        	if ("".equals(strSignature)) {
        		return false;
        	}
        } else if (nRet == SERVER_RET_EMPTY_SIGNATURE) {
        	strSignature = "";
        } else {
        	Log.e(TAG, "get signature failed return code: " + nRet);
        	return false;
        }
        
        if ("".equals(strSignature)) {
        	ConfigHelper.getInstance(mAppContext).removeKey("my_signature");
        } else {
        	ConfigHelper.getInstance(mAppContext).saveKey("my_signature", strSignature);
        }
        
        ConfigHelper.getInstance(mAppContext).commit();
        
        return true;
	}

	public static String getMySignatureFromMemory() {
		return ConfigHelper.getInstance(mAppContext).loadKey("my_signature");
	}

	/**
	 * Returns -1 for a null argument or a failure while building the JSON body; otherwise it
	 * returns the HTTP result code. The local copy is updated only when the post reports
	 * SERVER_SUCCESS, so a failed post leaves the previous signature in place.
	 */
	public static int setMySignature(String strSignature) {
		
		if (null == strSignature) {
			Log.e(TAG, "setMySignature get null parameter");
			return -1;
		}
		
        String strSignatureUrl = UPDATE_MY_SIGNATURE_URL;
        HttpToolkit http = new HttpToolkit(strSignatureUrl);

        JSONObject param = new JSONObject();
		try {
			param.put("text", strSignature);
	        param.put("source", "1");
		} catch (JSONException e) {
        	Log.e(TAG, "setMySignature: " + e.getMessage());
        	return -1;
		}

        int nRet = http.DoPost(param);
        if (nRet == HttpToolkit.SERVER_SUCCESS) {
        	ConfigHelper.getInstance(mAppContext).saveKey("my_signature", strSignature);
        	ConfigHelper.getInstance(mAppContext).commit();
        } else {
        	Log.d(TAG, "setMySignature http return: " + nRet);
        }
    
        return nRet;
	}
	
	public static ArrayList<MyFriends> getFriendsMayKnow() {
		return mLstMayKnow;
	}
	
	public static void setFriendsMayKnow(ArrayList<MyFriends> mLst) {
		mLstMayKnow = mLst;
	}
	
	
	private static final String TAG = "GlobalUserInfo";

	public static final String APP_SDCARD_DIR = "/momo/";
    public static final String IN_API = "http://192.168.94.26";
    public static final String OUT_API = "http://api.service.example";
    public static final String OUT_API_SIMULATE = "http://api.simulate.service.example";
    public static final String OUT_API_V2 = System.getProperty("app.api", "https://v2.api.service.example");
    public static final String SYNC_URL = "http://api.service.example/sync";
	public static final String API_TRANSFER = OUT_API_V2 + "/transfer/apiserver.php";

	//for sync
	public static long SyncTotalTime = 0;
	public static long SyncProcessTime = 0;//process data;
	public static long SyncDBTime = 0;
	public static long SyncGroupTime = 0;
	public static long SyncImageTime = 0;
	
	public static void initAllTimer() {
		SyncTotalTime = 0;
		SyncProcessTime = 0;
		SyncDBTime = 0;
		SyncGroupTime = 0;
		SyncImageTime = 0;
	}
	
	/**
	 * Network time is what remains of the total after the measured phases. Example: total 1000,
	 * process 200, DB 300, group 100, image 50 gives 350.
	 */
	public static long getNetWorkTime() {
		return SyncTotalTime - SyncProcessTime - SyncDBTime - SyncGroupTime - SyncImageTime;
	}
	
	/**
	 * Builds a transfer URL from API_TRANSFER, which uses OUT_API_V2 rather than API, with source
	 * fixed to 1, the current OAuth key and secret, and the timestamp in whole seconds
	 * (1700000000123 ms becomes 1700000000). It ends with the given class, id and web values. The
	 * values are appended as they are, with no encoding.
	 */
	public static String webReqestUrl(int typeId, long id, int web) {
		StringBuilder requestUrl = new StringBuilder(API_TRANSFER);
		requestUrl.append("?source=").append(1);
		requestUrl.append("&oauth_token=").append(GlobalUserInfo.getOAuthKey());
		requestUrl.append("&oauth_token_secret=").append(GlobalUserInfo.getOAuthSecret());
		requestUrl.append("&timestamp=").append(String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000L));
		requestUrl.append("&class=").append(typeId);
		requestUrl.append("&id=").append(id);
		requestUrl.append("&web=").append(web);
		return requestUrl.toString();
	}
}
