/*
 * Shows another user's home page: the profile, and for friends also a paged feed of that user's
 * dynamics. onCreate reads the user id from the extras or from the last two segments of the intent
 * data, checks login and network, and looks up whether the user is a local contact and a friend.
 * initUserInfo then builds one of two layouts and starts a background thread. That thread fills
 * shared fields (mUserInfo, the friend lists) and posts a code to mHandler, which updates views on
 * the main thread; loadData reports feed pages the same way through sendMessage. The top spinner
 * is shown by startLoading and hidden only once the profile has arrived and no feed load is
 * running.
 */
package cn.com.nd.momo.activity;

import cn.com.nd.momo.view.TouchCloseDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.AbsSdk;
import cn.com.nd.momo.dynamic.DynamicAdapter;
import cn.com.nd.momo.dynamic.DynamicItemInfo;
import cn.com.nd.momo.dynamic.DynamicMgr;
import cn.com.nd.momo.dynamic.DynamicSdk;
import cn.com.nd.momo.friends.manager.FriendsManager;
import cn.com.nd.momo.friends.model.MyFriends;
import cn.com.nd.momo.friends.model.UserCard;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.ui.DrawView;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.view.CustomImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the click listener for every button, avatar and common-friend cell; onClick dispatches on
 * the view id.
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {

	// search msg type
	public final static int MSG_GET_USER_FRIEND_LIST = 1;
	/**
	 * Handler codes 1 to 5 drive the profile and big-avatar work; feed loads use other numeric
	 * codes (120 from loadData), which fall to the handler's default branch.
	 */
	public final static int MSG_GET_USER_INFO = 2;
	public final static int MSG_CHECK_IS_FRIEND = 3;
	public final static int MSG_DOWNLOAD_IMG_SUCCESS = 4;
	public final static int MSG_DOWNLOAD_IMG_FAILED = 5;

	// input param name
	public final static String USER_ID = "user_id";
	/**
	 * Extras read by onCreate and written when opening friend lists and other home pages; a
	 * missing USER_ID reads as 0 and makes onCreate fall back to the intent data.
	 */
	public final static String USER_NAME = "user_name";
	public final static String USER_AVATAR = "user_avatar";

	/**
	 * Status that the worker threads and handler branches treat as success; any other value is
	 * shown or logged as an error.
	 */
	private final static int HTTP_OK = 200;
	private final static String TAG = "UserInfoActivity";
	/**
	 * Dialog id handled in onCreateDialog.
	 */
	private final static int SHOW_IM_OPTION = 1;

	private Intent startIntent = null;
	/**
	 * True while downloadAvatar's thread runs. It is set inside that thread and cleared by the
	 * handler on either download message, so an avatar tap meanwhile only reopens the loading
	 * dialog.
	 */
	private boolean mIsDownloadBigAvatar = false;
	// the user identify
	private long mUserId = 0;
	/**
	 * Local contact id for the user, -1 until onCreate looks it up; a value above 0 enables the
	 * details button and is passed on to ContactInfoActivity.
	 */
	private long mContactId = -1;
	private String mUserName = "";
	// the user info
	private String mAvatarUrl = "";
	/**
	 * Derived from mAvatarUrl on each avatar tap; it is the key for both the cached file and the
	 * download of the large image.
	 */
	private String mBigAvatarUrl = "";;
	/**
	 * Once loaded, the large avatar stays here and loadBigAvatar reuses it on later taps instead
	 * of loading again.
	 */
	private Bitmap mBigAvatarBmp = null;
	private TouchCloseDialog mAvatarDialog = null;

	/**
	 * Static so detail pages can read the tapped item; the item click handler overwrites it on
	 * each tap.
	 */
	public static DynamicItemInfo mDynamicItemInfo = new DynamicItemInfo(); // 要显示详情的Dynamic

	// the data of friends
	private boolean mIsFriend = false;
	/**
	 * Replaced by a worker thread with the server's card before it posts MSG_GET_USER_INFO. The
	 * handler reads it only after that message, so until then it holds the empty default.
	 */
	private UserCard mUserInfo = new UserCard();
	/**
	 * Set once a profile message has been handled; stopLoading hides the spinner only after this
	 * is true.
	 */
	private boolean mGetUserInfo = false;
	private List<MyFriends> mFriendsList = new ArrayList<MyFriends>();
	/**
	 * Filled by the non-friend thread with the entries whose isCommon() is true, and cleared
	 * before each fill.
	 */
	private List<MyFriends> mCommonoFriendsList = new ArrayList<MyFriends>();

	// the view in UI
	private ImageView mImageAvatar = null;
	private TextView mTextName = null;
	private TextView mTextNickName = null;
	private TextView mTextSign = null;
	private Button mBtnFriend = null;// 好友列表
	private Button mBtnInfoDetails = null; // 通讯录信息
	private Button mBtnFriendOption = null; // 添加好友
	private ImageButton mImageBtnIm = null; // 聊天
	/**
	 * Spinning button at the top. startLoading starts it; the profile message stops and hides it
	 * when no feed load runs, and stopLoading does so when the profile has arrived.
	 */
	private DrawView btnDynamicTop;// 刷新
	private LinearLayout mLayoutCommonFriends = null;

	private ListView mlistView = null;
	private View mFooterView = null;
	private TextView mFootText = null;
	private DynamicAdapter mlistViewAdapter = null;
	/**
	 * mHaveDynamic turns false when an older page comes back empty, which stops loadDynamicOld
	 * from asking again. mIsNeedRefresh is set while the list is dragged with its top edge at 0,
	 * and makes the next scroll-state change load newer items.
	 */
	boolean mHaveDynamic = true;
	boolean mIsNeedRefresh = false;
	/**
	 * isFirstItemVisible mirrors firstVisibleItem == 0 from the last scroll callback. mDegree is
	 * the arrow's current angle, 0 or 180, kept by rotate.
	 */
	private boolean isFirstItemVisible = false;
	private int mDegree = 0;
	private LayoutInflater mInflater;
	private View mHeaderView;
	private TextView mHeaderTitle;
	private ImageView mArrow;

	private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
				long id) {
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// List positions count the header views, so subtracting getHeaderViewsCount gives the
			// adapter index; with two headers, position 2 is adapter item 0.
			DynamicItemInfo info = (DynamicItemInfo) mlistViewAdapter
					.getItem(pos - mlistView.getHeaderViewsCount());
			// The long-click listener returns true, so the event is marked as consumed.
			cm.setText(info.text);
			Toast
					.makeText(UserInfoActivity.this,
							getString(R.string.dynamic_copy_done),
							Toast.LENGTH_SHORT).show();
			return true;
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View layoutView,
				int position, long id) {
			mDynamicItemInfo = (DynamicItemInfo) mlistViewAdapter
					.getItem(position - mlistView.getHeaderViewsCount());
			// Uses the same header offset as the long-click handler. An item with sendStatus 1
			// ignores the tap. Status 2 refreshes the list and opens the send page. Any other
			// status shares the item with DynamicActivity and opens its home page.
			if (mDynamicItemInfo.sendStatus != 1) {
				Intent i = null;
				// 如果失败，就显示重发页面
				if (mDynamicItemInfo.sendStatus == 2) {
					mlistViewAdapter.notifyDataSetChanged();
					i = new Intent(UserInfoActivity.this,
							DynamicSendActivity.class);
				} else {
					DynamicActivity.mDynamicItemInfo = mDynamicItemInfo;
					i = new Intent(UserInfoActivity.this,
							DynamicHomePageActivity.class);
				}
				startActivityForResult(i, 0);
			}
		}
	};

	private boolean mIsLoading = false;

	/**
	 * Created on the main thread during construction, so every message and posted Runnable,
	 * including those sent from worker threads, runs on the UI thread. Named codes drive the
	 * profile and avatar flow; any other what is taken as a feed result and must carry an
	 * AbsSdk.SdkResult in obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// On success this rebuilds the page through initUserInfo; otherwise it only stops and
			// hides the spinner.
			case MSG_CHECK_IS_FRIEND:// check friend
				if (msg.arg1 == HTTP_OK) {
					initUserInfo();
				} else {
					btnDynamicTop.setStart(false);
					btnDynamicTop.setVisibility(View.GONE);
				}
				break;

			// Both profile codes share this branch. The friend-count button is filled and enabled
			// even when arg1 reports a failure, so its count then comes from whatever UserCard
			// mUserInfo holds.
			case MSG_GET_USER_FRIEND_LIST:// get user friend list
			case MSG_GET_USER_INFO:// get user info
				mBtnFriend.setText(String.format(getResources().getString(
						R.string.home_page_friend), mUserInfo
						.getFriendsCount()));
				mBtnFriend.setEnabled(true);
				mBtnFriend.setOnClickListener(UserInfoActivity.this);
				mBtnFriendOption.setOnClickListener(UserInfoActivity.this);

				if (msg.arg1 == HTTP_OK) {
					mTextName.setText(mUserInfo.getName());
					if ("".equals(mUserInfo.getNickname().trim())) {
						mTextNickName.setText(mUserInfo.getName());
					} else {
						mTextNickName.setText(mUserInfo.getNickname());
					}

					mTextSign.setText(mUserInfo.getSign());
					// The avatar is shown only when the thread managed to load it, after
					// compression and rounded corners. Only then is the click listener attached
					// that opens the big-avatar flow in onClick.
					if (mUserInfo.getAvatarBitmap() != null) {
						Bitmap bitmap = mUserInfo.getAvatarBitmap();
						bitmap = BitmapToolkit.compress(bitmap, 80);
						bitmap = BitmapToolkit.cornerBitmap(bitmap, 8.0f);
						mImageAvatar.setImageBitmap(bitmap);
						mImageAvatar.setOnClickListener(UserInfoActivity.this);
					}

					// Only the non-friend layout has these views and the common-friends row; for
					// friends, initUserInfo hides this panel.
					if (!mIsFriend) {
						TextView sexView = (TextView) findViewById(R.id.txt_user_info_sex);
						TextView homeTownView = (TextView) findViewById(R.id.txt_user_info_hometown);
						TextView birthdayView = (TextView) findViewById(R.id.txt_user_info_birthday);
						TextView residenceView = (TextView) findViewById(R.id.txt_user_info_residence);

						String strSex = "";
						// Gender 1 shows male; every other value, 0 included, shows female.
						if (Integer.valueOf(mUserInfo.getGender()).intValue() == 1) {
							strSex = getString(R.string.radio_male);
						} else {
							strSex = getString(R.string.radio_female);
						}
						sexView.setText(strSex);

						homeTownView.setText(mUserInfo.getBirthplace());
						birthdayView.setText(mUserInfo.getBirthday());
						residenceView.setText(mUserInfo.getResidence());

						TextView txtCommonFriend = (TextView) findViewById(R.id.txt_common_friend);
						txtCommonFriend
								.setText(String
										.format(
												getResources()
														.getString(
																R.string.home_page_common_friend),
												mCommonoFriendsList.size()));

						// Each cell gets wrap_content size and a right margin of 5 pixels. The row
						// is emptied first, so a repeated message does not duplicate cells.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 0, 5, 0);
						mLayoutCommonFriends.removeAllViews();

						// At most three common friends are drawn as cells. With 6 common friends,
						// indexes 0 to 2 get cells and the branch below adds a more button. Each
						// avatar and name carries its MyFriends as a tag, which onClick reads.
						for (int i = 0; i < mCommonoFriendsList.size()
								&& i < 3; i++) {
							View view = mInflater.inflate(
									R.layout.user_info_friend_item, null);
							CustomImageView avatarView = (CustomImageView) view
									.findViewById(R.id.img_user_info_friend_item_avatar);
							TextView nameView = (TextView) view
									.findViewById(R.id.txt_user_info_friend_item_name);
							MyFriends friend = mCommonoFriendsList.get(i);

							if (friend.getAvatarBmp() != null) {
								avatarView.setImageBitmap(friend.getAvatarBmp());
							} else if (!"".equals(friend.getAvatarUrl())) {
								avatarView.setCustomImage(friend.getId(),
										friend.getAvatarUrl());
							}
							nameView.setText(friend.getName());
							avatarView.setOnClickListener(UserInfoActivity.this);
							avatarView.setTag(friend);

							nameView.setOnClickListener(UserInfoActivity.this);
							nameView.setTag(friend);
							view.setLayoutParams(params);
							mLayoutCommonFriends.addView(view);
						}

						// With more than four common friends, a fifth cell holds only the more
						// button, which opens the full common-friends list. With exactly four, the
						// fourth friend is drawn as a normal cell instead. Three or fewer add
						// nothing here.
						if (mCommonoFriendsList.size() > 4) {
							View view = mInflater.inflate(
									R.layout.user_info_friend_item, null);

							ImageView avatarView = (ImageView) view
									.findViewById(R.id.img_user_info_friend_item_avatar);
							avatarView.setVisibility(View.GONE);

							TextView nameView = (TextView) view
									.findViewById(R.id.txt_user_info_friend_item_name);
							nameView.setVisibility(View.GONE);

							Button btnMore = (Button) view
									.findViewById(R.id.btn_user_info_friend_more);
							btnMore.setVisibility(View.VISIBLE);
							btnMore.setOnClickListener(UserInfoActivity.this);

							nameView.setOnClickListener(UserInfoActivity.this);
							view.setLayoutParams(params);
							mLayoutCommonFriends.addView(view);
						} else if (mCommonoFriendsList.size() == 4) {
							View view = mInflater.inflate(
									R.layout.user_info_friend_item, null);

							CustomImageView avatarView = (CustomImageView) view
									.findViewById(R.id.img_user_info_friend_item_avatar);

							TextView nameView = (TextView) view
									.findViewById(R.id.txt_user_info_friend_item_name);
							MyFriends friend = mCommonoFriendsList.get(3);

							if (friend.getAvatarBmp() != null) {
								avatarView.setImageBitmap(friend.getAvatarBmp());
							} else if (!"".equals(friend.getAvatarUrl())) {
								avatarView.setBitmapUri(friend.getAvatarUrl());
							}

							nameView.setText(friend.getName());
							avatarView.setOnClickListener(UserInfoActivity.this);
							avatarView.setTag(friend);

							nameView.setOnClickListener(UserInfoActivity.this);
							nameView.setTag(friend);

							mLayoutCommonFriends.addView(view);
						}
					}
				}
				// Marks the profile as done. The spinner is hidden here only if no feed load is
				// running; otherwise stopLoading hides it when that load ends.
				mGetUserInfo = true;
				if (!mIsLoading) {
					btnDynamicTop.setStart(false);
					btnDynamicTop.setVisibility(View.GONE);
				}
				break;
			// The download thread has already stored the bitmap in mBigAvatarBmp, so loadBigAvatar
			// only has to show it.
			case MSG_DOWNLOAD_IMG_SUCCESS:
				mIsDownloadBigAvatar = false;
				loadBigAvatar();
				break;
			// Clearing the flag lets the next avatar tap start a new download.
			case MSG_DOWNLOAD_IMG_FAILED:
				mIsDownloadBigAvatar = false;
				Utils.displayToast(UserInfoActivity.this, getString(R.string.home_page_download_big_avatar_failed), Toast.LENGTH_SHORT);
				mAvatarDialog.dismiss();
				break;
			// Code 100 reports only a non-200 arg1: the header shows the error code, and a dialog
			// offers to open OptionActivity.
			case 100:// relogin result
				if (msg.arg1 != HTTP_OK) {
					setTime(getString(R.string.msg_login_unknow_error)
							+ getString(R.string.dynamic_errorcode) + "("
							+ msg.arg1 + ")");
					Utils.AlertDialogIntent(UserInfoActivity.this,
							getString(R.string.msg_dynamic_relogin_error),
							getString(R.string.btn_contact_list_ok),
							getString(R.string.btn_contact_list_cancel),
							OptionActivity.class);
				}
				break;
			// Code 170 only redraws the list; 126 is ignored.
			case 170:
				mlistViewAdapter.notifyDataSetChanged();
				break;
			case 126:
				break;
			default:
				// The feed path. With result.ret 200 and code 120, arg2 from sendMessage picks the
				// text to set: the header for 1 (an up load) or the footer for 0 (a down load).
				AbsSdk.SdkResult result = (AbsSdk.SdkResult) msg.obj;
				int ret = result.ret;
				Log.i(TAG, "handleMessage:" + ret + "---" + result.response);
				if (ret == 200) {
					switch (msg.what) {
					case 120:// 加载消息完成
						// For a down load, the footer offers more items unless the last older page
						// came back empty and cleared mHaveDynamic.
						if (msg.arg2 == 1) {
							setTime(getString(R.string.dynamic_refresh));
						} else {
							if (mHaveDynamic)
								setFootText(getString(R.string.dynamic_more));
							else {
								setFootText(getString(R.string.dynamic_no_more_data));
							}
						}
						mlistViewAdapter.notifyDataSetChanged();
						break;
					default:
						break;
					}
				} else {
					// Starts from the bare status. A ret of 0 is treated as a network failure, and
					// with no active network the header says so and the branch ends there.
					String errorCode = String.valueOf(ret);
					String errorMsg = "";
					// handling network ex
					if (ret == 0) {
						errorMsg = getString(R.string.msg_status_network_error);
						if (HttpToolkit
								.getActiveNetWorkName(UserInfoActivity.this) == null) {
							setTime(getString(R.string.msg_group_sync_no_connection_found));
							break;
						}
					}
					// If the body is JSON with a msg key, the code becomes the error-code label
					// with the status in parentheses (ret 500 gives label "(500) ") and the server
					// text becomes errorMsg. A body that is not JSON is only logged.
					try {
						if (result.response == null
								|| result.response.length() == 0) {
						} else {
							String response = result.response;
							JSONObject jRet = null;
							if (response != null && response.length() > 0) {
								jRet = new JSONObject(response);
								if (jRet != null && jRet.has("msg")) {
									errorCode = getString(R.string.dynamic_errorcode)
											+ "("
											+ ret
											+ ") ";
									errorMsg = jRet.getString("msg");
								}
							}
						}
					} catch (JSONException e) {
						Log.i(TAG, e.toString());
					}

					// For feed codes, the header shows the refresh text plus errorMsg, and the
					// footer, set twice, ends up showing errorMsg. Other codes put the code, the
					// message and the what value together in the header.
					switch (msg.what) {
					case 125:
					case 120:
						setFootText(getString(R.string.dynamic_more));
						setTime(getString(R.string.dynamic_refresh)
								+ errorMsg);
						setFootText(errorMsg);
						break;
					default:
						setTime(errorCode + errorMsg + msg.what);
						break;
					}
				}
				// Each feed result that reaches this point, success or failure, ends the loading
				// state here.
				stopLoading();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
//设置窗口无标题模式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// get user identity from the up page
		startIntent = getIntent();
		mUserId = startIntent.getLongExtra(USER_ID, 0);
		mUserName = startIntent.getStringExtra(USER_NAME);
		// no id in the extras: take id and name from the intent data
		if (mUserId == 0) {
			// The data URI's last segment is the name and the one before it the id, so a path
			// ending in /42/someone gives name someone and id 42. Long.valueOf throws on a segment
			// that is not numeric.
			String[] ids = getIntent().getData().toString().split("/");
			mUserName = ids[ids.length - 1];
			mUserId = Long.valueOf(ids[ids.length - 2]);
			// When the id is the logged-in user, the user's own home page opens and this one
			// finishes. finish takes effect after onCreate returns, so the setup below still runs.
			if (mUserId == Long.valueOf(GlobalUserInfo.getUID())) {
				//显示本人主页
				Intent iHome = new Intent(this, MyHomePageActivity.class);
				startActivity(iHome);
				finish();
			}
		}
		// If the id is still 0, only a toast is shown; no content view is set and nothing else is
		// initialised.
		if (mUserId == 0) {
			Log.e(TAG, "无效的用户id：" + mUserId);
			Toast.makeText(this, "无效的用户id：" + mUserId, Toast.LENGTH_SHORT)
					.show();
		} else {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			setContentView(R.layout.friend_home_page);
			// One dialog is built here and reused for every big-avatar view; downloadAvatar,
			// loadBigAvatar and the handler all show or dismiss this same instance.
			mAvatarDialog = new TouchCloseDialog(this,
					R.style.popu_contact_avatar_dialog);
			mAvatarDialog.setContentView(R.layout.contact_info_avatar);
			mTextName = (TextView) findViewById(R.id.txt_friend_home_page_name);
			mTextName.setText(mUserName);
//按钮动画
			btnDynamicTop = (DrawView) findViewById(R.id.btn_friend_home_page_name_fresh);
			btnDynamicTop.setOnClickListener(this);

			mBtnFriend = (Button) findViewById(R.id.btn_friend_home_page_friend_list);
			mBtnFriend.setText(String.format(getResources().getString(
					R.string.home_page_friend), 0));

			mBtnInfoDetails = (Button) findViewById(R.id.btn_friend_home_page_details);
			mBtnInfoDetails.setOnClickListener(this);
			mBtnFriendOption = (Button) findViewById(R.id.btn_friend_home_page_friend_options);
			mBtnFriendOption.setOnClickListener(this);
			mImageBtnIm = (ImageButton) findViewById(R.id.btn_im);
			mImageBtnIm.setOnClickListener(this);

			// Without login or network, only a dialog is shown and no data is loaded;
			// mLayoutCommonFriends also stays null in those cases.
			if (!GlobalUserInfo.hasLogined()) {
				Utils.AlertDialogIntent(this,
						getString(R.string.msg_dynamic_not_login),
						getString(R.string.btn_contact_list_ok),
						getString(R.string.btn_contact_list_cancel),
						LoginActivity.class);
			} else {
				if (HttpToolkit.getActiveNetWorkName(this) == null) {
					Utils.DialogNetWork(this);
				} else {
					// check the user is friend or not
					MoMoContactsManager contactsManager = MoMoContactsManager.getInstance();

					// A contact id above 0 means the user is in the local address book. Friendship
					// is checked separately and decides which layout initUserInfo builds.
					mContactId = contactsManager
							.getContactIdByUID(mUserId);

					if (mContactId > 0) {
						mBtnInfoDetails.setEnabled(true);
					}
					mIsFriend = contactsManager
							.checkFriendByUID(mUserId);
					mLayoutCommonFriends = (LinearLayout) findViewById(R.id.layout_common_friends);

					// The spinner starts before initUserInfo, so the profile thread and, for
					// friends, the first feed load can both stop it.
					startLoading();
					initUserInfo();
				}
			}
		}

	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

	/**
	 * Builds one of two layouts. For a friend, the scroll view is emptied and hidden, and the
	 * profile card becomes a header of the feed list, with a pull header above it and a footer
	 * below. For others, the info panel inside the scroll view is shown. Each path starts one
	 * worker thread whose result reaches mHandler; the friend path also starts the first feed
	 * load.
	 */
	private void initUserInfo() {
		// init the user info view
		if (mIsFriend) {
			mBtnFriendOption.setText(getResources().getString(
					R.string.home_page_intro_friend));
			ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_home_page);
			scrollView.removeAllViews();
			scrollView.setVisibility(View.GONE);

			View userInfoView = mInflater.inflate(
					R.layout.user_info_details_item, null);
			userInfoView.setBackgroundColor(getResources().getColor(
					R.color.background_color));
			mTextNickName = (TextView) userInfoView
					.findViewById(R.id.txt_friend_home_page_nick_name);
			mTextSign = (TextView) userInfoView
					.findViewById(R.id.txt_friend_home_page_signature);
			mImageAvatar = (ImageView) userInfoView
					.findViewById(R.id.img_friend_home_page_image);
			// The friend card hides the personal-info panel and the divider, since this layout
			// shows the feed instead.
			View view = userInfoView
					.findViewById(R.id.layout_friend_home_page_info);
			view.setVisibility(View.GONE);
			View dividerLine = userInfoView.findViewById(R.id.view_divider_line);
			dividerLine.setVisibility(View.GONE);

			mBtnFriend = (Button) userInfoView
					.findViewById(R.id.btn_friend_home_page_friend_list);
			mBtnFriend.setText(String.format(getResources().getString(
					R.string.home_page_friend), 0));
			mBtnFriendOption = (Button) userInfoView
					.findViewById(R.id.btn_friend_home_page_friend_options);
			mBtnFriendOption.setText(getResources().getString(
					R.string.home_page_intro_friend));
			// On the user's own card the introduce-friend button is hidden; Integer.valueOf needs
			// the trimmed uid to fit in an int.
			if (mUserId == Integer.valueOf(GlobalUserInfo.getUID().trim())) {
				mBtnFriendOption.setVisibility(View.GONE);
			}

			// Worker for the friend layout. It writes mUserInfo and its avatar bitmap before
			// sending MSG_GET_USER_INFO, so the handler sees the new card. A non-200 status sends
			// the same code with the status in arg1 and leaves mUserInfo untouched.
			new Thread() {
				public void run() {
					Message msg = new Message();
					FriendsManager friendsManager = FriendsManager.getInstance();
					Map<String, Object> userData = friendsManager
							.retrieveUserDetails(mUserId);
					Object status = userData
							.get(FriendsManager.KEY_RESPONSE_STATUS);
					int responseCode = Integer.valueOf(status.toString());

					msg.what = MSG_GET_USER_INFO;
					msg.arg1 = responseCode;
					if (HTTP_OK == responseCode) {
						mUserInfo = (UserCard) userData
								.get(FriendsManager.KEY_DATA);

						Log.i(TAG, "avatar url: " + mUserInfo.getAvatar());

						// get the avatar's bitmap
						if (mUserInfo.getAvatar() != null
								&& mUserInfo.getAvatar().length() > 0) {
							Bitmap avatarBitmap = DynamicMgr.getInstance()
									.getAvaterBitmap(mUserId,
											mUserInfo.getAvatar());

							if (avatarBitmap == null) {
								Log.e(TAG, "loadBitmapNetOrLocal("
										+ mUserInfo.getAvatar()
										+ ") return null");
							} else {
								mUserInfo.setAvatarBitmap(avatarBitmap);
							}
						}
						mHandler.sendMessage(msg);
					} else {
						Log.e(
								TAG,
								userData.get(
										FriendsManager.KEY_RESPONSE_EXCPETION_TEXT)
										.toString());
						mHandler.sendMessage(msg);
					}
				};
			}.start();

			mlistView = (ListView) findViewById(R.id.list_user_dynimic);
			// The footer uses the same layout as the header; tapping it asks for older items, just
			// as reaching the bottom does.
			mFooterView = View
					.inflate(this, R.layout.dynamic_list_header, null);
			mFooterView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					onScrollBottom();
				}
			});
			mHeaderView = View
					.inflate(this, R.layout.dynamic_list_header, null);
			mHeaderTitle = (TextView) mHeaderView
					.findViewById(R.id.dynamic_title);
			mArrow = (ImageView) mHeaderView.findViewById(R.id.arrow);
			mArrow.setVisibility(View.VISIBLE);
			setTime(GlobalUserInfo.hasLogined() ? getString(R.string.dynamic_refresh)
					: getString(R.string.txt_option_status_unlogin));
			mHeaderView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					loadDynamicNew();
				}
			});
			// The footer and headers are added before setAdapter. Header order matters:
			// mHeaderView (pull to refresh) sits at position 0 and the card at 1, which is why
			// several places call setSelection(1) while two headers exist.
			mlistView.addFooterView(mFooterView, null, false);
			mlistView.addHeaderView(mHeaderView, null, false);
			mlistView.addHeaderView(userInfoView, null, false);
			mFootText = (TextView) mFooterView.findViewById(R.id.dynamic_title);
			setFootText(getString(R.string.home_page_person_dynamic_loading));
			mlistView.setVisibility(View.VISIBLE);
			mlistView.setOnItemClickListener(mOnItemClickListener);
			mlistView.setOnItemLongClickListener(mOnLongClickListener);
			// The first load for newer items uses the empty adapter's first time; loadData then
			// fills the list through the handler.
			mlistViewAdapter = new DynamicAdapter(this, true);
			mlistView.setAdapter(mlistViewAdapter);
			setOnScrollListener();
			loadDynamicNew();
		} else {
			// Non-friend layout: the info panel and the tip are shown in the scroll view, and the
			// avatar, nickname and signature views are taken from it.
			mBtnFriendOption.setText(getResources().getString(
					R.string.home_page_add_friend));
			View view = findViewById(R.id.layout_friend_home_page_info);
			view.setVisibility(View.VISIBLE);
			mBtnFriend.setEnabled(true);
			mBtnFriend.setOnClickListener(this);

			mBtnFriendOption.setEnabled(true);

			mBtnFriendOption.setText(getResources().getString(
					R.string.home_page_add_friend));

			TextView tipView = (TextView) findViewById(R.id.txt_friend_home_page_tip);
			tipView.setVisibility(View.VISIBLE);
			mImageAvatar = (ImageView) findViewById(R.id.img_friend_home_page_image);
			mTextNickName = (TextView) findViewById(R.id.txt_friend_home_page_nick_name);
			mTextSign = (TextView) findViewById(R.id.txt_friend_home_page_signature);

			// Worker for the non-friend layout. It fetches the user's friend list first, picking
			// the common friends from it, and then the user's details. One Message is reused. A
			// failed friend list posts MSG_GET_USER_FRIEND_LIST and stops; otherwise what becomes
			// MSG_GET_USER_INFO with the details status. Both codes reach the same handler branch.
			new Thread() {
				public void run() {
					Message msg = new Message();
					FriendsManager friendsManager = FriendsManager.getInstance();
					Map<String, Object> friendsMap = friendsManager
							.retrieveMyFriedsList(mUserId, 1, 0);
					Object status = friendsMap
							.get(FriendsManager.KEY_RESPONSE_STATUS);
					int responseCode = Integer.valueOf(status.toString());

					msg.what = MSG_GET_USER_FRIEND_LIST;
					msg.arg1 = responseCode;
					if (HTTP_OK == responseCode) {
						mCommonoFriendsList.clear();
						// get friend count
						@SuppressWarnings("unchecked")
						List<MyFriends> friendsList = (List<MyFriends>) friendsMap
								.get(FriendsManager.KEY_DATA);
						for (MyFriends friendInfo : friendsList) {
							// 如果是共同好友
							if (friendInfo.isCommon()) {
								mCommonoFriendsList.add(friendInfo);
							}
						}

						mFriendsList.addAll(friendsList);
					} else {
						Log.e(
								TAG,
								friendsMap.get(
										FriendsManager.KEY_RESPONSE_EXCPETION_TEXT)
										.toString());
						mHandler.sendMessage(msg);
						return;
					}

					// search user info
					Map<String, Object> userData = friendsManager
							.retrieveUserDetails(mUserId);
					status = userData.get(FriendsManager.KEY_RESPONSE_STATUS);
					responseCode = Integer.valueOf(status.toString());

					msg.what = MSG_GET_USER_INFO;
					msg.arg1 = responseCode;
					if (HTTP_OK == responseCode) {
						mUserInfo = (UserCard) userData
								.get(FriendsManager.KEY_DATA);
						// The bitmap is stored even when it is null. The handler then leaves the
						// avatar view without an image or a click listener.
						Bitmap avatarBmp = DynamicMgr.getInstance()
								.getAvaterBitmap(mUserId,
										mUserInfo.getAvatar());
						mUserInfo.setAvatarBitmap(avatarBmp);
					} else {
						Log.e(
								TAG,
								userData.get(
										FriendsManager.KEY_RESPONSE_EXCPETION_TEXT)
										.toString());
						mHandler.sendMessage(msg);
						return;
					}

					mHandler.sendMessage(msg);
				};
			}.start();
		}
	}

	/**
	 * Implements pull to refresh and load-more. Dragging with the first row's top at 0 flips the
	 * arrow to the release state and sets mIsNeedRefresh; the next scroll-state change, such as
	 * the finger lifting, then loads newer items. Reaching the last row loads older ones.
	 */
	protected void setOnScrollListener() {
		mlistView
				.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

					int mScrollState;

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						mScrollState = scrollState;
						// isWifi is true only in the fling state. The adapter is told that state,
						// and once the list stops flinging it is redrawn.
						boolean isWifi = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);

						if (mlistViewAdapter != null) {
							mlistViewAdapter.setScrollingStatus(isWifi);
						}

						DynamicAdapter adapter = mlistViewAdapter;
						if (adapter != null) {
							if (!isWifi)
								adapter.notifyDataSetChanged();
							adapter.setScrollingStatus(isWifi);
						}

						// A pending refresh from the last touch scroll is started on this state
						// change.
						if (mIsNeedRefresh) {
							loadDynamicNew();
						}
						// While the pull header still exists (two headers), a state change with
						// the first row visible scrolls past it, so the card sits at the top.
						if (isFirstItemVisible && (mlistView.getHeaderViewsCount() == 2)) {
							view.setSelection(1);
						}
					}

					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Each scroll callback cancels a pending refresh; only a touch scroll at
						// the very top sets it again below.
						mIsNeedRefresh = false;
						// Reaching the last row asks for older items. This fires on scroll
						// callbacks while the bottom is visible and no load is running.
						if (firstVisibleItem + visibleItemCount == totalItemCount
								&& !mIsLoading) {
							onScrollBottom();
						}

						isFirstItemVisible = firstVisibleItem == 0;
						switch (mScrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							// During a fling, reaching the first row while the pull header is
							// present jumps to position 1.
							if (firstVisibleItem == 0 && mlistView.getHeaderViewsCount() == 2) {
								view.setSelection(1);
							}
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							if (view.getChildAt(0) != null) {
								if (isFirstItemVisible
										&& view.getChildAt(0).getTop() == 0) {
									mIsNeedRefresh = true;
									onScrollTop(true);

								} else if (isFirstItemVisible) {
									onScrollTop(false);
								}
							}
							break;
						}

					}
				});
	}

	/**
	 * Rotates the arrow about its centre over 200 ms. fillAfter keeps the final angle and mDegree
	 * records it, so onScrollTop rotates only when the state flips, for example from 0 to 180 on
	 * entering the release state.
	 */
	private void rotate(int fromDegree, int toDegree) {
		RotateAnimation anim = new RotateAnimation(fromDegree, toDegree,
				mArrow.getWidth() / 2, mArrow.getHeight() / 2);
		anim.setFillAfter(true);
		anim.setDuration(200);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		mArrow.startAnimation(anim);
		mDegree = toDegree;
	}

	private void onScrollBottom() {
		// Older items are requested only when the adapter holds more than 10 items. Otherwise the
		// footer says loading while a load runs and more data may exist, and no more data in any
		// other case; with 5 items and no load running, it says no more data.
		if (mlistViewAdapter != null && mlistViewAdapter.getCount() > 10) {
			loadDynamicOld();
		} else {
			if (mIsLoading && mHaveDynamic) {
				setFootText(getString(R.string.home_page_person_dynamic_loading));
			} else {
				setFootText(getString(R.string.dynamic_no_more_data));
			}
		}
	}

	/**
	 *
	 * @param topeast
	 *            是否显示松开刷新状态
	 */
	private void onScrollTop(boolean topeast) {
		// Ignored while loading, so the header keeps its loading text.
		if (!mIsLoading) {
			if (topeast) {
				if (mDegree == 0) {
					rotate(0, 180);
				}
				setTime("松开");
			} else {
				if (mDegree == 180) {
					rotate(180, 0);
				}
				setTime("下拉");
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		// The friend list and the more button open the same activity with different actions,
		// passing the id and name of this page's user.
		case R.id.btn_friend_home_page_friend_list: {
			intent.setClass(this, UserFriendsActivity.class);
			intent.putExtra(USER_ID, mUserId);
			intent.putExtra(USER_NAME, mUserName);
			intent.setAction("ACTION_DISPLAY_FRIENDS");
			this.startActivity(intent);
			break;
		}
		case R.id.btn_friend_home_page_details: {
			// go to the user info page
			intent.setClass(this, ContactInfoActivity.class);
			intent.putExtra("starting_flag", "show_user");
			intent.putExtra("contact_id", mContactId);
			startActivity(intent);
			break;
		}
		case R.id.btn_friend_home_page_friend_options: {
			// go to the add or introduce friend page
			intent.setClass(this, UserAddFriendActivity.class);
			intent.putExtra(USER_ID, mUserId);
			intent.putExtra(USER_NAME, mUserName);
			// The action follows mIsFriend: introduce for friends, add for everyone else.
			if (mIsFriend) {
				intent.setAction("action_introduce_friend");
			} else {
				intent.setAction("action_add_friend");
			}
			startActivity(intent);
			break;
		}
		case R.id.btn_im: {
			// The chat is the person's pager on its chat page (ConversationActivity is its view).
			Intent iResult = new Intent(this, ContactFragmentActivity.class).setAction(ContactFragmentActivity.ACTION_IM);
			Bundle extras = new Bundle();
			extras.putString("otherid", String.valueOf(mUserId));
			extras.putString("othername", mUserName);
			extras.putString(ContactFragmentActivity.EXTRA_USER, ContactFragmentActivity.userExtra(String.valueOf(mUserId), mUserName));
			iResult.putExtras(extras);
			startActivity(iResult);
		}
			break;
		case R.id.img_user_info_friend_item_avatar:
		// A common-friend cell whose tag, set in the handler, holds its MyFriends. The user's own
		// id opens the own home page; any other id opens another instance of this activity. A
		// missing tag, or a uid that Long.valueOf cannot parse, is caught and logged.
		case R.id.txt_user_info_friend_item_name: {
			try {
				MyFriends friend = (MyFriends) v.getTag();
				long userId = friend.getId();
				if (userId > 0) {
					String userName = friend.getName();
					if (userId == Long.valueOf(GlobalUserInfo.getUID())) {
						Intent iHome = new Intent(this, MyHomePageActivity.class);
						startActivity(iHome);
					} else {
						intent.setClass(this, UserInfoActivity.class);
						intent.putExtra(UserInfoActivity.USER_ID, userId);
						intent.putExtra(UserInfoActivity.USER_NAME, userName);
						startActivity(intent);
					}
				} else {
					Log.d(TAG, "非法的user_id");
				}
			} catch (Exception e) {
				Log.d(TAG, String.valueOf(e.getMessage()));
			}
		}
			break;
		case R.id.btn_user_info_friend_more: {
			intent.setClass(this, UserFriendsActivity.class);
			intent.putExtra(USER_ID, mUserId);
			intent.putExtra(USER_NAME, mUserName);
			intent.setAction("ACTION_DISPLAY_COMMON_FRIENDS");
			startActivity(intent);
		}
			break;
		case R.id.img_friend_home_page_image:
			// The large image URL is the avatar URL cut at its last underscore, plus _780 and the
			// original extension, so pic/ab_s.jpg gives pic/ab_780.jpg. The URL needs an
			// underscore and a dot for substring to succeed.
			mAvatarUrl = mUserInfo.getAvatar();
			int index = mAvatarUrl.lastIndexOf("_");
			mBigAvatarUrl = mAvatarUrl.substring(0, index);
			index = mAvatarUrl.lastIndexOf(".");
			String suffix = mAvatarUrl.substring(index);
			mBigAvatarUrl = mBigAvatarUrl + "_780" + suffix;
			Log.i(TAG, mBigAvatarUrl);
			// The same directory, URL and suffix are used in downloadAvatar and loadBigAvatar, so
			// all three refer to one cached file.
			BitmapToolkit bitmapToolkit = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO,
					mBigAvatarUrl, "", ".big.avatar");
			boolean isExist = bitmapToolkit.isExist();
			// Proceeds only with a URL and either a cached file or a login. A cached file is shown
			// at once, and a running download just reopens the dialog. Otherwise a download starts
			// after a network check, with a confirm dialog first when Wi-Fi is off.
			if (!(mBigAvatarUrl == null || mBigAvatarUrl.equals(""))
					&& (isExist || GlobalUserInfo.hasLogined())) {
				if (isExist) { // 本地存在大头像文件
					loadBigAvatar();
				} else {
					if (mIsDownloadBigAvatar) {
						if (!mAvatarDialog.isShowing()) {
							mAvatarDialog.show();
						}
						View avatarView = mAvatarDialog
								.findViewById(R.id.img_avatar);
						avatarView.setVisibility(View.GONE);
						View view = mAvatarDialog
								.findViewById(R.id.txt_loadimg);
						view.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
					} else {
						if (HttpToolkit.getActiveNetWorkName(this) == null) {
							Utils.DialogNetWork(this);
						} else {
							if (!HttpToolkit.isWifiEnable(this)) {
								//先询问是否下载大头像
								new AlertDialog.Builder(this)
										.setTitle(
												R.string.download_big_avatar_alert_title)
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setMessage(
												R.string.download_big_avatar_alert_msg)
										.setNegativeButton(
												android.R.string.cancel,
												null)
										.setPositiveButton(
												android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														downloadAvatar();
													}
												}).setCancelable(false).show();
							} else {
								downloadAvatar();
							}
						}
					}
				}
			}
			break;
		default:
			Log.d(TAG, "非法的view id：" + id);
			break;
		}
	}

	/**
	 * Shows the dialog, then loads the large image on a worker thread. It reports
	 * MSG_DOWNLOAD_IMG_SUCCESS, or MSG_DOWNLOAD_IMG_FAILED when the bitmap is null. mBigAvatarBmp
	 * is written before the message is sent, which the success branch relies on.
	 */
	private void downloadAvatar() {
		if (!mAvatarDialog.isShowing()) {
			mAvatarDialog.show();
		}
		new Thread() {
			public void run() {
				mIsDownloadBigAvatar = true;
				Message msg = new Message();
				msg.what = MSG_DOWNLOAD_IMG_SUCCESS;
				BitmapToolkit bitmapToolkit = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO,
						mBigAvatarUrl, "", ".big.avatar");
				mBigAvatarBmp = bitmapToolkit.loadBitmapNetOrLocal();
				if (mBigAvatarBmp == null) {
					msg.what = MSG_DOWNLOAD_IMG_FAILED;
				}
				mHandler.sendMessage(msg);
				super.run();
			}
		}.start();
	}
	
	/**
	 * Runs on the main thread. When no bitmap is held yet, it loads one synchronously through
	 * BitmapToolkit with the shared key. On success the loading text is swapped for the image;
	 * otherwise a toast reports the failure and the dialog stays open.
	 */
	private void loadBigAvatar() {
		if (!mAvatarDialog.isShowing()) {
			mAvatarDialog.show();
		}
		if (mBigAvatarBmp == null) {	//仅尝试一次
			BitmapToolkit bitmapToolkit = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO,
					mBigAvatarUrl, "", ".big.avatar");
			mBigAvatarBmp = bitmapToolkit.loadBitmapNetOrLocal();
		} 
		if (mBigAvatarBmp != null) {
			View progressBar = mAvatarDialog.findViewById(R.id.txt_loadimg);
			ImageView avatar = (ImageView) mAvatarDialog.findViewById(R.id.img_avatar);
			avatar.setImageBitmap(mBigAvatarBmp);
			progressBar.setVisibility(View.GONE);
			avatar.setVisibility(View.VISIBLE);
		} else {
			Utils.displayToast(this, "获取大头像失败", Toast.LENGTH_SHORT);
		}
	}

	private void loadDynamicOld() {
		// Pages backwards: an empty adapter starts from Long.MAX_VALUE, and otherwise from the
		// adapter's last time. Nothing is requested once mHaveDynamic is false.
		if (mlistViewAdapter.getCount() == 0) {
			if (mHaveDynamic) {
				loadData(Long.MAX_VALUE, "down");
			}
		} else {
			if (mHaveDynamic) {
				loadData(mlistViewAdapter.getLastTime(), "down");
			}
		}
	}

	private void startLoading() {
		// Only shows and starts the spinner; mIsLoading is set by loadData.
		btnDynamicTop.setVisibility(View.VISIBLE);
		btnDynamicTop.setStart(true);
	}

	/**
	 * Clears mIsLoading and hides the spinner only if the profile has arrived. For friends whose
	 * pull header is still present, it scrolls that header out of view when the list is at the
	 * top.
	 */
	private void stopLoading() {
		Log.i(TAG, "stopLoading");
		mIsLoading = false;
		if (mGetUserInfo) {
			btnDynamicTop.setStart(false);
			btnDynamicTop.setVisibility(View.GONE);
		}
		
		if (mIsFriend
				&& (mlistView.getFirstVisiblePosition() == 0)
				&& (mlistView.getHeaderViewsCount() == 2)) {
			Log.i(TAG, "stopLoading top");
			mlistView.setSelection(1);
		}
	}

	/**
	 * Fetches one page of 20 feed items. Without login it shows the login dialog and empties the
	 * list. Otherwise it sets the loading text (header for up, footer otherwise), marks loading
	 * and starts a worker. The worker adds items on the main thread, at the front for up and at
	 * the end for down, and removes deleted ids. Its finally block sends code 120 with the result,
	 * so the handler updates the texts and calls stopLoading even after an exception.
	 */
	private void loadData(final long inLasttime, final String iDirect) {
		if (!GlobalUserInfo.hasLogined()) {
			Utils.AlertDialogIntent(this,
					getString(R.string.msg_dynamic_not_login),
					getString(R.string.btn_contact_list_ok),
					getString(R.string.btn_contact_list_cancel),
					LoginActivity.class);
			mlistViewAdapter.removeAll();
			mlistViewAdapter.notifyDataSetChanged();
		} else {
			if (iDirect.equals("up")) {
				setTime(getString(R.string.dynamic_loading));
			} else {
				setFootText(getString(R.string.home_page_person_dynamic_loading));
			}

			Log.i(TAG, "loadData" + inLasttime + iDirect);
			mIsLoading = true;
			startLoading();
			new Thread() {
				public void run() {
					mIsLoading = true;
					final long lasttime = inLasttime;
					AbsSdk.SdkResult result = new AbsSdk.SdkResult();
					final int pageSize = 20;
					final Vector<DynamicItemInfo> resultInfoArray = new Vector<DynamicItemInfo>();
					// "down" pages with downtime (older items) and anything else with uptime.
					// The handler gets the direction with the message to choose header or
					// footer text.
					String timeParam = iDirect.equals("down") ? "downtime"
							: "uptime";
					DynamicSdk dynamicSdk = new DynamicSdk();
					result = dynamicSdk.getDynamic(
							"?user_id=" + mUserId, pageSize, timeParam,
							lasttime);
					int retCode = result.ret;
					try {

						if (retCode == HTTP_OK) {
							JSONObject jRet = new JSONObject(result.response);
							final JSONArray jArray = jRet
									.optJSONArray("data");

							// An empty older page marks that no more items exist.
							if (jArray == null || jArray.length() == 0) {
								mIsLoading = false;
								if (iDirect.equals("down")) {
									mHaveDynamic = false;
								}
								sendMessage(120, result, iDirect);
							} else {
								Log.i(TAG, "JSONOBJECT" + jArray.length()
										+ jArray.toString());
								for (int i = 0; i < jArray.length(); i++) {
									JSONObject info = jArray.getJSONObject(i);
									DynamicItemInfo itemInfo = new DynamicItemInfo(
											info);
									resultInfoArray.add(itemInfo);
								}

								// Adapter changes happen only on the main thread, through post.
								// The worker does not touch resultInfoArray after this point.
								mHandler.post(new Runnable() {
									public void run() {
										if (iDirect.equals("up")) {
											mlistViewAdapter.addItems(0,
													resultInfoArray);
										} else {
											mlistViewAdapter
													.addItems(resultInfoArray);
										}
										// A full page of 20 items keeps the pull header, and 19 or
										// fewer remove it. After that the list has one header, and
										// the setSelection(1) checks for two headers no longer
										// apply.
										if (resultInfoArray.size() < pageSize) {// 没有要加载的最新动态时，去掉
											mlistView
													.removeHeaderView(mHeaderView);
										}
										// the list hears of its new rows before stopLoading hides the
										// spinner, which can hand the focus (and a layout) to the list
										mlistViewAdapter
												.notifyDataSetChanged();
										stopLoading();
									}
								});

								// 处理删除的项目
								if (!jRet.isNull("delete")) {
									JSONArray jArrayDelete = jRet
											.optJSONArray("delete");
									if (jArrayDelete != null
											&& jArrayDelete.length() > 0) {
										final Vector<DynamicItemInfo> deleteArray = new Vector<DynamicItemInfo>();
										for (int i = 0; i < jArrayDelete
												.length(); i++) {
											DynamicItemInfo deletedInfo = new DynamicItemInfo();
											deletedInfo.id = jArrayDelete.optString(i);
											deleteArray.add(deletedInfo);
										}

										mHandler.post(new Runnable() {
											public void run() {
												mlistViewAdapter
														.deleteItems(deleteArray);

												mlistViewAdapter
														.notifyDataSetChanged();
												stopLoading();
											}
										});
									}

								}
							}
						}						
					} catch (Exception e) {
						// Parse and network errors are only logged; the finally block still
						// reports the result.
						Log.e(TAG, "loadData" + e.toString() + " trace:" + e.getStackTrace());
					} finally {
						mIsLoading = false;
						sendMessage(120, result, iDirect);
					}
				}
			}.start();
		}
	}

	/**
	 * Wraps the result in msg.obj for the handler's default branch; arg2 is 1 for an "up" load.
	 */
	private void sendMessage(int what, AbsSdk.SdkResult result, String direct) {
		// Going through mHandler keeps the worker thread away from the views.
		Message msg = new Message();
		msg.what = what;
		msg.obj = result;
		msg.arg2 = "up".equals(direct) ? 1 : 0;
		mHandler.sendMessage(msg);
	}

	private void loadDynamicNew() {
		// Pages forward from the adapter's first time with direction up. It is used on first show,
		// on header taps and on pull release.
		loadData(mlistViewAdapter.getFirstTime(), "up");
	}

	private void setTime(String title) {
		// Sets the pull header's text, for both status and error messages.
		mHeaderTitle.setText(title);
	}

	private void setFootText(String text) {
		// Footer counterpart to setTime, used for the status of older-page loads.
		mFootText.setText(text);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only SHOW_IM_OPTION is handled. It builds and shows a two-item list itself: contact
		// details for item 0 and chat otherwise. It returns null for every id, so the framework
		// gets no dialog to manage.
		switch (id) {
		case SHOW_IM_OPTION: {
			String[] imType = { getString(R.string.home_page_show_contact),
					getString(R.string.home_page_im), };
			new AlertDialog.Builder(this)
					.setTitle("")
					.setItems(imType, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Starting an activity runs inside try, so an exception there is
							// logged and the page stays open.
							try {
								if (whichButton == 0) {
									// go to the contact info activity
									Intent iResult = new Intent(
											UserInfoActivity.this,
											ContactInfoActivity.class);
									iResult
											.putExtra(
													"starting_flag",
													"show_user");
									iResult
											.putExtra(
													"contact_id",
													mContactId);
									startActivity(iResult);
								} else {
									Intent iResult = new Intent(
											UserInfoActivity.this,
											ContactFragmentActivity.class).setAction(ContactFragmentActivity.ACTION_IM);
									Bundle extras = new Bundle();
									extras.putString("otherid",
											String.valueOf(mUserId));
									extras.putString("othername", mUserName);
									extras.putString(ContactFragmentActivity.EXTRA_USER,
											ContactFragmentActivity.userExtra(String.valueOf(mUserId), mUserName));
									iResult.putExtras(extras);
									startActivity(iResult);
								}
							} catch (Exception e) {
								Log.e(TAG, String.valueOf(e.getMessage()));
							}
						}
					}).create().show();

			break;
		}

		}
		return null;
	}
}
