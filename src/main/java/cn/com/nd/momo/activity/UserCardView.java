/*
 * Shows a user's card, or a robot's web page, inside a LinearLayout, and lets the viewer call,
 * message, open linked profiles, view a large avatar, send the card in chat or save the contact.
 * The constructor picks the mode: robots get a WebView whose page can call back through the
 * subscribe methods, while users get a card built by initCardItems from the locally stored
 * Contact. Slow work (avatar download, card sending, contact saving) runs on plain threads and
 * reports back through mHandler on the thread that built the view, which dismisses the shared
 * progress dialog before acting on each message. onDestroy must be called by the owner to close
 * any open dialog.
 */
package cn.com.nd.momo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.RequestUrl;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.sync.manager.ContactSyncManager;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Robot;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.types.Weibo;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.manager.AvatarManager;
import cn.com.nd.momo.manager.CardManager;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.manager.RobotManager;
import cn.com.nd.momo.view.CustomImageView;
import cn.com.nd.momo.view.TouchCloseDialog;

/**
 * Registers itself as the click listener of every interactive child, and onClick routes on the
 * clicked view's id.
 */
public class UserCardView extends LinearLayout implements View.OnClickListener {

	private static final String TAG = "UserCardView";
	/** 名片上布局容器 */
	private LinearLayout mLayoutCard = null;
	/** 进度显示框 */
	private ProgressDialog mProgressDlg = null;

	/**
	 * Written by the card-sending worker thread and read by mHandler when MSG_SEND_CARD arrives,
	 * to choose the success or failure toast.
	 */
	private boolean mSendCardSuccess = false;
	/**
	 * Popup for the large avatar; its content holds a loading text and an image, and only one of
	 * them is visible at a time.
	 */
	private TouchCloseDialog mAvatarDialog = null;

	/**
	 * Message codes posted to mHandler by the worker threads.
	 */
	private static final int MSG_SEND_CARD = 10;
	private static final int MSG_DOWNLOAD_BIG_AVATAR_FAILED = 11;
	private static final int MSG_SAVE_CONTACT_SUCCESS = 12;
	private static final int MSG_SAVE_CONTACT_FAILED = 13;

	/**
	 * Bound to the looper of the thread that constructs the view, so worker threads can touch the
	 * UI only by posting here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each result message ends a background task, so any progress dialog is closed first,
			// whatever the message code.
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}
			switch (msg.what) {

			case MSG_SEND_CARD:
				String showTip = mContext.getString(R.string.txt_user_card_send_card_failed);
				if (mSendCardSuccess) {
					showTip = mContext.getString(R.string.txt_user_card_send_card_success);
				}
				Utils.displayToast(showTip, Toast.LENGTH_SHORT);
				break;
			case MSG_DOWNLOAD_BIG_AVATAR_FAILED:
				if (mAvatarDialog != null && mAvatarDialog.isShowing()) {
					mAvatarDialog.dismiss();
				}
				break;
			// After a successful save, the card is reloaded from the database and rebuilt, so the
			// save row can hide once the stored contact reports it is in the user's contacts.
			case MSG_SAVE_CONTACT_SUCCESS:
				Utils.displayToast(mContext.getString(R.string.txt_user_card_save_to_contact_success), Toast.LENGTH_SHORT);
				if (mUserId > 0) {
					mContact = CardManager.getInstance().getCardFromDababaseByUserId(mUserId);
					if (mContact == null) {
						mContact = new Contact();
					}
					mContact.setFirstName(mContact.getName());
					initCardItems();
				}
				break;
			case MSG_SAVE_CONTACT_FAILED:
				Utils.displayToast(mContext.getString(R.string.txt_user_card_save_to_contact_failed), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Stays 0 when the id is not numeric or not positive, and every later branch treats a value of
	 * 0 or less as an unknown user.
	 */
	private long mUserId = 0;
	private String mUserName = "";
	private boolean mIsRobot = false;
	private boolean mMyself = false;
	/**
	 * Replaced by the database copy for non-robot users; a fresh Contact stands in when none is
	 * found, so the code below can call getters without null checks.
	 */
	private Contact mContact = new Contact();
	private Robot mRobot = new Robot();
	private LayoutInflater mInflater = null;
	private Context mContext = null;
	private WebView mRobotWebView = null;

