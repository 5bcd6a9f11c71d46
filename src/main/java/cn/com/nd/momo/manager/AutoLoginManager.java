package cn.com.nd.momo.manager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.HttpToolkit;

/**
 * Logs in again with the ticket of the last login (TICKET_LOGIN) and stores a login answer where
 * GlobalUserInfo.checkLoginStatus reads it.
 */
public class AutoLoginManager {
    private static final String TAG = "AutoLoginManager";

    private static AutoLoginManager mInstance = null;

    private Context mContext;

    /** true: ask the server even when a login is already loaded. */
    private boolean mForce;

    private AutoLoginManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AutoLoginManager GetInstance(Context context, boolean bForce) {
        if (mInstance == null) {
            mInstance = new AutoLoginManager(context);
        }
        mInstance.mForce = bForce;
        return mInstance;
    }

    /** Blocking. true when a login is in place afterwards. */
    public boolean startLogin() {
        if (!mForce && GlobalUserInfo.hasLogined()) {
            return true;
        }
        String strTicket = ConfigHelper.getInstance(mContext).loadKey("ticket");
        if ("".equals(strTicket)) {
            Log.i(TAG, "no ticket stored");
            return false;
        }
        JSONObject param = new JSONObject();
        try {
            param.put("ticket", strTicket);
        } catch (JSONException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return false;
        }
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.TICKET_LOGIN);
        int nRet = http.DoPost(param);
        if (nRet != HttpToolkit.SERVER_SUCCESS) {
            Log.e(TAG, "ticket login return: " + nRet + " " + http.GetResponse());
            return false;
        }
        return saveLogin(mContext, http.GetResponse());
    }

    /**
     * Stores a login answer {uid, oauth_key, oauth_secret, session_id, ticket, blow_fish, name,
     * mobile} and loads it into GlobalUserInfo. false when the answer is not one.
     */
    public static boolean saveLogin(Context context, String strResponse) {
        JSONObject json;
        try {
            json = new JSONObject(strResponse);
        } catch (JSONException e) {
            Log.e(TAG, "bad login answer: " + strResponse);
            return false;
        }
        String strUid = json.optString("uid");
        if ("".equals(strUid)) {
            return false;
        }
        GlobalUserInfo.setAppContext(context);
        GlobalUserInfo.setOAuthToken(strUid, json.optString("oauth_key"), json.optString("oauth_secret"));
        ConfigHelper cHelper = ConfigHelper.getInstance(context);
        cHelper.saveKey("session_id", json.optString("session_id"));
        cHelper.saveKey("ticket", json.optString("ticket"));
        cHelper.saveKey("blow_fish", json.optString("blow_fish"));
        cHelper.saveKey("phone_num", json.optString("mobile"));
        cHelper.saveKey("realname", json.optString("name"));
        cHelper.saveKey("login_status", String.valueOf(GlobalUserInfo.LOGIN_STATUS_LOGINED));
        cHelper.commit();
        GlobalUserInfo.checkLoginStatus(context);
        Log.i(TAG, "logged in as " + strUid);
        return true;
    }
}
