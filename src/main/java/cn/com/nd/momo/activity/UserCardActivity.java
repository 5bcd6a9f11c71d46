/*
 * Shows one person's card inside the hosting activity, using one of three panels: an invite or
 * no-card panel, a read-only card built by UserCardView for robots and other users, or an editable
 * card for the signed-in user. The constructor picks the data source: a database cache, a fetch by
 * user id, or a fetch by mobile number. Worker threads write results into shared fields, then post
 * a message so mHandler redraws through initData on its own thread. On the editable card, a row
 * click opens alertDialog, which copies the card, changes one field and calls updateUserCard; the
 * server's answer returns through the handler.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.DigitsKeyListener;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.types.Weibo;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.buss.MSConvManager;
import cn.com.nd.momo.im.buss.MoSmsCache;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.manager.AvatarManager;
import cn.com.nd.momo.manager.CardManager;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.view.CustomImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A LinearLayout that inflates user_card_activity into itself and handles clicks on its own rows.
 * The context it is given is cast to Activity, and in initData to ContactFragmentActivity, so it
 * must be an instance of that activity.
 */
public class UserCardActivity extends LinearLayout implements View.OnClickListener {

	private static final String TAG = "UserCardActivity";

	/**
	 * Label stored beside a phone number added through the phone dialog; it goes into the phone
	 * label list at the same position as the new number.
	 */
	private static final String PHONE_DEFAULT_TYPE = "cell";
	/**
	 * Label stored beside an email added through the email dialog, in the email label list at the
	 * same position.
	 */
	private static final String EMAIL_DEFAULT_TYPE = "internet";
	/**
	 * Dialog ids are the switch keys of alertDialog. WEIBO_ADD_DIALOG_ID opens a picker that calls
	 * alertDialog again with the Sina or Tencent id, and an id with no case shows nothing.
	 */
	static final int EMAIL_DIALOG_ID = 1;
	static final int CHANGE_MOBILE_DIALOG_ID = 2;
    static final int SEX_DIALOG_ID = 3;
    static final int BIRTHDAY_DIALOG_ID = 4;
    static final int NAME_DIALOG_ID = 5;
    static final int NOTE_DIALOG_ID = 6;
    static final int PHONE_DIALOG_ID = 7;
    static final int SINA_WEIBO_DIALOG_ID = 8;
    static final int TENCENT_WEIBO_DIALOG_ID = 9;
    static final int RESIDENCE_DIALOG_ID = 10;
    static final int ORGANIZATION_DIALOG_ID = 11;
    static final int WEIBO_ADD_DIALOG_ID = 12;
    
    /**
     * Loading dialog for card fetches. getUserCardFromServer shows it only when asked, and the
     * MSG_GET_USER_INFO handler dismisses it whether or not the fetch succeeded.
     */
    private Dialog mAvatarDialog = null;
    /**
     * Progress dialog for the update, send-card and bind requests. Each request replaces it, and
     * the request's worker thread dismisses it after queuing the result message.
     */
    private ProgressDialog m_progressDlg = null;

    private LayoutInflater mInflater = null;
    /**
     * Read-only card view that initData builds for robots and other users; onDestroy forwards to
     * it.
     */
    private UserCardView mUserCardView = null;
    private CustomImageView mImgAvatar = null;
    private TextView mtxtCompleted = null;
    private TextView mTxtSyncCount = null;
    private TextView mTxtSex = null;
    private TextView mTxteditAvatar = null;
    
    private RelativeLayout mHeaderLayout;
    private LinearLayout mBasicInfoLayout;
    private LinearLayout mWeiboLayout;
    private LinearLayout mPhoneAndEmailLayout;
    private LinearLayout mLocationLayout;
    private LinearLayout mNoteLayout;
    

    private Context mContext;
    
    /**
     * User passed to the constructor. initData overwrites its id with mUserId before handing it to
     * UserCardView, so an id found by the mobile lookup reaches that view.
     */
    private User mUser = null;
    /**
     * Numeric user id. It stays 0 when the given id is not numeric, which sends the constructor to
     * the mobile-number path and makes initData show the invite panel.
     */
    private long mUserId = 0;
    private String mUserName = "";
    private boolean mIsRobot = false;
    /**
     * True when mUserId equals the signed-in uid. It decides between the editable card and the
     * read-only one, and whether the SMS count is fetched.
     */
    private boolean mMyself = false;
    /**
     * Conversation thread id found for the user's mobile number. initData checks it against the
     * MoSmsCache map to choose the no-card tip.
     */
    private long mThreadID = 0;
    /**
     * SMS total from MoMoHttpApi, fetched only for the signed-in user and formatted into the card
     * header.
     */
    private int mSmsCount = 0;
    
    /**
     * Avatar bitmap loaded by a fetch thread. When it is null, initData hands the URL to the image
     * view to load instead.
     */
    private Bitmap mAvatarBmp = null;
    /**
     * Card currently shown. Fetch threads replace it, and initData draws from it alone.
     */
    private Contact mContactInfo = new Contact();
    /**
     * Outgoing copy for one edit: resetUpdateContact refills it from mContactInfo, a dialog
     * changes one field or list entry, and updateUserCard sends it.
     */
    private Contact mUpdateContact = new Contact();

    /**
     * Site, account and password taken from a weibo dialog; the bindWeibo worker thread reads
     * them.
     */
    private String mWeiboSite = "";
    private String mWeiboAccount = "";
    private String mWeiboPassword = "";
    private boolean mIsFollowMoMo = true;
    
    /**
     * Index of the phone or email row being edited. A value of -1 makes the phone and email
     * dialogs append a new entry instead of replacing one. onClick sets it from the row tag, and
     * the add-more menu resets it.
     */
    private int mcurrentIndex = -1;
    /**
     * Completion percentage from the card; the header bar width is scaled by it. A negative value
     * on the card keeps the previous one.
     */
    private int mCompleted = 0;
    /**
     * Set when the name dialog submits. On a successful update, the handler writes the new name to
     * ConfigHelper under "realname" and to GlobalUserInfo, then clears it; a missing network also
     * clears it.
     */
    private boolean mEditName = false;
    /**
     * Whether the first fetch by user id, made when nothing is cached, shows the loading dialog.
     */
    private boolean mShowDialog = true;
    /**
     * Set at the start of each fetch thread and cleared by the MSG_GET_USER_INFO handler;
     * onCardSwitched reads it to warn that a fetch is still running.
     */
    private boolean mIsDownloadCard = false;    // 是否正在下载名片
    /**
     * Written by the send-card listener and read when MSG_SEND_CARD arrives, to pick the toast
     * text.
     */
    private boolean mSendCardSuccess = false;
    