	/**
	 * user supplies the numeric id as a string plus a fallback name, and isRobot chooses between
	 * the web page and the native card.
	 */
	public UserCardView(Context context, AttributeSet attrs, User user, boolean isRobot) {
		super(context, attrs);
		mContext = context;

		try {
			mUserId = Long.valueOf(user.getId());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// A non-numeric id ends construction here, before any layout is inflated and before
			// mAvatarDialog is created, which is why onDestroy checks for null.
			return;
		}

		mIsRobot = isRobot;
		mUserName = user.getName();
		// The avatar dialog is created up front, so onClick and showBigAvatar can use it without
		// checking for null.
		mAvatarDialog = new TouchCloseDialog(mContext, R.style.popu_user_card_big_avatar_dialog);
		mAvatarDialog.setContentView(R.layout.user_card_avatar);

		if (mContact == null) {
			mContact = new Contact();
		}

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.user_card_layout, this);
		View scrollView = findViewById(R.id.scroll_container);
		// Makes the scroll container fill this view; only the non-robot branch keeps it visible.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(params);

		mLayoutCard = (LinearLayout) findViewById(R.id.layout_user_card_content);

		if (mIsRobot) {
			scrollView.setVisibility(GONE);
			if (mUserId > 0) {
				// The token is appended as a query parameter; for example, id 42 gives
				// ROBOT_3G_URL followed by "42?token=" and the OAuth key.
				String url = RequestUrl.ROBOT_3G_URL + mUserId + "?token=" + GlobalUserInfo.getOAuthKey();
				initRobotItems(url);
			} else {
				Utils.displayToast("机器人不存在", Toast.LENGTH_SHORT);
			}
		} else {
			scrollView.setVisibility(VISIBLE);
			if (mUserId > 0) {
				// Reads only the local database, so the card shows whatever the last contact sync
				// stored.
				mContact = CardManager.getInstance().getCardFromDababaseByUserId(mUserId);
				if (mContact == null) {
					mContact = new Contact();
				}
				// Copies the display name into the first-name field, so mContact carries it in
				// both places when saveToContact later hands it to saveContact.
				mContact.setFirstName(mContact.getName());
				initCardItems();
			} else {
				Utils.displayToast("用户不存在", Toast.LENGTH_SHORT);
			}

		}
	}

	/**
	 * Sets up the robot WebView with zoom and JavaScript, exposes this object to page scripts, and
	 * loads the URL once the view has been laid out.
	 */
	private void initRobotItems(final String url) {
		mRobotWebView = (WebView) findViewById(R.id.webview_robot);
		mRobotWebView.setVisibility(VISIBLE);
		mRobotWebView.getSettings().setUseWideViewPort(true);
		mRobotWebView.getSettings().setJavaScriptEnabled(true);
		mRobotWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mRobotWebView.getSettings().setSupportZoom(true);
		mRobotWebView.getSettings().setBuiltInZoomControls(true);
		mRobotWebView.setWebViewClient(new WebViewClient() {
			// Links to the robot host load in place; any other link is handed to an ACTION_VIEW
			// intent, and returning true stops the WebView from loading it.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "url click");
				if (isRobotPage(url)) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				// NEW_TASK is added because mContext need not be an Activity, and a link with no
				// matching app is only logged.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		mRobotWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.i(TAG, "progress " + newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		// 页面脚本通过 "robot" 调用订阅/取消订阅
		mRobotWebView.addJavascriptInterface(this, "robot");
		// Posting defers the load until the view is attached to a message queue, rather than
		// loading during construction.
		mRobotWebView.post(new Runnable() {
			@Override
			public void run() {
				try {
					mRobotWebView.loadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Returning false leaves every touch to the WebView's own scrolling and zooming.
		mRobotWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

	}

	/**
	 * True only for http or https URLs whose host matches the host of ROBOT_3G_URL, ignoring case.
	 * For example, "tel:123" has no host and gives false, and a link to another site gives false
	 * even over https.
	 */
	private static boolean isRobotPage(String url) {
		if (url == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(RequestUrl.ROBOT_3G_URL);
		String scheme = target.getScheme();
		String host = target.getHost();
		return host != null && host.equalsIgnoreCase(base.getHost())
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}

	/**
	 * Called from page scripts under the name "robot"; a non-numeric robotId is logged and
	 * ignored.
	 */
	@JavascriptInterface
	public void cancelSubscribe(String robotId) {
		Log.i(TAG, "取消订阅 id:" + robotId);
		try {
			long id = Long.valueOf(robotId);
			RobotManager.getInstance(mContext).cancelSubscribe(id);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only info is passed to RobotManager; robotId appears only in the log line.
	 */
	@JavascriptInterface
	public void subscribe(String robotId, String info) {
		Log.i(TAG, "订阅 robotId:" + robotId + " Info:" + info);
		RobotManager.getInstance(mContext).subscribe(info);
	}

	/**
	 * Inflates one icon-and-text row with no parent, appends it to layout and returns it, so the
	 * caller can add an id, tag or listener.
	 */
	private View dynamicAddCardItem(LinearLayout layout, int itemIcon, String value) {
		View itemView = mInflater.inflate(R.layout.card_item, null);
		ImageView iconView = (ImageView) itemView.findViewById(R.id.image_item_icon);
		TextView valueView = (TextView) itemView.findViewById(R.id.text_item_value);

		iconView.setBackgroundDrawable(mContext.getResources().getDrawable(itemIcon));
		valueView.setText(value);
		layout.addView(itemView);
		return itemView;
	}

	/**
	 * Rebuilds the card from mContact: avatar, name, note, profile icons, phone and email rows,
	 * optional detail rows, and the send and save actions. It clears mLayoutCard first, so calling
	 * it again after a save does not duplicate rows.
	 */
	private void initCardItems() {
		// 处理大头像开始

		CustomImageView avatarImage = (CustomImageView) findViewById(R.id.imgage_avatar);
		// For user id 353 a bundled drawable is shown instead of the server avatar; onClick has
		// the same branch.
		if (mUserId == 353) {
			avatarImage.setImageResource(R.drawable.xiaomi);
		} else if (mContact.getAvatar() != null && mContact.getAvatar().getServerAvatarURL() != null && mContact.getAvatar().getServerAvatarURL().length() > 0) {
			// Server avatar names end in a size suffix, and both small sizes are rewritten to the
			// 780 size; for example, "x_48.jpg" becomes "x_780.jpg".
			String avatarUrl = mContact.getAvatar().getServerAvatarURL().replace("_48.jpg", "_780.jpg");
			avatarUrl = avatarUrl.replace("_130.jpg", "_780.jpg");
			Log.d(TAG, "avatar url:" + avatarUrl);
			avatarImage.setCustomOriginalBigImage(avatarUrl);

		} else {
			avatarImage.setImageResource(R.drawable.common_avatar);
		}
		avatarImage.setOnClickListener(this);

		TextView nameView = (TextView) findViewById(R.id.text_user_name);
		nameView.setText(mContact.getName());

		TextView noteView = (TextView) findViewById(R.id.text_user_note);
		if ((mContact.getNote() != null) && (mContact.getNote().length() >= 1)) {
			noteView.setText(mContact.getNote());
			noteView.setVisibility(VISIBLE);
		} else
			noteView.setVisibility(GONE);

		// Removing the old rows is what makes this method safe to run more than once on the same
		// layout.
		mLayoutCard.removeAllViews();

		// One shared row holds both profile icons; count tracks how many Sina or Kaixin entries
		// were found, and the row is added only if count is above zero.
		int size = mContact.getWeiboList().size();
		LinearLayout itemView = (LinearLayout) mInflater.inflate(R.layout.card_weibo_item, null);
		ImageView iconWeiboView = (ImageView) itemView.findViewById(R.id.image_weibo_icon);
		ImageView iconKaixinView = (ImageView) itemView.findViewById(R.id.image_kaixin_icon);
		int count = 0;
		for (int i = 0; i < size; i++) {
			Weibo weibo = mContact.getWeiboList().get(i);
			Log.d(TAG, "weibo type:" + weibo.getType());
			if (weibo.getType().equalsIgnoreCase(Weibo.SINA_WEIBO)) {
				iconWeiboView.setTag(weibo.getUrl());
				iconWeiboView.setOnClickListener(this);
				int weiboIcon = R.drawable.ic_sina;
				iconWeiboView.setBackgroundDrawable(mContext.getResources().getDrawable(weiboIcon));
				iconWeiboView.setVisibility(View.VISIBLE);
				count++;
			} else if (weibo.getType().equalsIgnoreCase(Weibo.KAIXIN)) {
				iconKaixinView.setTag(weibo.getUrl());
				iconKaixinView.setOnClickListener(this);
				int kaixinIcon = R.drawable.ic_kaixin;
				iconKaixinView.setBackgroundDrawable(mContext.getResources().getDrawable(kaixinIcon));
				iconKaixinView.setVisibility(View.VISIBLE);
				count++;
			}
		}
		// The spacer is shown only when count is 2 or more, to separate the two icons.
		if (count > 0) {
			View weiboSpace = itemView.findViewById(R.id.weibo_space);
			if (count > 1) {
				weiboSpace.setVisibility(View.VISIBLE);
			} else {
				weiboSpace.setVisibility(View.GONE);
			}
			mLayoutCard.addView(itemView);
		}

		// 个人信息显示
		size = mContact.getPhoneList().size();
		View view;
		// Every phone row shares the id card_phone_item, so onClick reaches its case by id and
		// reads the number back from the tag.
		for (int i = 0; i < size; i++) {
			final String mobile = mContact.getPhoneList().get(i);
			view = dynamicAddCardItem(mLayoutCard, R.drawable.card_ic_call, mobile);
			view.setId(R.id.card_phone_item);
			view.setTag(mobile);
			view.setOnClickListener(this);
		}

		size = mContact.getEmailList().size();
		for (int i = 0; i < size; i++) {
			String email = mContact.getEmailList().get(i);
			dynamicAddCardItem(mLayoutCard, R.drawable.card_ic_email, email);
		}

		// Gender 1 maps to male and 2 to female; 0 or any other value leaves the string empty, so
		// no row is added.
		String sexString = "";
		int gender = mContact.getGender();
		if (gender == 0) {
			sexString = "";
		} else if (gender == 1) {
			sexString = mContext.getString(R.string.radio_male);
		} else if (gender == 2) {
			sexString = mContext.getString(R.string.radio_female);
		}

		if (sexString != null && sexString.length() > 0) {
			dynamicAddCardItem(mLayoutCard, R.drawable.card_ic_sexual, sexString);
		}

		if (mContact.getBirthday() != null && mContact.getBirthday().length() > 0) {
			dynamicAddCardItem(mLayoutCard, R.drawable.card_ic_birthday, mContact.getBirthday());
		}
		if (mContact.getAnimalSign() != null && mContact.getAnimalSign().length() > 0) {
			dynamicAddCardItem(mLayoutCard, R.drawable.card_ic_birthday, mContact.getAnimalSign());
		}
		if (mContact.getZodiac() != null && mContact.getZodiac().length() > 0) {
			dynamicAddCardItem(mLayoutCard, R.drawable.card_ic_con, mContact.getZodiac());
		}
		if (mContact.getResidence() != null && mContact.getResidence().length() > 0) {
			dynamicAddCardItem(mLayoutCard, R.drawable.card_ic_place, mContact.getResidence());
		}
		if (mContact.getOrganization() != null && mContact.getOrganization().length() > 0) {
			dynamicAddCardItem(mLayoutCard, R.drawable.card_ic_work, mContact.getOrganization());
		}

		// Hidden when no rows were added, for example for an empty contact.
		if (mLayoutCard.getChildCount() > 0) {
			mLayoutCard.setVisibility(VISIBLE);
		} else {
			mLayoutCard.setVisibility(GONE);
		}

		View sendCardView = findViewById(R.id.layout_send_card);
		// Sending the card is offered only to a stranger, and only when their status ordinal is at
		// least MOMO.
		if (mMyself == false && mContact.getUserLink() == Contact.UserLink.STRANGER.ordinal() && mContact.getUserStatus() >= Contact.UserStatus.MOMO.ordinal()) {
			sendCardView.setVisibility(VISIBLE);
			sendCardView.setOnClickListener(this);
		} else {
			sendCardView.setVisibility(GONE);
		}

		View saveContactView = findViewById(R.id.layout_save_to_contact);
		// Saving is offered only to a linked user (not a stranger) who is not already in the
		// user's contacts.
		if (mMyself == false && mContact.getUserLink() != Contact.UserLink.STRANGER.ordinal() && mContact.isInMyContacts() == false) {
			saveContactView.setVisibility(VISIBLE);
			saveContactView.setOnClickListener(this);
		} else {
			saveContactView.setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Index 0 of the dialog list places a call and index 1 sends an SMS; errors from either
		// are only logged.
		case R.id.card_phone_item:
			final String mobile = v.getTag().toString();
			String[] moreType = { getResources().getString(R.string.txt_user_card_phone_call), getResources().getString(R.string.txt_user_card_phone_sms) };
			new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.txt_contact_info_cell)).setItems(moreType, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						if (whichButton == 0)// 呼叫
						{
							cn.com.nd.momo.util.Utils.placeCall(mobile, mContext);
						} else if (whichButton == 1) {
							Utils.sendMsg(mobile);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).create().show();
			break;
		// The URL comes from the tag set in initCardItems and opens through GlobalUserInfo.
		case R.id.image_weibo_icon:
			String weiboUrl = v.getTag().toString();
			if (weiboUrl != null && weiboUrl.length() > 0) {
				GlobalUserInfo.openMoMoUrl(mContext, weiboUrl, true);
			}
			break;
		case R.id.image_kaixin_icon:
			String kaixinUrl = v.getTag().toString();
			if (kaixinUrl != null && kaixinUrl.length() > 0) {
				GlobalUserInfo.openMoMoUrl(mContext, kaixinUrl, true);
			}
			break;

		// Shows the large avatar: the bundled image for id 353, otherwise a cached 780 file if one
		// decodes, otherwise a download while the dialog shows its loading text.
		case R.id.imgage_avatar:
			if (mUserId == 353) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.xiaomi);
				if (bitmap != null) {
					showBigAvatar(bitmap);
				}
				break;
			}

			// 从这里先搞个URL，如果是小机器人则获取，否则直接从名片或者mContact或者Contact获取
			String avatarUrl = "";
			if (mIsRobot) {
				avatarUrl = mRobot.getAvatar();
			} else {
				Avatar avatar = mContact.getAvatar();
				if (avatar != null && avatar.getServerAvatarURL() != null && avatar.getServerAvatarURL().length() > 0) {
					avatarUrl = avatar.getServerAvatarURL();
				}
			}

			// An empty URL means there is no avatar to enlarge, so nothing is shown.
			if (avatarUrl.length() < 1) {
				Log.d(TAG, "avatar url is null");
				break;
			}
			// 转换URL
			avatarUrl = avatarUrl.replace("_48.jpg", "_780.jpg");
			avatarUrl = avatarUrl.replace("_130.jpg", "_780.jpg");

			// The cache file is named from the rewritten URL with the ".big.avatar" suffix in the
			// photo directory.
			BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, avatarUrl, "", ".big.avatar");
			// bt没大图就手动下载一下
			if (bt.isExist()) {
				// A cached file that fails to decode falls through to the network download below.
				Log.d(TAG, "loading big avatar from local file");
				Bitmap bitmap = BitmapToolkit.loadLocalBitmapRoughScaled(bt.getAbsolutePath(), 780);
				if (bitmap != null) {
					showBigAvatar(bitmap);
					break;
				}
			}
			// A null network name means no active connection, so the tap is ignored without
			// opening the dialog.
			String net = Utils.getActiveNetWorkName(mContext);
			if (net == null) {
				Log.d(TAG, "no network for downloading big avatar ");
				break;
			}

			// The dialog opens with the loading text before the download starts, and showBigAvatar
			// later swaps in the image.
			View loadingView = mAvatarDialog.findViewById(R.id.txt_loadimg);
			View bigAvatarView = mAvatarDialog.findViewById(R.id.image_avatar);
			loadingView.setVisibility(View.VISIBLE);
			bigAvatarView.setVisibility(View.GONE);
			mAvatarDialog.show();
			downloadBigAvatar(avatarUrl);

			break;

		case R.id.layout_send_card:
			sendCard();
			break;
		case R.id.layout_save_to_contact:
			saveToContact();
			break;
		default:
			Log.d(TAG, "非法的view id：" + id);
			break;

		}
	}

	/**
	 * 下载大头像
	 * 
	 * @param avatarUrl
	 *            大头像URL
	 */
	private void downloadBigAvatar(final String avatarUrl) {
		// Fetches the bitmap on a new thread and posts the result to mHandler's thread, because
		// the dialog views may only be changed there.
		new Thread() {
			public void run() {
				final Bitmap bp = AvatarManager.getBigAvaterBitmapOrigin(avatarUrl);
				// A null bitmap counts as failure: a toast is shown and
				// MSG_DOWNLOAD_BIG_AVATAR_FAILED is queued, which closes the dialog.
				mHandler.post(new Runnable() {
					public void run() {
						if (bp == null) {
							Utils.displayToast("名片大头像下载失败", Toast.LENGTH_SHORT);
							mHandler.sendEmptyMessage(MSG_DOWNLOAD_BIG_AVATAR_FAILED);
							if (!mAvatarDialog.isShowing()) {
								mAvatarDialog.dismiss();
							}
						} else {
							showBigAvatar(bp);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Hides the loading text, shows the image and opens the dialog if it is closed, so it serves
	 * both the cached path and the download callback.
	 */
	private void showBigAvatar(Bitmap bitmap) {
		View loadingView = mAvatarDialog.findViewById(R.id.txt_loadimg);
		ImageView bigAvatarView = (ImageView) mAvatarDialog.findViewById(R.id.image_avatar);
		loadingView.setVisibility(View.GONE);
		bigAvatarView.setImageBitmap(bitmap);
		bigAvatarView.setVisibility(View.VISIBLE);
		if (!mAvatarDialog.isShowing()) {
			mAvatarDialog.show();
		}
	}

	/**
	 * 发送名片
	 */
	public void sendCard() {
		// Without a connection only a toast is shown; otherwise a progress dialog opens and a
		// worker thread builds and sends the card.
		String net = Utils.getActiveNetWorkName(mContext);
		if (net == null) {
			Toast.makeText(mContext, getResources().getString(R.string.msg_group_sync_no_connection_found), Toast.LENGTH_SHORT).show();
		} else {
			mProgressDlg = ProgressDialog.show(mContext, getResources().getText(R.string.txt_user_card_send_card),
					getResources().getText(R.string.txt_user_card_send_card_waiting));
			new Thread() {
				public void run() {
					UserList users = new UserList();
					User user = new User();
					// The recipient is this card's user, named from the contact or from the
					// constructor's name when the contact name is empty.
					user.setId(mUserId + "");
					String name = mContact.getName();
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
					// prepareChat reports through the listener, which posts the message and sets
					// mSendCardSuccess.
					ChatSender.prepareChat(chat, listener);

					// The handler picks the toast from mSendCardSuccess at the moment it handles
					// this message.
					Message msg = new Message();
					msg.what = MSG_SEND_CARD;
					mHandler.sendMessage(msg);
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
					}
				}
			}.start();
		}
	}

	private void saveToContact() {
		// Refused while a contact sync is running.
		if (SyncManager.getInstance(mContext.getApplicationContext()).isSyncInProgress()) {
			Utils.displayToast("正在同步联系人，请稍后...", Toast.LENGTH_SHORT);
		} else {
			final String syncMode = ConfigHelper.getInstance(mContext).loadKey("sync_mode");
			// Network is required only when sync_mode is "1"; other modes save without checking
			// the connection.
			if ("1".equals(syncMode) && Utils.getActiveNetWorkName(Utils.getContext()) == null) {
				Utils.displayToast("请检查网络连接", Toast.LENGTH_SHORT);
			} else {
				mProgressDlg = ProgressDialog.show(mContext, getResources().getText(R.string.txt_user_card_save_to_contact),
						getResources().getText(R.string.txt_user_card_save_to_contact_waiting));
				new Thread() {
					public void run() {
						// Runs off the UI thread, and the boolean result becomes a success or
						// failure message for mHandler.
						boolean result = ContactSyncManager.getInstance().saveContact(syncMode, mContact);
						Message msg = new Message();
						if (result) {
							msg.what = MSG_SAVE_CONTACT_SUCCESS;
						} else {
							msg.what = MSG_SAVE_CONTACT_FAILED;
						}
						mHandler.sendMessage(msg);
					}
				}.start();
			}
		}
	}

	/**
	 * View has no such lifecycle callback, so this runs only when the owning screen calls it; it
	 * closes any open progress or avatar dialog.
	 */
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}
		if (mAvatarDialog != null && mAvatarDialog.isShowing()) {
			mAvatarDialog.dismiss();
		}
	}

}