    /**
     * Message codes for mHandler. Worker threads send one of these with a status in arg1, where
     * 200 means success.
     */
    public static final int MSG_GET_USER_INFO = 2;
    public static final int MSG_CHECK_IS_FRIEND = 3;
    public static final int MSG_UPDATE_USER_CARD = 6;
    public static final int MSG_BIND_WEIBO = 7;
    public static final int MSG_CHANGE_MOBILE = 8;
    public static final int MSG_SAVE_TO_CONTACT = 9;
    public static final int MSG_SEND_CARD = 10;
    public static final int MSG_HIDE_SOFT_INPUT = 11;
    
    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds this
     * view. All worker results reach the views and dialogs through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_USER_CARD:
                // On success it shows a toast and fetches the card again without the loading
                // dialog, so the screen is redrawn from the server's copy.
                if (msg.arg1 == 200) {
                    Utils.displayToast(getResources().getString(R.string.txt_user_card_update_success), Toast.LENGTH_SHORT);
                    getUserCardFromServer(false);
                    // Only a name edit is copied into local settings. It uses mUpdateContact,
                    // which still holds the name that was submitted.
                    if (mEditName) {
                        ConfigHelper cHelper = ConfigHelper.getInstance(mContext);
                        cHelper.saveKey("realname", mUpdateContact.getName());
                        GlobalUserInfo.setName(mUpdateContact.getName());
                        mEditName = false;
                    }
                    
                } else {
                    // Chooses the failure text. A JSON response shows its "error" field; text that
                    // is not JSON is shown as is; a missing or empty response, or one with no
                    // error text, gives the stock failure string. Example: {"error":"busy"} shows
                    // busy.
                    String error = mContext.getString(R.string.txt_user_card_update_failed);
                    Bundle bundle = msg.getData();
                    if (bundle != null && bundle.containsKey("response")) {
                        String response = bundle.getString("response");
                        if (response != null && response.length() != 0) {
                            try {
                                JSONObject js_error = new JSONObject(response);
                                error = js_error.optString("error");
                                if (error == null || error.length() == 0) {
                                    error = mContext.getString(R.string.txt_user_card_update_failed);
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                                error = response;
                            }
                        }
                    }
                    Utils.displayToast(error, Toast.LENGTH_SHORT);
                }
                break;
            case MSG_BIND_WEIBO:
                // For binding, arg1 is 200 after MoMoHttpApi.bindWeibo returns, or the exception's
                // code otherwise; a code of 0 gets the stock failure message.
                if (msg.arg1 == 200) {
                    Utils.displayToast(getResources().getString(R.string.txt_user_card_bind_weibo_success), Toast.LENGTH_SHORT);
                    getUserCardFromServer(false);
                } else {
                    if (msg.arg1 == 0) {
                        Utils.displayToast(getResources().getString(R.string.txt_user_card_bind_weibo_failed),Toast.LENGTH_SHORT);
                    } else {
                        // Any other code expects the exception text in the bundle under
                        // "response". Its JSON "error" field is shown, and text that is not JSON
                        // falls back to the stock failure message.
                        String response = msg.getData().get("response").toString();
                        try {
                            JSONObject js_error = new JSONObject(response);
                            Utils.displayToast(js_error.optString("error"), Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            Utils.displayToast(getResources().getString(R.string.txt_user_card_bind_weibo_failed),Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
            case MSG_CHANGE_MOBILE:
                // Same status handling as binding, applied to a mobile change and its own
                // messages.
                if (msg.arg1 == 200) {
                    Utils.displayToast(getResources().getString(R.string.txt_user_card_change_mobile_success), Toast.LENGTH_SHORT);
                } else {
                    if (msg.arg1 == 0) {
                        Utils.displayToast(getResources().getString(R.string.txt_user_card_change_mobile_failed),Toast.LENGTH_SHORT);
                    } else {
                        String response = msg.getData().get("response").toString();
                        try {
                            JSONObject js_error = new JSONObject(response);
                            Utils.displayToast(js_error.optString("error"), Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            Utils.displayToast(getResources().getString(R.string.txt_user_card_change_mobile_failed),Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
            case MSG_GET_USER_INFO:
                // The fetch is over whatever its status, so the flag and the loading dialog are
                // cleared before deciding whether to redraw.
                mIsDownloadCard = false;
                if (mAvatarDialog.isShowing()){
                    mAvatarDialog.dismiss();
                }
                if (msg.arg1 == 200) {
                    // 成功，则对数据进行初始化，否则不处理
                    initData();
                }
                break;
            case MSG_SEND_CARD:
                // The toast reflects mSendCardSuccess as the send-card listener left it; the
                // default text is the failure message.
                String showTip = mContext.getString(R.string.txt_user_card_send_card_failed);
                if (mSendCardSuccess) {
                    showTip = mContext.getString(R.string.txt_user_card_send_card_success);
                }
                Utils.displayToast(showTip, Toast.LENGTH_SHORT);
                break;
            case MSG_HIDE_SOFT_INPUT:
                // Queued by hideSoftInput after its 100 ms delay. Setting the host window's soft
                // input mode to always hidden closes a keyboard left open by a dialog.
                Log.e(TAG, "soft input hide");
                ((Activity) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Reads the id, name and flags and prepares the loading dialog, then starts any fetch it
     * needs. After that it inflates the layout and draws once with the data at hand; a fetch
     * result arrives later as MSG_GET_USER_INFO and redraws.
     */
    public UserCardActivity(Context context, AttributeSet attrs, User user, boolean isRobot, boolean showDialog) {
        super(context, attrs);
        mContext = context;
        mUser = user;
        try {
            // A non-numeric id is logged and leaves mUserId at 0, which routes to the
            // mobile-number branch below.
            mUserId = Long.valueOf(user.getId());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        mIsRobot = isRobot;
        mUserName = user.getName();
        mShowDialog = showDialog;
        mAvatarDialog = new Dialog(mContext, R.style.popu_contact_avatar_dialog);
        mAvatarDialog.setContentView(R.layout.contact_info_avatar);
        
        // Only positive, non-robot ids are loaded here. Robots are drawn by UserCardView, and an
        // id of 0 or less that has a mobile number is resolved through the mobile lookup.
        if (mUserId > 0) {
            if (!mIsRobot) {
                long currentUid = -1;
                // The signed-in uid defaults to -1 when it is absent or not numeric, so it cannot
                // match a positive mUserId.
                if (GlobalUserInfo.getUID() != null) {
                    try {
                        currentUid = Long.valueOf(GlobalUserInfo.getUID());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Contact contact = null;
                // Another user's card is looked up in the local database first; the user's own
                // card is never taken from there.
                if (mUserId != currentUid) {
                    contact = CardManager.getInstance().getCardFromDababaseByUserId(mUserId);
                } else {
                    // 是自己的名片，实时去获取
                    mMyself = true;
                }
                
                if (contact != null) {
                    mContactInfo = contact;
                    long nowTime = System.currentTimeMillis();
                    // 1296000000 ms is 15 days. A cached card whose modify date is older than that
                    // is shown at once and refreshed quietly: a card modified 20 days ago triggers
                    // a fetch, one modified 3 days ago does not.
                    if (mContactInfo.getModifyDate() + 1296000000L < nowTime) {
                     // 缓存数据时间过长，需要立即获取最新名片数据
                        getUserCardFromServer(false);
                    }
                } else {
                    // With nothing cached, a fetch starts only when a network is active; otherwise
                    // the card stays empty until it is refreshed.
                    String net = Utils.getActiveNetWorkName(mContext);
                    if (net != null) {
                        getUserCardFromServer(mShowDialog);
                    }
                }
            }
        } else if (mUser.getMobile() != null && mUser.getMobile().length() > 0) {
            // The thread id is looked up before the fetch, so initData can tell whether a
            // conversation exists for this number.
            mThreadID = MSConvManager.getThreadIDByReceiver(mContext, UserList.createSingle(mUser));
            getUserCardFromServerByMobile();
        }
        
        // Inflation and the first initData run after any fetch thread has started, so the first
        // draw uses cached or empty data and the handler message redraws it.
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.user_card_activity, this);
        
        initData();
    }
    
    
    /**
     * Resolves a card from the user's name and mobile number on a worker thread, then fills
     * mUserId, mMyself, the avatar and the SMS count. These fields must be set before the message
     * is posted, because initData uses them to choose the panel.
     */
    private void getUserCardFromServerByMobile() {
        
        new Thread() {
            public void run() {
                mIsDownloadCard = true;
                Message msg=new Message();
                CardManager cardManager = CardManager.getInstance();
                Map <String,Object> userData = cardManager.getUserCardByMobile(mContext,mUser.getName(),mUser.getMobile());
                
                // arg1 carries the lookup status. Anything but 200 logs the exception text and
                // still posts the message, so the handler clears the loading state.
                int responseCode = Integer.valueOf(userData.get(CardManager.KEY_RESPONSE_STATUS).toString());
                msg.what = MSG_GET_USER_INFO;
                msg.arg1 = responseCode;
                
                if ( 200 != responseCode) {
                    String excpetion_text = userData.get(CardManager.KEY_RESPONSE_EXCPETION_TEXT).toString();
                    Log.e(TAG,excpetion_text);
                    mHandler.sendMessage(msg);
                } 
                else {
                    // The card stored under KEY_RESPONSE_CONTENT replaces the shown one; a null
                    // result becomes an empty Contact below.
                    mContactInfo = (Contact) userData.get(CardManager.KEY_RESPONSE_CONTENT);
                    if (mContactInfo != null) {
                        mUserId = mContactInfo.getUid();
                        long currentUid = -1;
                        if (GlobalUserInfo.getUID() != null) {
                            try {
                                currentUid = Long.valueOf(GlobalUserInfo.getUID());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // mMyself is worked out again from the resolved uid, because the
                        // constructor could not know it for a user known only by mobile number.
                        if (mUserId == currentUid) {
                            mMyself = true;
                        } else {
                            mMyself = false;
                        }

                        if (mContactInfo.getAvatar() != null) {
                            String avatarUrl = mContactInfo.getAvatar().getServerAvatarURL();
                            if (avatarUrl != null && avatarUrl.length() > 0) {
                                // Asks for the _130.jpg variant of the avatar instead of _48.jpg:
                                // a URL ending in u1_48.jpg becomes one ending in u1_130.jpg. A
                                // URL without that suffix passes through unchanged.
                                avatarUrl = avatarUrl.replace("_48.jpg", "_130.jpg");
                                mAvatarBmp = AvatarManager.getAvaterBitmap(mUserId, avatarUrl);
                                if (mAvatarBmp == null) {
                                    Log.e(TAG, "loadBitmapNetOrLocal(" + avatarUrl + ") return null");
                                }
                            }
                        }
                    } else if (mContactInfo == null){
                        mContactInfo = new Contact();
                    }

                    // 获取现有短信总数
                    if (mMyself) {
                        // The SMS count is fetched only for the signed-in user. A failure is
                        // logged and leaves the previous count.
                        try {
                            mSmsCount = MoMoHttpApi.getSmsCount();
                        } catch (MoMoException e) {
                            Log.e(e.getCode() + e.getSimpleMsg());
                        }
                    }

                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }
    
    
    /**
     * Fetches the card for mUserId on a worker thread, optionally behind the loading dialog, and
     * posts MSG_GET_USER_INFO with the status; the handler redraws only on 200. For the signed-in
     * user, it also stores the server's avatar URL and name in GlobalUserInfo.
     */
    public void getUserCardFromServer(boolean showDialog) {
        
        // The loading text is made visible on every call, but the dialog itself shows only when
        // requested and not already on screen.
        mAvatarDialog.findViewById(R.id.txt_loadimg).setVisibility(View.VISIBLE);
        if (!mAvatarDialog.isShowing() && showDialog) {
            mAvatarDialog.show();
        }
        
        new Thread() {
            public void run() {
                mIsDownloadCard = true;
                // 获取短信总数
                if (mMyself) {
                    try {
                        mSmsCount = MoMoHttpApi.getSmsCount();
                    } catch (MoMoException e) {
                        Log.e(e.getCode() + e.getSimpleMsg());
                    }
                }
                Message msg=new Message();
                CardManager cardManager = CardManager.getInstance();
                Map <String,Object> userData = cardManager.retrieveUserCard(mUserId);
                
                // The status stays 0 when it is missing or not numeric, and the handler treats
                // that as a failure.
                int responseCode = 0;
                try {
                    responseCode = Integer.valueOf(userData.get(CardManager.KEY_RESPONSE_STATUS).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                msg.what = MSG_GET_USER_INFO;
                msg.arg1 = responseCode;
                
                if ( 200 != responseCode) {
                    String excpetion_text = userData.get(CardManager.KEY_RESPONSE_EXCPETION_TEXT).toString();
                    Log.e(TAG,excpetion_text);
                    mHandler.sendMessage(msg);
                } 
                else {
                    Contact contact = (Contact) userData.get(CardManager.KEY_DATA);
                    // A 200 reply without card data still produces an empty Contact, so initData
                    // has non-null data to read.
                    mContactInfo = (contact != null) ? contact : new Contact();

                    if (mContactInfo != null && mContactInfo.getAvatar() != null) {
                        String avatarUrl = mContactInfo.getAvatar().getServerAvatarURL();
                        if (avatarUrl != null && avatarUrl.length() > 0) {
                            // GlobalUserInfo gets the original URL, before the suffix swap below.
                            if (mMyself) {
                                GlobalUserInfo.setAvatar(avatarUrl);
                            }
                            avatarUrl = avatarUrl.replace("_48.jpg", "_130.jpg");
                            mAvatarBmp = AvatarManager.getAvaterBitmap(mUserId, avatarUrl);
                            if (mAvatarBmp == null) {
                                Log.e(TAG, "loadBitmapNetOrLocal(" + avatarUrl + ") return null");
                            }
                        }
                    } else if (mContactInfo == null) {
                        mContactInfo = new Contact();
                    }

                    // Only a non-empty name replaces the name stored globally.
                    if (mMyself && mContactInfo.getName() != null && mContactInfo.getName().length() > 0) {
                        GlobalUserInfo.setName(mContactInfo.getName());
                    }

                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }
    
    /**
     * Reloads the robot's web page with the URL it currently shows. Nothing happens when there is
     * no web view or it has no URL yet.
     */
    public void refreshRobotFromServer() {
        WebView webView = (WebView) findViewById(R.id.webview_robot);
        if (webView != null) {
            final String url = webView.getUrl();
            if (url != null && url.length() > 0) {
                // Posted to the web view's queue; the URL is read again inside the runnable.
                webView.post(new Runnable() {
                    public void run() {
                        try {
                            String url = webView.getUrl();
                            Log.i("UserCardActivity","url:" + url);
                            webView.loadUrl(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Rebuilds the visible panel from mContactInfo and the flags. It can run several times, so
     * each section clears its children before adding rows. It returns early for the invite panel
     * and for the read-only card, so only the signed-in user's card reaches the editable rows.
     */
    private void initData() {
        // 设置邀请地图的显示与否
        View inviteView = findViewById(R.id.layout_invite);
        // The invite panel is hidden by default and shown only by the check below.
        inviteView.setVisibility(View.GONE);
        
        if (!mIsRobot) {
            long currentUid = -1;
            if (GlobalUserInfo.getUID() != null) {
                try {
                    currentUid = Long.valueOf(GlobalUserInfo.getUID());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            
            // 设置邀请地图的显示与否
            if (mUserId == currentUid) { // 是自己的
                // The user's own card skips the invite check and goes to the editable card.
                mMyself = true;
            } else if (mUserId < 1 // 这个非moMo应用app里的人，就算有id也是瞎编的，所以从userId来判断是否有效
                    || mContactInfo.getUserStatus() > 0 
                    && mContactInfo.getUserStatus() < Contact.UserStatus.MOMO.ordinal()) {
                // The invite panel is chosen when the id is not positive, or when the user status
                // is above 0 but below the MOMO ordinal. Because && binds tighter than ||, an id
                // below 1 shows it whatever the status is.
                inviteView.setVisibility(View.VISIBLE);
                
                TextView tipView = (TextView) findViewById(R.id.invite_tip);
                if (mUserId < 1) {
                    HashMap<Long, ArrayList<MoSmsCache.MoSms>> map = MoSmsCache.getInstance().getMoSmsMap();
                    // A positive thread id that is a key of the MoSmsCache map gets the reply tip;
                    // every other case without an id gets the no-card tip.
                    if (mThreadID > 0 && map != null && map.containsKey(mThreadID)) {
                        tipView.setText("来自momo接入号，可直接回复");
                    } else {
                        tipView.setText("没有名片信息");
                    }
                } else {
                    // A known id with a low status gets the card name followed by the invite text.
                    tipView.setText(mContactInfo.getName() + mContext.getString(R.string.txt_invite_to_momo));
                }
                findViewById(R.id.layout_no_card).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_user_card).setVisibility(View.GONE);
                findViewById(R.id.layout_my_card).setVisibility(View.GONE);
                return;
            }
        }
        
        // 机器人或他人的名片
        if (mIsRobot || !mMyself) {
            // The host activity's title text and ContactFragmentActivity.mDisplayName are replaced
            // only when the card has a non-empty name that differs from the title; robots keep
            // their title.
            TextView nameView = (TextView) ((Activity) mContext).findViewById(R.id.txt_user_name);
            String displayName = nameView.getText().toString();
            if (!mIsRobot 
                    && mContactInfo.getName() != null 
                    && mContactInfo.getName().length() > 0
                    && !mContactInfo.getName().equals(displayName)) {
                ((ContactFragmentActivity) mContext).mDisplayName = mContactInfo.getName();
                nameView.setText(mContactInfo.getName());
            }
            findViewById(R.id.layout_no_card).setVisibility(View.GONE);
            findViewById(R.id.layout_my_card).setVisibility(View.GONE);
            LinearLayout userCardLayout = (LinearLayout)findViewById(R.id.layout_user_card);
            // A new UserCardView is built on every call and replaces the previous one in the
            // container.
            userCardLayout.removeAllViews();
            userCardLayout.setVisibility(View.VISIBLE);
            // The id is written back as a string, so a uid resolved by mobile number reaches the
            // read-only view.
            mUser.setId("" + mUserId);
            mUserCardView = new UserCardView(mContext, null, mUser, mIsRobot);
            LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            mUserCardView.setLayoutParams(params);
            userCardLayout.addView(mUserCardView);
            return;
        }

        // From here on, the card belongs to the signed-in user.
        findViewById(R.id.layout_no_card).setVisibility(View.GONE);
        findViewById(R.id.layout_user_card).setVisibility(View.GONE);
        LinearLayout myCardLayout = (LinearLayout)findViewById(R.id.layout_my_card);
        myCardLayout.setVisibility(View.VISIBLE);
        mHeaderLayout = (RelativeLayout) findViewById(R.id.user_card_header);
        mHeaderLayout.setVisibility(View.VISIBLE);
        View imageView = findViewById(R.id.img_user_info_arrow);
        mtxtCompleted = (TextView) findViewById(R.id.txt_user_card_completed);
        View smsView = findViewById(R.id.layout_mine_sms_count);
        smsView.setVisibility(View.GONE);
        mTxtSyncCount = (TextView) findViewById(R.id.txt_sync_to_contacts_count);
        mTxtSex = (TextView) findViewById(R.id.txt_sex);
        mTxteditAvatar = (TextView) findViewById(R.id.txt_edit_avatar_tip);
        mTxteditAvatar.setText(mContext.getString(R.string.txt_user_card_eidt_avatar_tip));
        mTxteditAvatar.setVisibility(View.VISIBLE);

        // 已经和N个手机通讯录联系人同步
        String snycText;
        // A send count of 3 is formatted into txt_sync_to_contacts_count; a count of 0 or less
        // uses the "none" string.
        if (mContactInfo.getSendCardCount() > 0) {
            snycText = String.format(getResources().getString(R.string.txt_sync_to_contacts_count),mContactInfo.getSendCardCount());
        } else {
            snycText = getResources().getString(R.string.txt_sync_to_contacts_none);
        }
        mTxtSyncCount.setText(snycText);
        mTxtSyncCount.setVisibility(View.VISIBLE);
        mTxtSex.setVisibility(View.GONE);
        // 计算名片完成
        if (mContactInfo.getCompleted() > -1) {
            // A negative completion on the card keeps the previous mCompleted.
            mCompleted =  mContactInfo.getCompleted();
        }
        // Posted so it runs after layout, when the container has a measured width. The filled bar
        // is mCompleted percent of it: 60 percent of a 500 px container gives 300 px. Multiplying
        // before dividing keeps integer precision, so 33 * 250 / 100 = 82.
        mTxtSyncCount.post(new Runnable() {
            @Override
            public void run() {
                View view = findViewById(R.id.layout_user_card_completed);
                int layoutWidth = view.getMeasuredWidth();
                int completedWidth = mCompleted * layoutWidth / 100;

                TextView layoutBg = (TextView) findViewById(R.id.txt_user_card_completed_bg);
                ViewGroup.LayoutParams layoutParams = layoutBg.getLayoutParams();
                layoutParams.width = completedWidth;
                layoutParams.height = view.getMeasuredHeight();
                layoutBg.setLayoutParams(layoutParams);
                mtxtCompleted.setText(getResources().getString(R.string.txt_user_card_completed) + mCompleted + "%");
                mtxtCompleted.setVisibility(View.VISIBLE);
            }
        });
        
        
        imageView.setVisibility(View.VISIBLE);
        mHeaderLayout.setOnClickListener(this);
        
        // 初始化短信总数
        TextView smsTextView = (TextView) findViewById(R.id.txt_mine_sms_count);
        // The SMS total is formatted into txt_sms_count; it is 0 until a fetch for the signed-in
        // user sets it.
        String smsString = String.format(mContext.getString(R.string.txt_sms_count), mSmsCount);
        smsTextView.setText(smsString);
        smsView.setVisibility(View.VISIBLE);
        
        mImgAvatar = (CustomImageView)findViewById(R.id.img_user_avatar);
        // A bitmap from a fetch thread is used directly. Otherwise the image view loads the
        // _130.jpg variant of the URL, and with no URL the avatar is left as it was.
        if (mAvatarBmp != null) {
            mImgAvatar.setImageBitmap(mAvatarBmp);
        } else {
            if (mContactInfo.getAvatar() != null
                    && mContactInfo.getAvatar().getServerAvatarURL() != null
                    && mContactInfo.getAvatar().getServerAvatarURL().length() > 0) {
                String avatarUrl = mContactInfo.getAvatar().getServerAvatarURL();
                avatarUrl = avatarUrl.replace("_48.jpg", "_130.jpg");
                Log.d(TAG, "avatar url:" + avatarUrl);
                mImgAvatar.setCustomImage(mUserId, avatarUrl);
            }
        }
        
        mBasicInfoLayout = (LinearLayout)findViewById(R.id.layout_user_basic_info);
        mBasicInfoLayout.removeAllViews();
        mBasicInfoLayout.setVisibility(View.VISIBLE);
        
        // 添加姓名部分
        View nameView =  mInflater.inflate(R.layout.user_card_item, null);
        // Each basic row is inflated from user_card_item and given a view id that onClick routes
        // to its dialog. The backgrounds set here are corrected after all rows are added.
        nameView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_up));
        TextView namelabelView = (TextView)nameView.findViewById(R.id.txt_label);
        namelabelView.setText(R.string.txt_user_card_name_label);
        TextView nameValueView = (TextView)nameView.findViewById(R.id.txt_value);
        nameValueView.setText(mContactInfo.getName());
        imageView = nameView.findViewById(R.id.img_edit_arrow);
        nameView.setId(R.id.user_card_edit_name);
        imageView.setVisibility(View.VISIBLE);
        nameView.setOnClickListener(this);
        // 设置认证
        if (mContactInfo.getUserStatus() == Contact.UserStatus.ACTIVATED.ordinal()) {
            // Activated users see a verified tip on name, sex and birthday, and onClick refuses
            // edits to those three fields.
            TextView nameVerfiedView = (TextView)nameView.findViewById(R.id.txt_verified_tip);
            nameVerfiedView.setText(R.string.txt_user_card_verified_tip);
            nameVerfiedView.setVisibility(View.VISIBLE);
        }
        mBasicInfoLayout.addView(nameView);

        
        // 添加性别
        String sexString = "";
        // Gender codes: 1 shows the male label, 2 the female label, and 0 or any other value
        // leaves the row blank.
        int gender = mContactInfo.getGender();
        if (gender == 0) {
            sexString = "";
        } else if (gender == 1) {
            sexString = getResources().getString(R.string.radio_male);
        } else if (gender == 2) {
            sexString = getResources().getString(R.string.radio_female);
        }

        View sexView =  mInflater.inflate(R.layout.user_card_item, null);
        sexView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_middle));
        TextView sexLabelView = (TextView)sexView.findViewById(R.id.txt_label);
        sexLabelView.setText(R.string.txt_user_card_sex_label);
        TextView sexValueView = (TextView)sexView.findViewById(R.id.txt_value);
        sexValueView.setText(sexString);
        imageView = sexView.findViewById(R.id.img_edit_arrow);
        imageView.setVisibility(View.VISIBLE);
        sexView.setId(R.id.user_card_edit_sex);
        sexView.setOnClickListener(this);
        // 设置认证
        if (mContactInfo.getUserStatus() == Contact.UserStatus.ACTIVATED.ordinal()) {
            TextView sexVerfiedView = (TextView)sexView.findViewById(R.id.txt_verified_tip);
            sexVerfiedView.setText(R.string.txt_user_card_verified_tip);
            sexVerfiedView.setVisibility(View.VISIBLE);
        }
        mBasicInfoLayout.addView(sexView);
        
        // 添加生日
        View birthdayView =  mInflater.inflate(R.layout.user_card_birthday_item, null);
        birthdayView.setId(R.id.user_card_edit_birthday);
        birthdayView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_middle));
        TextView birthTxt = (TextView)birthdayView.findViewById(R.id.txt_birthday);

        // A null birthday becomes an empty string on the shown card, so the indexOf below and the
        // later dialogs can read it.
        if (mContactInfo.getBirthday() == null) {
            mContactInfo.setBirthday("");
        }
        
        // 隐藏生日
        int index = mContactInfo.getBirthday().indexOf("-");
        // For hide-year cards, the text up to and including the first '-' is drawn in the hide
        // color. For "1990-05-12" the index is 4, so characters 0 to 4, "1990-", are colored; with
        // no '-' the index is -1 and the span is empty.
        if (mContactInfo.isHideYear()) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(mContactInfo.getBirthday());
            CharacterStyle span = new ForegroundColorSpan(getResources().getColor(R.color.user_card_birthday_hide_color));
            spannable.setSpan(span, 0, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            birthTxt.setText(spannable);
        } else {
            birthTxt.setText(mContactInfo.getBirthday());
        }

        
        // 添加农历生日
        View lunarBirth = birthdayView.findViewById(R.id.layout_lunar_birthday);
        if (mContactInfo.getLunarBirthDay() != null && mContactInfo.getLunarBirthDay().length() > 0) {
            TextView lunarBirthTxt = (TextView)birthdayView.findViewById(R.id.txt_lunar_birthday);
            // A lunar value with at least four comma-separated parts is shown as part 3, the year
            // label, then parts 1 and 2, so "p0,p1,p2,p3" shows p3, the year label, p1, p2. A
            // value with fewer parts is shown unchanged.
            String [] lunarBirthDay = mContactInfo.getLunarBirthDay().split(",");
            String strLunarBirthDay = mContactInfo.getLunarBirthDay();
            if (lunarBirthDay.length >= 4) {
                strLunarBirthDay = lunarBirthDay[3] + getResources().getString(R.string.txt_user_card_birthday_year) + 
                        lunarBirthDay[1] + lunarBirthDay[2];
            }
            // The hide span ends one character past the start of the year label, coloring the year
            // and the first character of the label. When the label is not found, the index is -1
            // and nothing is colored.
            index = strLunarBirthDay.indexOf(getResources().getString(R.string.txt_user_card_birthday_year));
            if (mContactInfo.isHideYear()) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(strLunarBirthDay);
                CharacterStyle span = new ForegroundColorSpan(getResources().getColor(R.color.user_card_birthday_hide_color));
                spannable.setSpan(span, 0, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                lunarBirthTxt.setText(spannable);
            } else {
                lunarBirthTxt.setText(strLunarBirthDay);
            }
            lunarBirth.setVisibility(View.VISIBLE);
        } else {
            lunarBirth.setVisibility(View.GONE);
        }
        
        View birthImg = birthdayView.findViewById(R.id.img_birthday_icon);
        View lunarBirthImg = birthdayView.findViewById(R.id.img_lunar_birthday_icon);
        
        // 显示器农历生日或阳历生日图标
        if ((mContactInfo.getBirthday() != null && mContactInfo.getBirthday().length() != 0)
                || (mContactInfo.getLunarBirthDay() != null && mContactInfo.getLunarBirthDay().length() != 0)) {
            // One calendar icon shows when either birthday is set: the lunar icon when the card
            // asks for the lunar birthday, the solar icon otherwise. With both unset, neither
            // shows.
            if (mContactInfo.isNeedLunarBirthDay()) {
                birthImg.setVisibility(View.GONE);
                lunarBirthImg.setVisibility(View.VISIBLE);
            } else {
                birthImg.setVisibility(View.VISIBLE);
                lunarBirthImg.setVisibility(View.GONE);
            }
        } else {
            birthImg.setVisibility(View.GONE);
            lunarBirthImg.setVisibility(View.GONE);
        }
        
        imageView = birthdayView.findViewById(R.id.img_edit_arrow);
        imageView.setVisibility(View.VISIBLE);
        birthdayView.setOnClickListener(this);
        // 设置认证
        if (mContactInfo.getUserStatus() == Contact.UserStatus.ACTIVATED.ordinal()) {
            TextView birthVerfiedView = (TextView)birthdayView.findViewById(R.id.txt_verified_tip);
            birthVerfiedView.setText(R.string.txt_user_card_verified_tip);
            birthVerfiedView.setVisibility(View.VISIBLE);
        }
        mBasicInfoLayout.addView(birthdayView);
        
        
        // 添加生肖
        View animalSignView =  mInflater.inflate(R.layout.user_card_item, null);
        // The animal sign and zodiac rows are display-only; they get no id or click listener.
        animalSignView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_middle));
        TextView animalSignLabelView = (TextView)animalSignView.findViewById(R.id.txt_label);
        animalSignLabelView.setText(R.string.txt_user_card_animal_sign_label);
        TextView animalSignValueView = (TextView)animalSignView.findViewById(R.id.txt_value);
        animalSignValueView.setText(mContactInfo.getAnimalSign());
        mBasicInfoLayout.addView(animalSignView);
        
        // 添加星座
        View zodiacView =  mInflater.inflate(R.layout.user_card_item, null);
        zodiacView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_down));
        TextView zodiacLabelView = (TextView)zodiacView.findViewById(R.id.txt_label);
        zodiacLabelView.setText(R.string.txt_user_card_zodiac_label);
        TextView zodiacValueView = (TextView)zodiacView.findViewById(R.id.txt_value);
        zodiacValueView.setText(mContactInfo.getZodiac());
        mBasicInfoLayout.addView(zodiacView);
        
        // Rounds the group: the first row gets "up", the last "down", a single row "whole", and an
        // empty group is hidden. With the five rows added above, only the first and last
        // backgrounds change.
        int childViewCount = mBasicInfoLayout.getChildCount();
        if (childViewCount > 1) {
            mBasicInfoLayout.getChildAt(0).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.mm_frame_set_up));
            mBasicInfoLayout.getChildAt(childViewCount - 1).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.mm_frame_set_down));
        } else if (childViewCount == 1) {
                mBasicInfoLayout.getChildAt(0).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.mm_frame_set_whole));
        } else {
            mBasicInfoLayout.setVisibility(View.GONE);
        }
        
        
        // 添加微博
        List<String> urlValueList = mContactInfo.getWebsiteList();
        // The weibo list is rebuilt on every draw from the website lists, read at the same index.
        // Only the first website whose label matches Sina, ignoring case, is kept, so the list
        // holds at most one entry.
        List<String> urlLabelList = mContactInfo.getWebsiteLabelList();
        // 清空微博链接
        mContactInfo.getWeiboList().clear();
        for (int i = 0; i < urlLabelList.size(); i ++) {
            String urlLabel = urlLabelList.get(i);
            if (Weibo.SINA_WEIBO.equalsIgnoreCase(urlLabel)) {
                Weibo m_weibo = new Weibo(urlLabelList.get(i), urlValueList.get(i));
                mContactInfo.getWeiboList().add(m_weibo);
                break;
            }
        }
        
        mWeiboLayout = (LinearLayout)findViewById(R.id.layout_user_weibo);
        mWeiboLayout.removeAllViews();
        mWeiboLayout.setVisibility(View.VISIBLE);
        
        boolean sinaWeibo = false;
        boolean tencentWeibo = false;
        // A Sina row opens its URL on click through the row tag. A row of an unknown type is
        // logged and skipped.
        for (Weibo weibo : mContactInfo.getWeiboList()) {
            View weiboView =  mInflater.inflate(R.layout.user_card_item, null);
            weiboView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_up));
            TextView weiboLabelView = (TextView)weiboView.findViewById(R.id.txt_label);
            if (weibo.getType().equalsIgnoreCase(Weibo.SINA_WEIBO)) {
                weiboLabelView.setText(R.string.txt_user_card_sina_weibo_label);
                weiboView.setId(R.id.user_card_open_weibo_url);
                weiboView.setOnClickListener(this);
                sinaWeibo = true;
            } else if (weibo.getType().equalsIgnoreCase(Weibo.TENCENT_WEIBO)) {
                weiboLabelView.setText(R.string.txt_user_card_tencent_weibo_label);
                weiboView.setId(R.id.user_card_edit_tencent_weibo);
                tencentWeibo = true;
            } else {
                Log.e(TAG, "weibo type error");
                continue;
            }
            TextView weiboValueView = (TextView)weiboView.findViewById(R.id.txt_value);
            weiboValueView.setText(weibo.getUrl());
            weiboView.setTag(weibo.getUrl());
            weiboView.setVisibility(View.VISIBLE);
            mWeiboLayout.addView(weiboView);
        }
        
        // With no weibo row, a single "bind Sina" row is added instead. Its empty tag becomes the
        // prefilled account in the Sina dialog.
        if (sinaWeibo || tencentWeibo) {
            if (mWeiboLayout.getChildCount() == 1) {
                mWeiboLayout.getChildAt(0).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.mm_frame_set_whole));
            } 
        } else {
            View weiboView =  mInflater.inflate(R.layout.user_card_item, null);
            weiboView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_whole));
            TextView weiboLabelView = (TextView)weiboView.findViewById(R.id.txt_label);
            weiboLabelView.setText(R.string.txt_my_contact_card_sina_weibo_title);
            int leftPadding = (int) getResources().getDimension(R.dimen.padding_in_dip);
            weiboLabelView.setPadding(leftPadding, 0, 0, 0);
            imageView = weiboView.findViewById(R.id.img_edit_arrow);
            imageView.setVisibility(View.VISIBLE);
            weiboView.setId(R.id.user_card_edit_sina_weibo);
            weiboView.setTag("");
            weiboView.setVisibility(View.VISIBLE);
            weiboView.setOnClickListener(this);
            mWeiboLayout.addView(weiboView);
        }
        
        // An empty group is hidden.
        if (mWeiboLayout.getChildCount() == 0) {
            mWeiboLayout.setVisibility(View.GONE);
        }
        
        
        // 添加邮箱和电话号码
        mPhoneAndEmailLayout = (LinearLayout)findViewById(R.id.layout_user_phone_and_email);
        mPhoneAndEmailLayout.removeAllViews();
        mPhoneAndEmailLayout.setVisibility(View.VISIBLE);
        
        // The first phone or email row gets "up" and every later one "middle"; the last row is
        // corrected after both loops.
        int itemResource = R.drawable.mm_frame_set_up;      
        // 添加电话
        for (int i = 0; i < mContactInfo.getPhoneList().size(); i++) {
            String mobile = mContactInfo.getPhoneList().get(i);
            View phoneView =  mInflater.inflate(R.layout.user_card_item, null);
            phoneView.setBackgroundDrawable(getResources().getDrawable(itemResource));
            TextView phoneLabelView = (TextView)phoneView.findViewById(R.id.txt_label);
            phoneLabelView.setText(R.string.txt_user_card_phone_label);
            TextView phoneValueView = (TextView)phoneView.findViewById(R.id.txt_value);
            phoneValueView.setText(mobile);
            imageView = phoneView.findViewById(R.id.img_edit_arrow);
            phoneView.setId(R.id.user_card_edit_phone);
            // The row tag is the list index. onClick reads it back into mcurrentIndex, so the
            // dialog edits that entry.
            phoneView.setTag(Integer.valueOf(i));
            phoneView.setOnClickListener(this);
            TextView phoneVerfiedView = (TextView)phoneView.findViewById(R.id.txt_verified_tip);
            imageView.setVisibility(View.VISIBLE);
            // The preferred-phone list is read at the same index, so it must be at least as long
            // as the phone list; true shows the verified-phone tip.
            if (mContactInfo.getPrefPhoneList().get(i)) {
                phoneVerfiedView.setText(R.string.txt_user_card_verified_phone_tip);
                phoneVerfiedView.setVisibility(View.VISIBLE);
            }
            mPhoneAndEmailLayout.addView(phoneView);
            itemResource = R.drawable.mm_frame_set_middle;
        }
        
        // 添加邮箱
        for (int i = 0; i < mContactInfo.getEmailList().size(); i++) {
            String email = mContactInfo.getEmailList().get(i);
            View emailView =  mInflater.inflate(R.layout.user_card_item, null);
            emailView.setBackgroundDrawable(getResources().getDrawable(itemResource));
            TextView emailLabelView = (TextView)emailView.findViewById(R.id.txt_label);
            emailLabelView.setText(R.string.txt_user_card_email_label);
            TextView emailValueView = (TextView)emailView.findViewById(R.id.txt_value);
            emailValueView.setText(email);
            imageView = emailView.findViewById(R.id.img_edit_arrow);
            emailView.setId(R.id.user_card_edit_email);
            emailView.setTag(Integer.valueOf(i));
            imageView.setVisibility(View.VISIBLE);
            emailView.setOnClickListener(this);
            mPhoneAndEmailLayout.addView(emailView);
            itemResource = R.drawable.mm_frame_set_middle;
        }
        // Two phones and one email give three rows, and only the third becomes "down". A lone row
        // becomes "whole", and no rows hide the group.
        int childCount = mPhoneAndEmailLayout.getChildCount();
        if (childCount > 1) {
            mPhoneAndEmailLayout.getChildAt(childCount - 1).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.mm_frame_set_down));
        } else if (childCount == 1) {
            mPhoneAndEmailLayout.getChildAt(childCount - 1).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.mm_frame_set_whole));
        } else {
            mPhoneAndEmailLayout.setVisibility(View.GONE);
        }
        
        
        // 添加地点信息
        mLocationLayout = (LinearLayout)findViewById(R.id.layout_user_location);
        mLocationLayout.removeAllViews();
        mLocationLayout.setVisibility(View.VISIBLE);
        
        // 添加居住地和单位
        View residenceView =  mInflater.inflate(R.layout.user_card_item, null);
        // The residence row is shown only when non-empty and gets no click handler. The
        // organization row is always added and is clickable.
        if (mContactInfo.getResidence() != null && mContactInfo.getResidence().length() > 0) {
            residenceView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_up));
            TextView residenceLabelView = (TextView)residenceView.findViewById(R.id.txt_label);
            residenceLabelView.setText(R.string.txt_user_card_residence_label);
            TextView residenceValueView = (TextView)residenceView.findViewById(R.id.txt_value);
            residenceValueView.setText(mContactInfo.getResidence());
            imageView = residenceView.findViewById(R.id.img_edit_arrow);
            mLocationLayout.addView(residenceView);
        }
        
        View orgView =  mInflater.inflate(R.layout.user_card_item, null);
        orgView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_down));
        TextView orgLabelView = (TextView)orgView.findViewById(R.id.txt_label);
        orgLabelView.setText(R.string.txt_user_card_organization_label);
        TextView orgValueView = (TextView)orgView.findViewById(R.id.txt_value);
        orgValueView.setText(mContactInfo.getOrganization());
        imageView = orgView.findViewById(R.id.img_edit_arrow);
        imageView.setVisibility(View.VISIBLE);
        orgView.setId(R.id.user_card_edit_organization);
        orgView.setOnClickListener(this);
        mLocationLayout.addView(orgView);
        
        // Since the organization row is always added, this group holds one or two rows: one
        // becomes "whole", two keep "up" and "down".
        if (mLocationLayout.getChildCount() == 1) {
            mLocationLayout.getChildAt(0).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.mm_frame_set_whole));
        } else if (mLocationLayout.getChildCount() == 0) {
            mLocationLayout.setVisibility(View.GONE);
        }
        
        
        // 添加备注信息
        mNoteLayout = (LinearLayout)findViewById(R.id.layout_user_note);
        mNoteLayout.removeAllViews();
        mNoteLayout.setVisibility(View.VISIBLE);
        
        View noteView =  mInflater.inflate(R.layout.user_card_item, null);
        // The note is a single row, so it gets the "whole" background straight away; the note
        // dialog opens from it.
        noteView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_whole));
        TextView noteLabelView = (TextView)noteView.findViewById(R.id.txt_label);
        noteLabelView.setText(R.string.txt_user_card_note_label);
        TextView noteValueView = (TextView)noteView.findViewById(R.id.txt_value);
        noteValueView.setText(mContactInfo.getNote());
        imageView = noteView.findViewById(R.id.img_edit_arrow);
        noteView.setId(R.id.user_card_edit_note);
        imageView.setVisibility(View.VISIBLE);
        noteView.setOnClickListener(this);
        mNoteLayout.addView(noteView);
        
        // 添加更多
        View addMore = findViewById(R.id.layout_add_more);
        // The add-more row opens the chooser for a new phone or email.
        addMore.setVisibility(View.VISIBLE);
        addMore.setOnClickListener(this);
        
        // 更换手机
        View changeMobile = findViewById(R.id.layout_change_mobile);
        // The change-mobile row is kept hidden.
        changeMobile.setVisibility(View.GONE);
    }
    
    /**
     * Builds an edit dialog from user_card_edit_item, shows the one section that matches id, and
     * wires its OK button; value prefills the field in the sections that use it. A shared cancel
     * button is added after the switch, except for the weibo picker and unknown ids, which return
     * early.
     */
    public void alertDialog(int id, String value) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        View contentview = mInflater.inflate(R.layout.user_card_edit_item, null);
        alert.setView(contentview);
        switch (id) {
        case CHANGE_MOBILE_DIALOG_ID:
            {
                View changeMobile = contentview.findViewById(R.id.mobile_change);
                changeMobile.setVisibility(View.VISIBLE);
                final EditText mobileEdit = (EditText) changeMobile.findViewById(R.id.edit_text_mobile);
                final EditText passwordEdit = (EditText) changeMobile.findViewById(R.id.edit_text_user_password);
                
                alert.setTitle(getResources().getString(R.string.txt_user_card_change_mobile));
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String strMobile = mobileEdit.getText().toString();
                                String strPassword = passwordEdit.getText().toString();
                                try {
                                    // Sets the platform Dialog's private mShowing flag through
                                    // reflection. False makes the dismiss() below leave the dialog
                                    // on screen so the user can fix the marked fields; true lets
                                    // it close. The name, email and weibo dialogs use the same
                                    // trick.
                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    
                                    boolean isValid = true;
                                    if (strMobile.length() == 0) {
                                        mobileEdit.setError(getResources().getString(R.string.msg_login_phone_num_empty));
                                        isValid = false;
                                    }
                                    if (strPassword.length() == 0) {
                                        passwordEdit.setError(getResources().getString(R.string.msg_login_password_empty));
                                        isValid = false;
                                    }
                                    
                                    if (!isValid) {
                                        field.set(dialog, false);
                                    } else {
                                        field.set(dialog, true);
                                        // 修改添加手机
                                        changeMobile(strMobile, strPassword);
                                    }
                                    
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });
            }
            break;
        case SEX_DIALOG_ID:
            {
                View sexView = contentview.findViewById(R.id.user_card_sex_edit);
                sexView.setVisibility(View.VISIBLE);
                final RadioGroup sexRadioGroup = (RadioGroup) sexView
                        .findViewById(R.id.sex_radio_group);
                final RadioButton maleRadio = (RadioButton) sexView
                        .findViewById(R.id.sex_radio_male);
                final RadioButton femaleRadio = (RadioButton) sexView
                        .findViewById(R.id.sex_radio_female);
                // Preselects the radio for gender 1 or 2. Any other value leaves none checked,
                // which submits 0 unless the user picks one.
                if (mContactInfo.getGender() == 1) {
                    maleRadio.setChecked(true);
                }
                if (mContactInfo.getGender() == 2) {
                    femaleRadio.setChecked(true);
                }
                alert.setTitle(getResources().getString(R.string.home_page_user_sex));
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The male radio gives 1, the female radio 2, and no selection 0. The copy
                        // is refreshed first, so every other field is sent back unchanged.
                        int checkedId = sexRadioGroup.getCheckedRadioButtonId();
                        int gender = 0;
                        if (checkedId == maleRadio.getId()) {
                            gender = 1;
                        } else if (checkedId == femaleRadio.getId()) {
                            gender = 2;
                        }
                        resetUpdateContact();
                        mUpdateContact.setGender(gender);
                        Log.d(TAG, "sex select index:" + checkedId);
                        updateUserCard();
                    }
                });
            }
            break;
        case BIRTHDAY_DIALOG_ID:
            {
                final View birthdaySelect = contentview.findViewById(R.id.birthday_select);
                birthdaySelect.setVisibility(View.VISIBLE);
                DatePicker datePicker = (DatePicker) birthdaySelect.findViewById(R.id.birthday_selector);
                
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                
                // A stored "yyyy-MM-dd" birthday sets the picker, with the month moved to 0-based.
                // Otherwise, or when a part is not numeric, today's date is used. "1985-11-03"
                // gives year 1985, month 10, day 3.
                String strBirthday = mContactInfo.getBirthday();
                if (strBirthday != null) {
                    try {
                        if (strBirthday.length() > 0 ) {
                            String [] birthdayArray = strBirthday.split("-");
                            if(birthdayArray.length == 3) {
                                year = Integer.valueOf(birthdayArray[0]);
                                month = Integer.valueOf(birthdayArray[1]) - 1;
                                day = Integer.valueOf(birthdayArray[2]);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                }
                datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
                    
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
                    }
                });
                
                final CheckBox chkHideYear = (CheckBox)birthdaySelect.findViewById(R.id.chk_hide_year);
                chkHideYear.setChecked(mContactInfo.isHideYear());
                final CheckBox chkLunar = (CheckBox)birthdaySelect.findViewById(R.id.chk_lunar_birthday);
                chkLunar.setChecked(mContactInfo.isNeedLunarBirthDay());
                alert.setTitle(getResources().getString(R.string.txt_contact_info_birthday));
                alert.setPositiveButton(getResources().getString(R.string.txt_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                DatePicker datePicker = (DatePicker) birthdaySelect.findViewById(R.id.birthday_selector);
                                // Must call clearFocus() to submit the latest value
                                datePicker.clearFocus();
                                
                                // 2001-01-01
                                String strBirthday = String.format("%d-%02d-%02d", datePicker.getYear(),
                                        (datePicker.getMonth() + 1), datePicker.getDayOfMonth());
                                
                                // Picker values of year 1990, month 4 and day 7 format as
                                // 1990-05-07. The hide-year and lunar flags are sent with the
                                // date.
                                resetUpdateContact();
                                mUpdateContact.setBirthday(strBirthday);
                                mUpdateContact.setIsHideYear(chkHideYear.isChecked());
                                mUpdateContact.setNeedLunarBirthDay(chkLunar.isChecked());
                                updateUserCard();
                            }
                        });

            }
            break;
        case NAME_DIALOG_ID:
            {
                View nameView = contentview.findViewById(R.id.item_setting);
                nameView.setVisibility(View.VISIBLE);
                final EditText nameEditView = (EditText) nameView
                        .findViewById(R.id.edit_text_value);
                nameEditView.setHint(getResources().getString(R.string.txt_user_card_name_hint));
                nameEditView.setText(value);
                alert.setTitle(getResources().getString(R.string.txt_user_card_name_tip));
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String strName = nameEditView.getText().toString();
                                try {
                                    Field field = dialog.getClass()
                                            .getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // An empty name marks the field and keeps the dialog open. A
                                    // non-empty one sets mEditName, so a successful update also
                                    // stores the name locally.
                                    if (strName.length() == 0) {
                                        nameEditView.setError(getResources().getString(R.string.txt_user_card_name_hint));
                                        field.set(dialog, false);
                                    } else {
                                        field.set(dialog, true);
                                        resetUpdateContact();
                                        mUpdateContact.setName(strName);
                                        mEditName = true;
                                        updateUserCard();
                                    }
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });
            }
            break;
        case NOTE_DIALOG_ID:
            {
                View NoteView = contentview.findViewById(R.id.item_setting);
                NoteView.setVisibility(View.VISIBLE);
                final EditText noteEditView = (EditText) NoteView
                        .findViewById(R.id.edit_text_value);
                noteEditView.setHint(getResources().getString(R.string.txt_user_card_note_hint));
                noteEditView.setGravity(Gravity.TOP);
                if (mContactInfo.getNote() != null && mContactInfo.getNote().length() > 0) {
                    noteEditView.setText(mContactInfo.getNote());
                }
                // The note is limited to 140 characters while typing; the text is sent as entered,
                // even when empty.
                noteEditView.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(140),
                        });
                int heightPx = (int) getResources().getDimension(R.dimen.note_edit_text_height);
                noteEditView.setHeight(heightPx);
                int paddingTop = (int) getResources().getDimension(R.dimen.note_edit_top_padding);
                NoteView.setPadding(paddingTop, paddingTop, paddingTop, paddingTop);
                alert.setTitle(getResources().getString(R.string.txt_user_card_note_tip));
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String strNote = noteEditView.getText().toString();
                                resetUpdateContact();
                                mUpdateContact.setNote(strNote);
                                updateUserCard();
                            }
                        });
            }
            break;
        case PHONE_DIALOG_ID:
            {
                View phoneView = contentview.findViewById(R.id.item_setting);
                phoneView.setVisibility(View.VISIBLE);
                final EditText phoneEditView = (EditText) phoneView
                        .findViewById(R.id.edit_text_value);
                // DigitsKeyListener limits typing to digits.
                phoneEditView.setKeyListener(new DigitsKeyListener());
                if (value != null && value.length() > 0) {
                    phoneEditView.setText(value);
                }
                alert.setTitle(getResources().getString(R.string.txt_phone));
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String strPhone = phoneEditView.getText().toString();
                                resetUpdateContact();
                                // Editing replaces the entry at mcurrentIndex, even with an empty
                                // string. Adding ignores empty input; otherwise it appends the
                                // number with the "cell" label and a false preferred flag, so the
                                // three phone lists keep the same length.
                                if (mcurrentIndex > -1) {
                                    mUpdateContact.getPhoneList().set(mcurrentIndex, strPhone);
                                } else {
                                    if (strPhone.length() == 0) {
                                        return;
                                    }
                                    mUpdateContact.getPhoneList().add(strPhone);
                                    mUpdateContact.getPhoneLabelList().add(PHONE_DEFAULT_TYPE);
                                    mUpdateContact.getPrefPhoneList().add(false);
                                }
                                updateUserCard();
                            }
                        });
            }
            break;
        case EMAIL_DIALOG_ID:
            {
                View Emailview = contentview.findViewById(R.id.item_setting);
                Emailview.setVisibility(View.VISIBLE);
                final EditText emailEditView = (EditText) Emailview
                        .findViewById(R.id.edit_text_value);
                emailEditView.setHint(getResources().getString(R.string.txt_my_contact_card_email_tip));
                if (value != null && value.length() > 0) {
                    emailEditView.setText(value);
                }
                emailEditView.setHint(R.string.txt_my_contact_card_email_tip);
                emailEditView.setVisibility(View.VISIBLE);
                alert.setTitle(getResources().getString(R.string.call_log_mail_label));
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String strEmail = emailEditView.getText().toString();
                                // Check EMAIL format
                                String strPattern = "^([a-zA-Z0-9_\\.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$";
                                // Pattern: a local part of letters, digits, underscores, dots or
                                // dashes, then '@', then one or more domain labels each followed
                                // by a dot, then an alphanumeric tail of 2 to 4 characters. A
                                // domain with no dot fails, and empty input skips the check.
                                Pattern pattern = Pattern.compile(strPattern);
                                Matcher matcher = pattern.matcher(strEmail);
                                try {
                                    Field field = dialog.getClass()
                                            .getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    if (strEmail.length() > 0
                                            && !matcher.matches()) {
                                        emailEditView
                                                .setError(getResources()
                                                        .getString(R.string.txt_my_contact_card_email_error));
                                        field.set(dialog, false);
                                    } else {
                                        field.set(dialog, true);
                                        resetUpdateContact();
                                        // Editing replaces the email at mcurrentIndex, even with
                                        // an empty value. Adding appends it with the "internet"
                                        // label, or does nothing for empty input.
                                        if (mcurrentIndex > -1) {
                                            mUpdateContact.getEmailList().set(mcurrentIndex, strEmail);
                                        } else {
                                            if (strEmail.length() == 0) {
                                                return;
                                            }
                                            mUpdateContact.getEmailList().add(strEmail);
                                            mUpdateContact.getEmailLabelList().add(EMAIL_DEFAULT_TYPE);
                                        }
                                        updateUserCard();
                                    }
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });
            }
            break;
            case ORGANIZATION_DIALOG_ID:
            {
                View orgView = contentview.findViewById(R.id.item_setting);
                orgView.setVisibility(View.VISIBLE);
                final EditText orgEditView = (EditText) orgView
                        .findViewById(R.id.edit_text_value);
                // The organization field is prefilled with the current value, and the text is sent
                // as entered.
                orgEditView.setText(value);
                alert.setTitle(getResources().getString(R.string.txt_user_card_organization_tip));
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String strOrg = orgEditView.getText().toString();
                                resetUpdateContact();
                                mUpdateContact.setOrganization(strOrg);
                                updateUserCard();
                            }
                        });
            }
            break;
            case RESIDENCE_DIALOG_ID:
            {
                View residenceView = contentview.findViewById(R.id.item_setting);
                residenceView.setVisibility(View.VISIBLE);
                final EditText residenceEditView = (EditText) residenceView
                        .findViewById(R.id.edit_text_value);
                // The residence field is prefilled with the current value, and the text is sent as
                // entered.
                residenceEditView.setText(value);
                alert.setTitle(getResources().getString(R.string.txt_user_card_residence_tip));
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String strResidence = residenceEditView.getText().toString();
                                resetUpdateContact();
                                mUpdateContact.setResidence(strResidence);
                                updateUserCard();
                            }
                        });
            }
            break;
        
        case SINA_WEIBO_DIALOG_ID:
            {
                View sinaView = contentview.findViewById(R.id.weibo_setting);
                sinaView.setVisibility(View.VISIBLE);
                final EditText sinaAccount = (EditText)sinaView.findViewById(R.id.edit_text_weibo_account);
                // The account is prefilled from the row tag, which is the URL or an empty string.
                sinaAccount.setText(value);
                final EditText sinaPassword = (EditText)sinaView.findViewById(R.id.edit_text_weibo_password);
                final CheckBox followCheck = (CheckBox)sinaView.findViewById(R.id.chk_follow_momo);
                
                alert.setTitle(getResources().getString(R.string.txt_my_contact_card_sina_weibo_tip));
                alert.setView(contentview);
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Check and save
                                String strWeiboAccount = sinaAccount.getText().toString().trim();
                                String strWeiboPassword = sinaPassword.getText().toString().trim();
                                try {
                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    
                                    // Account and password are trimmed first; if either is blank,
                                    // its field is marked and the dialog stays open.
                                    boolean isValid = true;
                                    if ("".equals(strWeiboAccount)) {
                                        sinaAccount.setError(getResources().getString(R.string.txt_my_contact_card_weibo_account_error));
                                        isValid = false;
                                    }
                                    if ("".equals(strWeiboPassword)) {
                                        sinaPassword.setError(getResources().getString(R.string.txt_my_contact_card_weibo_password_error));
                                        isValid = false;
                                    }
                                    if (!isValid) {
                                        field.set(dialog, false);
                                    } else {
                                        field.set(dialog, true);
                                        // Valid input goes into the shared weibo fields that the
                                        // bindWeibo thread reads.
                                        mWeiboSite = Weibo.SINA_WEIBO;
                                        mWeiboAccount = strWeiboAccount;
                                        mWeiboPassword = strWeiboPassword;
                                        // The follow flag is taken from the box. An unchecked
                                        // box sends false, and a checked box sends true.
                                        mIsFollowMoMo = followCheck.isChecked();
                                        bindWeibo();
                                    }
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
            break;
        case TENCENT_WEIBO_DIALOG_ID:
            {
                View tencentview = contentview.findViewById(R.id.weibo_setting);
                tencentview.setVisibility(View.VISIBLE);
                final EditText tencentAccount = (EditText)tencentview.findViewById(R.id.edit_text_weibo_account);
                tencentAccount.setText(value);
                final EditText tencentPassword = (EditText)tencentview.findViewById(R.id.edit_text_weibo_password);
                
                alert.setTitle(getResources().getString(R.string.txt_my_contact_card_tencent_weibo_title));
                alert.setView(contentview);
                alert.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Check and save
                        String strWeiboAccount = tencentAccount.getText().toString().trim();
                        String strWeiboPassword = tencentPassword.getText().toString().trim();
                        try {
                            Field field = dialog.getClass()
                                    .getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            
                            boolean isValid = true;
                            if ("".equals(strWeiboAccount)) {
                                tencentAccount.setError(getResources().getString(R.string.txt_my_contact_card_weibo_account_error));
                                isValid = false;
                            }
                            if ("".equals(strWeiboPassword)) {
                                tencentPassword.setError(getResources().getString(R.string.txt_my_contact_card_weibo_password_error));
                                isValid = false;
                            }
                            if (!isValid) {
                                field.set(dialog, false);
                            } else {
                                field.set(dialog, true);
                                // The Tencent dialog has no follow box, so bindWeibo sends
                                // mIsFollowMoMo as it was left: true unless a Sina bind changed
                                // it.
                                mWeiboSite = Weibo.TENCENT_WEIBO;
                                mWeiboAccount = strWeiboAccount;
                                mWeiboPassword = strWeiboPassword;
                                bindWeibo();
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
            }
            break;
        case WEIBO_ADD_DIALOG_ID:
            // Item order matters: item 0 opens the Sina dialog and item 1 the Tencent dialog, each
            // with an empty account.
            String []weiboType = new String[] {
                    getResources().getString(R.string.txt_user_card_weibo_sina),
                    getResources().getString(R.string.txt_user_card_weibo_tencent),
            };
            new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.txt_user_card_weibo_tip)).setItems(weiboType, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (whichButton == 0) { // 新浪微博
                            alertDialog(SINA_WEIBO_DIALOG_ID, ""); 
                        } else if(whichButton == 1) {   // 腾讯微博
                            alertDialog(TENCENT_WEIBO_DIALOG_ID, "");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                }
            }).create().show();
            return;
        default:
            return;
        }
        // Cancel sets mShowing back to true before dismiss(), so a dialog kept open by a failed
        // check can close, and then hides the keyboard.
        alert.setNegativeButton(getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Field field = dialog.getClass()
                                    .getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                            dialog.dismiss();
                            hideSoftInput();
                        } catch (Exception e) {
                        }
                    }
                });
        alert.create().show();
    }
    
    /**
     * Routes clicks by view id to the dialogs, menus and actions. The ids set on rows in initData
     * decide which case runs, and an unknown id is only logged.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        // Name, sex and birthday are locked for activated users, who get a toast instead of a
        // dialog.
        case R.id.user_card_edit_name:
            // 主要判断是否可以修改名字
            if (mContactInfo.getUserStatus() == Contact.UserStatus.ACTIVATED.ordinal()) {
                Utils.displayToast(getResources().getString(R.string.txt_user_card_name_verified_edit_tip), Toast.LENGTH_SHORT);
                return;
            }
            String editName = mContactInfo.getName();
            alertDialog(NAME_DIALOG_ID, editName);
            break;
        case R.id.user_card_edit_sex:
            if (mContactInfo.getUserStatus() == Contact.UserStatus.ACTIVATED.ordinal()) {
                Utils.displayToast(getResources().getString(R.string.txt_user_card_sex_verified_edit_tip), Toast.LENGTH_SHORT);
                return;
            }
            alertDialog(SEX_DIALOG_ID, "");
            break;
        case R.id.user_card_edit_birthday:
            if (mContactInfo.getUserStatus() == Contact.UserStatus.ACTIVATED.ordinal()) {
                Utils.displayToast(getResources().getString(R.string.txt_user_card_birthday_verified_edit_tip), Toast.LENGTH_SHORT);
                return;
            }
            alertDialog(BIRTHDAY_DIALOG_ID, mContactInfo.getBirthday());
            break;
        case R.id.user_card_edit_note:
            alertDialog(NOTE_DIALOG_ID, mContactInfo.getNote());
            break;
        case R.id.user_card_edit_phone:
            try {
                // The tag set in initData gives the list index; a bad tag or an index out of range
                // is caught and logged.
                mcurrentIndex = Integer.valueOf(v.getTag().toString());
                final String phone = mContactInfo.getPhoneList().get(mcurrentIndex);
                
                // On the user's own card, the number equal to the signed-in phone number cannot be
                // edited. Another user's number offers a call (item 0) or a message (item 1).
                if (mMyself) {
                    if (GlobalUserInfo.getPhoneNumber().equals(phone)) {
                        Utils.displayToast(getResources().getString(R.string.txt_user_card_phone_verified_edit_tip), Toast.LENGTH_SHORT);
                        return;
                    }
                    alertDialog(PHONE_DIALOG_ID, phone);
                } else {
                    String []moreType = new String[] {
                            getResources().getString(R.string.txt_user_card_phone_call),
                            getResources().getString(R.string.txt_user_card_phone_sms),
                    };
                    
                    new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.txt_contact_info_cell)).setItems(moreType, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                if (whichButton == 0) { //直接打电话
                                	cn.com.nd.momo.util.Utils.placeCall(phone, mContext);
                                } else if(whichButton == 1) {   // 发消息
                                    Utils.sendMsg(phone);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, String.valueOf(e.getMessage()));
                            }
                        }
                    }).create().show();
                }
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            break;
        case R.id.user_card_edit_email:
            try {
                mcurrentIndex = Integer.valueOf(v.getTag().toString());
                final String email = mContactInfo.getEmailList().get(mcurrentIndex);
                alertDialog(EMAIL_DIALOG_ID, email);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            break;
        case R.id.user_card_add_weibo:
            alertDialog(WEIBO_ADD_DIALOG_ID, "");
            break;
        case R.id.user_card_edit_sina_weibo:
            // The tag holds the weibo URL or an empty string, which prefills the account field.
            alertDialog(SINA_WEIBO_DIALOG_ID, v.getTag().toString());
            break;
        case R.id.user_card_edit_tencent_weibo:
            alertDialog(TENCENT_WEIBO_DIALOG_ID, v.getTag().toString());
            break;
        case R.id.user_card_edit_residence:
            alertDialog(RESIDENCE_DIALOG_ID, mContactInfo.getResidence());
            break;
        case R.id.user_card_edit_organization:
            alertDialog(ORGANIZATION_DIALOG_ID, mContactInfo.getOrganization());
            break;
        case R.id.user_card_open_weibo_url:
            // The Sina row's tag holds the URL set in initData; an empty one opens nothing.
            String url = v.getTag().toString();
            if (url != null && url.length() > 0) {
                GlobalUserInfo.openMoMoUrl(mContext, url, true);
            }
            break;
        case R.id.btn_contact_item_ext_sms:
            String phoneNo = (String) v.getTag();
            Utils.sendMsg(phoneNo);
            break;
        case R.id.btn_contact_item_ext_call:
            phoneNo = (String) v.getTag();
            // Dials straight away with ACTION_CALL on a tel: URI built from the tag.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri
                    .parse("tel:" + phoneNo));
            mContext.startActivity(intent);
            break;
        case R.id.img_btn_right:
            refreshCard();
            break;
        case R.id.user_card_header:
            // A new avatar needs a name on the card first.
            if (mContactInfo.getName() == null || mContactInfo.getName().length() == 0) {
                Utils.displayToast(getResources().getString(R.string.txt_user_card_request_input_name), Toast.LENGTH_SHORT);
                return;
            }
            String []photoType = new String[] {
                    getResources().getString(R.string.btn_my_home_page_photo_from_camera),
                    getResources().getString(R.string.btn_my_home_page_photo_from_album),
            };
            new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.txt_my_home_page_photo_title)).setItems(photoType, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (whichButton == 0) { //照相
                            // Camera: the picture is written through EXTRA_OUTPUT to
                            // ContactFragmentActivity.TEMP_FILE_NAME in external storage, and the
                            // host activity gets the result under CAMERA_PICKED_WITH_DATA. An
                            // album pick comes back under PHOTO_PICKED_WITH_DATA.
                            Intent localIntent = new Intent(
                                    "android.media.action.IMAGE_CAPTURE");
                            File dir = Environment
                                    .getExternalStorageDirectory();
                            File localTemp = new File(dir,
                                    ContactFragmentActivity.TEMP_FILE_NAME);
                            Uri localUri = Uri.fromFile(localTemp);
                            localIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    localUri);
                            localIntent.putExtra("android.intent.extra.videoQuality", 100);
                            ((Activity)mContext).startActivityForResult(localIntent,
                                    ContactFragmentActivity.CAMERA_PICKED_WITH_DATA);
                        } else if(whichButton == 1) {   // 从相册
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
                            ((Activity)mContext).startActivityForResult(intent,
                                    ContactFragmentActivity.PHOTO_PICKED_WITH_DATA);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                }
            }).create().show();
            break;
        case R.id.layout_add_more:
            String []moreType = new String[] {
                    getResources().getString(R.string.txt_phone),
                    getResources().getString(R.string.call_log_mail_label),
            };
            
            new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.txt_user_card_add_more)).setItems(moreType, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // Resetting the index makes the phone or email dialog append an entry
                        // instead of editing one.
                        mcurrentIndex = -1;
                        if (whichButton == 0) {
                            alertDialog(PHONE_DIALOG_ID, "");
                        } else if(whichButton == 1) {
                            alertDialog(EMAIL_DIALOG_ID, "");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                }
            }).create().show();
            break;
        case R.id.layout_change_mobile:
            // 换手机
            alertDialog(CHANGE_MOBILE_DIALOG_ID, "");
            break;
        case R.id.layout_send_card:
            // 发送名片
            sendCard();
            break;
        default:
            Log.d("UserCardActivity", "非法的view id：" + id);
        }
    }
    
    /**
     * Starts a fresh edit by copying the shown card's editable fields. Null strings become blank
     * through Utils, and the lists are copied, so changes in a dialog do not touch mContactInfo.
     * Fields not copied here, such as websites, are not part of the update.
     */
    public void resetUpdateContact() {
        mUpdateContact = new Contact();
        mUpdateContact.setName(Utils.setStringToBlankIfNull(mContactInfo.getName()));
        mUpdateContact.setGender(mContactInfo.getGender());
        mUpdateContact.setBirthday(Utils.setStringToBlankIfNull(mContactInfo.getBirthday()));
        mUpdateContact.setIsHideYear(mContactInfo.isHideYear());
        mUpdateContact.setNeedLunarBirthDay(mContactInfo.isNeedLunarBirthDay());
        mUpdateContact.setResidence(Utils.setStringToBlankIfNull(mContactInfo.getResidence()));
        mUpdateContact.setOrganization(Utils.setStringToBlankIfNull(mContactInfo.getOrganization()));
        mUpdateContact.setNote(Utils.setStringToBlankIfNull(mContactInfo.getNote()));
        mUpdateContact.setEmailLabelList(copyList(mContactInfo.getEmailLabelList()));
        mUpdateContact.setEmailList(copyList(mContactInfo.getEmailList()));
        mUpdateContact.setPhoneLabelList(copyList(mContactInfo.getPhoneLabelList()));
        mUpdateContact.setPhoneList(copyList(mContactInfo.getPhoneList()));
        mUpdateContact.setPrefPhoneList(copyList(mContactInfo.getPrefPhoneList()));
    }
    
    /**
     * Shallow copy of the list; a null list stays null.
     */
    private static ArrayList copyList(List src) {
        return src == null ? null : new ArrayList(src);
    }
    
    /**
     * Sends mUpdateContact on a worker thread behind a progress dialog; without a network it shows
     * a toast and drops the pending name edit. The status and the exception text, under
     * "response", go to MSG_UPDATE_USER_CARD, whose handler works out the message.
     */
    public void updateUserCard() {
        String net = Utils.getActiveNetWorkName(mContext);
        if (net == null) {
            Toast.makeText(mContext, getResources().getString(R.string.msg_group_sync_no_connection_found),
                    Toast.LENGTH_SHORT).show();
            mEditName = false;
        } else {
            m_progressDlg = ProgressDialog.show(mContext, "", getResources()
                    .getText(R.string.txt_user_card_update_waitting));
            new Thread() {
                public void run() {
                    // Queues the delayed keyboard hide before the request runs.
                    hideSoftInput();
                    
                    CardManager cardManager = CardManager.getInstance();
                    Map<String, Object> userData = cardManager.updateUserCard(mUpdateContact);
                    
                    int responseCode = Integer.valueOf(userData.get(CardManager.KEY_RESPONSE_STATUS).toString());
                    String response = userData.get(CardManager.KEY_RESPONSE_EXCPETION_TEXT).toString();
                    
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_USER_CARD;
                    msg.arg1 = responseCode;
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                    
                    // The progress dialog is dismissed after the result message has been queued.
                    if (m_progressDlg.isShowing()) {
                        m_progressDlg.dismiss();
                    }
                }
            }.start();
        }

    }
    
    /**
     * Sends this card as a chat card from the signed-in account. It builds a one-user list,
     * prepares the chat through ChatSender, and the listener posts it with MoMoHttpApi.
     */
    public void sendCard() {
        String net = Utils.getActiveNetWorkName(mContext);
        if (net == null) {
            Toast.makeText(mContext, getResources().getString(R.string.msg_group_sync_no_connection_found),
                    Toast.LENGTH_SHORT).show();
        } else {
            m_progressDlg = ProgressDialog.show(mContext, getResources().getText(R.string.txt_user_card_send_card), getResources()
                    .getText(R.string.txt_user_card_send_card_waiting));
            new Thread() {
                public void run() {
                    UserList users = new UserList();
                    User user = new User();
                    user.setId(mUserId + "");
                    String name = mContactInfo.getName();
                    // The card's name is used, falling back to the name the constructor received
                    // when the card has none.
                    if (name == null || name.length() < 1) {
                        name = mUserName;
                    }
                    user.setName(name);
                    users.add(user);
                    ChatLocal chat = new ChatSender(users).createCard();
                    ChatSender.OnPreparedListener listener = new ChatSender.OnPreparedListener() {
                        
                        @Override
                        public void onSuccess(ChatLocal chat) {
                            try {
                                MoMoHttpApi.postIMSendMessage(chat.getChat());
                                mSendCardSuccess = true;
                            } catch (MoMoException e) {
                                e.printStackTrace();
                                mSendCardSuccess = false;
                            }
                        }
                        
                        @Override
                        public void onFail(ChatLocal chat, int why) {
                            mSendCardSuccess = false;
                        }
                    };
                    
                    // After preparation, MSG_SEND_CARD is posted, and the handler picks its toast
                    // from mSendCardSuccess as the listener set it.
                    ChatSender.prepareChat(chat, listener);
                    
                    Message msg = new Message();
                    msg.what = MSG_SEND_CARD;
                    mHandler.sendMessage(msg);
                    
                    if (m_progressDlg.isShowing()) {
                        m_progressDlg.dismiss();
                    }
                }
            }.start();
        }

    }
    
    /**
     * Binds the weibo account held in the shared fields, on a worker thread behind a progress
     * dialog.
     */
    public void bindWeibo() {
        String net = Utils.getActiveNetWorkName(mContext);
        if (net == null) {
            Toast.makeText(mContext, getResources().getString(R.string.msg_group_sync_no_connection_found),
                    Toast.LENGTH_SHORT).show();
        } else {
            m_progressDlg = ProgressDialog.show(mContext, "", getResources()
                    .getText(R.string.txt_my_contact_card_bind_weibo_waitting));
            new Thread() {
                public void run() {
                    hideSoftInput();
                    
                    Message msg = new Message();
                    msg.what = MSG_BIND_WEIBO;
                    try {
                        // Success sets arg1 to 200. A MoMoException sets its code and puts its
                        // short message in the bundle, which the handler parses.
                        MoMoHttpApi.bindWeibo(mWeiboSite, mWeiboAccount, mWeiboPassword, mIsFollowMoMo);
                        msg.arg1 = 200;
                    } catch (MoMoException ex) {
                        msg.arg1 = ex.getCode();
                        Bundle bundle = new Bundle();
                        bundle.putString("response", ex.getSimpleMsg());
                        msg.setData(bundle);
                    }
                    mHandler.sendMessage(msg);
                    
                    if (m_progressDlg.isShowing()) {
                        m_progressDlg.dismiss();
                    }
                }
            }.start();
        }

    }
    
    @Deprecated
    public void changeMobile(final String mobile, final String password) {
    }
    
    /**
     * Refreshes by card kind: a robot with a positive id reloads its web page, and another user's
     * card is fetched again with the loading dialog. The user's own card is not fetched again
     * here.
     */
    public void refreshCard() {
        String net = Utils.getActiveNetWorkName(mContext);
        if (net == null) {
            Toast.makeText(mContext, getResources().getString(R.string.msg_group_sync_no_connection_found),
                    Toast.LENGTH_SHORT).show();
        } else {
            // 刷新名片
            // 如果是机器人，则刷新网页
            if (mIsRobot && mUserId > 0) {
            	refreshRobotFromServer();
            }
            else if (!mMyself && mUserId > 0) {
            	// 从服务器刷新名片
                getUserCardFromServer(true);
            }
            
        }
    }
    
    /**
     * Waits 100 ms on a new Timer thread, then posts MSG_HIDE_SOFT_INPUT, so the window change
     * happens on the handler's thread.
     */
    private void hideSoftInput() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MSG_HIDE_SOFT_INPUT;
                mHandler.sendMessage(msg);
            }
        }, 100);
    }
    
    /**
     * Called when this card becomes the current one. It shows a toast when a fetch is running but
     * no loading dialog is on screen, and gives focus to the robot web view if there is one.
     */
    public void onCardSwitched() {
        if (mIsDownloadCard && 
                (mAvatarDialog == null || !mAvatarDialog.isShowing())) {
            Utils.displayToast("正在获取名片信息...", Toast.LENGTH_SHORT);
        }
        
        WebView webView = (WebView) findViewById(R.id.webview_robot);
        if (webView != null) {
            webView.requestFocus();
        }
    }
    
    /**
     * Dismisses the loading dialog and passes the call on to the read-only card view. LinearLayout
     * has no such callback, so the host must call it itself.
     */
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        
        if (mAvatarDialog != null && mAvatarDialog.isShowing()) {
            mAvatarDialog.dismiss();
        }
        
        if (mUserCardView != null) {
            mUserCardView.onDestroy();
        }
    }
}
