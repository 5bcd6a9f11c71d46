/*
 * Shows a user's friends in one of four modes chosen by the intent action: picking friends, people
 * the user may know, the user's friends, or friends in common. onCreate checks the user id and
 * action and sets the title. When the user is logged in and online, it starts a worker thread that
 * loads the list through FriendsManager and, in picking mode, builds it from local contact friends
 * instead. The worker stores the list in mFriendsList and posts MSG_GET_FRIEND_LIST with a status
 * in arg1, and mHandler then updates the title and, on success, the adapter. In picking mode, row
 * clicks toggle entries in mSelectedUser and mSelectUidList, and onConfirm returns the choice as
 * the activity result.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.adapters.UserListAdapter;
import cn.com.nd.momo.dynamic.DynamicMgr.FriendInfo;
import cn.com.nd.momo.friends.manager.FriendsManager;
import cn.com.nd.momo.friends.model.MyFriends;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.ui.DrawView;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserFriendsActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "UserFriendsActivity";

	/**
	 * onCreate accepts only ACTION_SELECT_FRIENDS, ACTION_DISPLAY_MAY_KNOW_FRIENDS,
	 * ACTION_DISPLAY_FRIENDS and ACTION_DISPLAY_COMMON_FRIENDS. Any other action shows a toast and
	 * returns from onCreate early.
	 */
	public static final String ACTION_SELECT_FRIENDS = "ACTION_SELECT_FRIENDS";
	public static final String ACTION_SINGLE_PICK = "ACTION_SINGLE_PICK";
	public static final String ACTION_DISPLAY_MAY_KNOW_FRIENDS = "ACTION_DISPLAY_MAY_KNOW_FRIENDS";
	public static final String ACTION_DISPLAY_FRIENDS = "ACTION_DISPLAY_FRIENDS";
	public static final String ACTION_DISPLAY_COMMON_FRIENDS = "ACTION_DISPLAY_COMMON_FRIENDS"; // 共同朋友
	/**
	 * The only message mHandler acts on; arg1 carries HTTP_OK, a server status code or HTTP_ERROR.
	 */
	public static final int MSG_GET_FRIEND_LIST = 1;
	public static final int USER_PICKED = 2000;
	/**
	 * The same key is used as a literal "ids" in onCreate and onConfirm.
	 */
	public static final String SELECTED_USER_IDS = "ids";

	/**
	 * Static, so it is shared by every instance and keeps its entries after the activity finishes,
	 * until prepare() clears it; addUser and duplicateHandler use it to tell apart equal names.
	 */
	private static ArrayList<FriendInfo> mUserArrayMap = new ArrayList<FriendInfo>(); // 选择的好友列表
	private EditText mEditNames; // 选择好友时选中好友列表
	private TextView mTextTitle;
	private Button mBtnFriends;
	private ListView mGridView;
	private boolean mSelectFriends = false; // 是否是好友选择列表
	private boolean mCommonFriends = false; // 是否是共同好友列表
	private boolean mMayKnowFriends = false; // 是否是可能认识的人列表
	/**
	 * Selected friends in click order; it is replaced with a new instance in onCreate once the
	 * load starts.
	 */
	private SelectedUser mSelectedUser = new SelectedUser(); // 选择的好友列表
	private UserListAdapter mUserListAdapter;
	private long mUserId;
	private String mUserName = "";
	private DrawView btnFriendsRefresh;
	/**
	 * Set by the worker from retrieveMyFriedsList and null until then; the title toggle in onClick
	 * reads KEY_DATA and KEY_COMMON_DATA from it.
	 */
	Map<String, Object> mFriendsMap = null; // 好友列表
	/**
	 * Reassigned by the worker and by the title toggle; the adapter only sees a new list after
	 * setUserListends.
	 */
	private List<MyFriends> mFriendsList = new ArrayList<MyFriends>();; // 用户列表
	/**
	 * Ids preselected by the caller through the "ids" extra. Clicks keep it in step with
	 * mSelectedUser, and the adapter gets it through setCommonFriends.
	 */
	private ArrayList<Long> mSelectUidList = new ArrayList<Long>(); // 选中的好友列表

	/**
	 * 列表点击
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MyFriends dinfo = mUserListAdapter.getItem(position);
			FriendInfo info = new FriendInfo();
			info.name = dinfo.getName();
			info.id = dinfo.getId();
			// 不是选择好友
			if (!mSelectFriends) {
				// The signed-in user's own row opens their home page instead of a user profile.
				long id1 = Long.valueOf(GlobalUserInfo.getUID()).longValue();
				if (info.id == id1) {
					// 显示我的主页
					Intent iHome = new Intent(UserFriendsActivity.this,
							MyHomePageActivity.class);
					UserFriendsActivity.this.startActivity(iHome);
				} else {
					// 显示用户信息
					Intent intent = new Intent(UserFriendsActivity.this,
							UserInfoActivity.class);
					intent.putExtra("user_id", info.id);
					intent.putExtra("user_name", info.name);
					startActivity(intent);
				}
			} else {
				// 如果选中用户有名字一样的，名字后面加上ID号
				UserFriendsActivity.addUser(info);
				// An index of 0 or more means the friend is already selected, so this click
				// deselects it.
				int selected_status = mSelectedUser.isSelected(info);
				// 删除存放在内存中好友Id
				mSelectUidList.remove(info.id);
				if (selected_status >= 0) {
					mSelectedUser.delete(selected_status);
				} else {
					// 将选中的好友加入内存
					if (!mSelectUidList.contains(info.id)) {
						mSelectUidList.add(info.id);
					}
					mSelectedUser.add(info);
				}
				// The count is formatted into the select-title string, for example 3 after three
				// friends are picked.
				mTextTitle.setText(String
						.format(getResources().getString(
								R.string.home_page_user_select_friend),
								mSelectedUser.getCount()));
				// trim drops the trailing space that getNames leaves.
				mEditNames.setText(mSelectedUser.getNames().trim());
				mUserListAdapter.notifyDataSetChanged();
			}
		}

	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 好友列表获取完成
			case MSG_GET_FRIEND_LIST:
				// May-know mode keeps the title set in onCreate and only flags the adapter.
				if (mMayKnowFriends) {
					mUserListAdapter.setMayKnowFriends(mMayKnowFriends);
				} else {
					if (mCommonFriends) {
						mTextTitle.setText(new StringBuilder(String.valueOf(mUserName))
								.append(getString(R.string.home_page_user_common_friends))
								.append("(").append(mFriendsList.size())
								.append(")").toString());
					} else if (mSelectFriends) {
						String selection_names = "";
						// 是否已选中好友
						if (mSelectUidList.size() > 0) {
							for (MyFriends dinfo : mFriendsList) {
								// 比较选取的ID是否相等
								if (mSelectUidList.contains(dinfo.getId())) {
									FriendInfo info = new FriendInfo();
									info.id = dinfo.getId();
									info.name = dinfo.getName();
									mSelectedUser.add(info);
									selection_names += info.name + " ";
								}
							}
						}
						mEditNames.setText(selection_names.trim());
						mTextTitle.setText(String.format(getResources()
								.getString(R.string.home_page_user_select_friend), mSelectedUser.getCount()));
					} else {
						mTextTitle.setText(new StringBuilder(String.valueOf(mUserName))
								.append(getString(R.string.home_page_user_friends))
								.append("(").append(mFriendsList.size())
								.append(")").toString());
					}
				}
				// The title and spinner are updated on every outcome. The list data is replaced,
				// and the title's toggle enabled, only on success.
				btnFriendsRefresh.setVisibility(View.GONE);
				btnFriendsRefresh.setStart(false);
				if (msg.arg1 == HTTP_OK) {
					mUserListAdapter.setUserListends(mFriendsList);
					mUserListAdapter.notifyDataSetChanged();
				}
				mTextTitle.setEnabled(msg.arg1 == HTTP_OK);
				break;
			default:
				break;
			}
		}

	};

	private boolean mIsScrolling = false;
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only SCROLL_STATE_FLING counts as scrolling; a touch scroll or idle state clears the
			// flag.
			mIsScrolling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			mUserListAdapter.setIsScrolling(mIsScrolling);

			// Once a fling ends, the rows are redrawn so the adapter renders them with the flag
			// cleared.
			if (!mIsScrolling) {
				mUserListAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_friend_list);
		mTextTitle = (TextView) findViewById(R.id.txt_title);
		mTextTitle.setOnClickListener(this);
		mBtnFriends = (Button) findViewById(R.id.btn_friend);
		mBtnFriends.setOnClickListener(this);
		Intent intent = getIntent();
		// 获取用户Id
		mUserId = intent.getLongExtra("user_id", 0);
		// 非法用户Id
		if (mUserId < 1) {
			Toast.makeText(this, "非法用户id", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "非法用户id:" + mUserId);
			finish();
			return;
		}
		// 如果当前查看的用户是自己
		if (mUserId == Integer.valueOf(GlobalUserInfo.getUID().toString()
				.trim())) {
			mTextTitle.setClickable(false);
			mTextTitle.setBackgroundDrawable(null);
		}
		// 获取用户名称
		mUserName = intent.getStringExtra("user_name");
		// 获取已选中好友ID
		// The display modes are started without "ids": the list stays empty.
		if (intent.getExtras().containsKey("ids")) {
			mSelectUidList = (ArrayList<Long>) intent.getExtras().getSerializable("ids");
		}
		// 打开选择好友页面
		if (UserFriendsActivity.ACTION_SELECT_FRIENDS.equals(intent.getAction())) {
			mSelectFriends = true;
			mTextTitle.setText(String.format(
					getResources().getString(
							R.string.home_page_user_select_friend), 0));
		} 
		// 可能认识的人页面
		else if (UserFriendsActivity.ACTION_DISPLAY_MAY_KNOW_FRIENDS.equals(intent.getAction())) {
			mMayKnowFriends = true;
			mTextTitle.setText(getString(R.string.home_page_user_may_know_friends));
		}
		// 打开好友列表页面
		else if (UserFriendsActivity.ACTION_DISPLAY_FRIENDS.equals(intent.getAction())) {
			mSelectFriends = false;
			mTextTitle.setText(new StringBuilder(String.valueOf(mUserName)).append(getString(R.string.home_page_user_friends)).append("(").append(0).append(")").toString());
		} 
		// 打开共同好友页面
		else if (UserFriendsActivity.ACTION_DISPLAY_COMMON_FRIENDS.equals(intent.getAction())) {
			mSelectFriends = false;
			mCommonFriends = true;
			mTextTitle.setText(new StringBuilder(String.valueOf(mUserName)).append(getString(R.string.home_page_user_common_friends)).append("(").append(0).append(")").toString());
		} else {
			Toast.makeText(this, "非法好友查看类型", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "非法好友查看类型:" + intent.getAction());
			return;
		}
		// A disabled title fires no clicks. This keeps the txt_title toggle from reading
		// mFriendsMap before the load succeeds, and the handler re-enables it then.
		mTextTitle.setEnabled(false);
		// Without login or network, only a dialog is shown. The list view, adapter and worker are
		// not set up in those branches.
		if (!GlobalUserInfo.hasLogined()) {
			Utils.AlertDialogIntent(this, getString(R.string.msg_dynamic_not_login),
					getString(R.string.btn_contact_list_ok),
					getString(R.string.btn_contact_list_cancel),
					LoginActivity.class);

		} else if (HttpToolkit.getActiveNetWorkName(this) == null) {
			Utils.DialogNetWork(this);
		} else {
			mGridView = (ListView) findViewById(R.id.gridview);
			mEditNames = (EditText) findViewById(R.id.text_name);
			// The names box stays hidden; the handler and clicks still write the selected names
			// into it.
			mEditNames.setVisibility(View.GONE);
			mSelectedUser = new SelectedUser();

			findViewById(R.id.btn_confirm).setOnClickListener(this);
			btnFriendsRefresh = (DrawView) findViewById(R.id.btn_friends_refresh);
			btnFriendsRefresh.setVisibility(View.VISIBLE);
			btnFriendsRefresh.setStart(true);
			// 联网获取好友信息
			new Thread() {
				@Override
				public void run() {
					try {
						// arg1 starts as HTTP_OK, and each failure path overwrites it before
						// sending.
						Message msg = new Message();
						msg.what = MSG_GET_FRIEND_LIST;
						msg.arg1 = HTTP_OK;
						FriendsManager mFriendsManager = FriendsManager
								.getInstance();
						// 可能认识的人
						if (mMayKnowFriends) {
							// The title belongs to the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									mTextTitle.setBackgroundDrawable(null);
									mTextTitle.setClickable(false);
								}
							});
							List<MyFriends> friendsList = mFriendsManager
									.getFriendsMayKnow();
							// A null result is reported with HTTP_ERROR, and the list is left
							// unchanged.
							if (friendsList == null) {
								msg.arg1 = HTTP_ERROR;
								mHandler.sendMessage(msg);
								return;
							}
							mFriendsList = friendsList;
						} else {
							long uid = mUserId;
							mFriendsMap = mFriendsManager.retrieveMyFriedsList(
									uid, 1, 0);
							// The status is stored in the map as an object and parsed from its
							// text.
							int statuCode = Integer.valueOf(mFriendsMap.get(
									FriendsManager.KEY_RESPONSE_STATUS)
									.toString());
							// 服务器返回
							if (HTTP_OK != statuCode) {
								Log.e(TAG,
										mFriendsMap
												.get(FriendsManager.KEY_RESPONSE_EXCPETION_TEXT)
												.toString());
								msg.arg1 = statuCode;
								mHandler.sendMessage(msg);
								return;
							}
							if (mCommonFriends) {
								mFriendsList = (List<MyFriends>) mFriendsMap
										.get(FriendsManager.KEY_COMMON_DATA);
							} else {
								mFriendsList = (List<MyFriends>) mFriendsMap
										.get(FriendsManager.KEY_DATA);
								// 添加我的通讯录好友
								if (mSelectFriends) {
									List<MyFriends> tmpuserList = (List<MyFriends>) mFriendsMap
											.get(FriendsManager.KEY_COMMON_DATA);
									Log.i(TAG, "download friendList size:"
											+ mFriendsList.size());
									// mFriendsList is the same object stored under KEY_DATA, so
									// clear() also empties that entry. In picking mode the list
									// holds only the contacts added below.
									mFriendsList.clear();
									List<Contact> friendContactList = MoMoContactsManager
											.getInstance()
											.getAllContactFriendsList();
									Log.i(TAG, "friendContactList size:"
											+ friendContactList.size());
									// Example: KEY_COMMON_DATA ids [5, 9]. A contact with uid 9
									// stops the scan at j = 1 and is skipped, while uid 7 runs to
									// j = 2 = size and is added.
									for (Contact contact : friendContactList) {
										int j;
										// The empty-bodied loop stops at the first entry whose id
										// equals the contact's uid. Only a run that reaches the
										// end, j == size, adds the contact, unless it is the
										// viewed user.
										for (j = 0; j < tmpuserList.size()
												&& contact.getUid() != tmpuserList
														.get(j).getId(); j++)
											;
										if (j == tmpuserList.size() && contact.getUid() != mUserId) {
											MyFriends usertmp = new MyFriends();
											usertmp.setId(contact.getUid());
											usertmp.setName(contact
													.getFormatName());
											usertmp.setAvatarUrl(contact
													.getAvatar()
													.getServerAvatarURL());
											byte[] bytes = contact.getAvatar()
													.getMomoAvatarImage();
											// The bitmap is decoded only from non-empty bytes;
											// otherwise the row has just the server avatar URL.
											if (bytes != null
													&& bytes.length > 0) {
												usertmp.setAvatarBmp(BitmapFactory
														.decodeByteArray(
																bytes, 0,
																bytes.length));
											}
											mFriendsList.add(usertmp);
										}
									}
								}
							}
						}
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						Log.e(TAG, String.valueOf(e.getMessage()));
						// obtainMessage(what, arg1, arg2) sends the same what with HTTP_ERROR as
						// the status.
						mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_FRIEND_LIST, HTTP_ERROR, 0));
					}
				}
			}.start();
			// 如果是选择列表
			if (mSelectFriends) {
				mBtnFriends.setVisibility(View.VISIBLE);
				mTextTitle.setBackgroundDrawable(null);
				mTextTitle.setClickable(false);
			}
			// The worker was started before the adapter exists. mHandler was created on the main
			// thread and runs there, so it cannot handle the result before onCreate returns and
			// the adapter is set.
			mUserListAdapter = new UserListAdapter(this, mFriendsList);
			mUserListAdapter.setIsSelectFriends(mSelectFriends);
			mUserListAdapter.setIsCommonFriends(mCommonFriends);
			mUserListAdapter.setCommonFriends(mSelectUidList);
			mGridView.setAdapter(mUserListAdapter);
			mGridView.setOnScrollListener(mOnScrollListener);
			mGridView.setOnItemClickListener(mOnItemClickListener);
		}
	}

	/**
	 * -1 is Activity.RESULT_OK. "name" keeps getNames' trailing space, and "ids" is a list of Long
	 * in selection order.
	 */
	public void onConfirm() {
		Intent i = new Intent();
		i.putExtra("name", mSelectedUser.getNames());
		Bundle extras = new Bundle();
		extras.putSerializable("ids", mSelectedUser.getIds());
		i.putExtras(extras);
		setResult(-1, i);
		finish();
	}

	// 如果名字一样的，名字后面添加ID
	public static String addUser(FriendInfo user) {
		String s = "";
		for (FriendInfo dc : mUserArrayMap) {
			if (dc.id == user.id) {
				return "";
			}
		}
		// 判断是否有同名
		duplicateHandler(user);
		mUserArrayMap.add(user);
		s = user.name;
		return s;
	}

	public static String addUser(long id, String name) {
		FriendInfo f = new FriendInfo();
		f.id = id;
		f.name = name;
		return addUser(f);
	}

	/**
	 * Example: the shared list holds {id 1, "Li"}. Adding {id 2, "Li"} turns the name into
	 * "Li(2)", and the original entry is not changed.
	 */
	public static void duplicateHandler(FriendInfo user) {
		for (FriendInfo finfo : mUserArrayMap) {
			if (finfo.id != user.id && user.name.equals(finfo.name)) {
				user.name += "(" + user.id + ")";
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_friend: {
			Intent intent = new Intent();
			intent.setClass(this, UserAddFriendActivity.class);
			// The add-friend button's tag holds the row's user id as text.
			long id = Long.valueOf(v.getTag().toString());
			String user_name = "";
			// 获取好友的名称
			Iterator<MyFriends> users = mFriendsList.iterator();
			while (users.hasNext()) {
				MyFriends user = users.next();
				if (id == user.getId()) {
					user_name = user.getName();
					break;
				}
			}
			intent.putExtra("user_id", id);
			intent.putExtra("user_name", user_name);
			intent.setAction("action_add_friend");
			startActivity(intent);
			break;
		}
		// Switches between all friends (KEY_DATA) and friends in common (KEY_COMMON_DATA) and
		// flips mCommonFriends. It relies on mFriendsMap, which the disabled title guards until
		// the load succeeds.
		case R.id.txt_title:
			if (mCommonFriends) {
				mFriendsList = (List<MyFriends>) mFriendsMap
						.get(FriendsManager.KEY_DATA);
				mTextTitle.setText(new StringBuilder(String.valueOf(mUserName))
						.append(getString(R.string.home_page_user_friends))
						.append("(").append(mFriendsList.size()).append(")")
						.toString());
				mCommonFriends = false;
			} else {
				mFriendsList = (List<MyFriends>) mFriendsMap
						.get(FriendsManager.KEY_COMMON_DATA);
				mTextTitle.setText(new StringBuilder(String.valueOf(mUserName))
						.append(getString(R.string.home_page_user_common_friends))
						.append("(").append(mFriendsList.size()).append(")")
						.toString());
				mCommonFriends = true;
			}
			mUserListAdapter.setUserListends(mFriendsList);
			mUserListAdapter.setIsCommonFriends(mCommonFriends);
			mUserListAdapter.notifyDataSetChanged();
			break;
		case R.id.btn_friend:
		case R.id.btn_confirm:
			onConfirm();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Empties the shared name list; until then, names from earlier picks still trigger "(id)"
	 * suffixes.
	 */
	public static void prepare() {
		mUserArrayMap.clear();
	}

	/**
	 * Returns the shared static list itself, so callers see and change the same entries.
	 */
	public static ArrayList<FriendInfo> getEditingUserArray() {
		return mUserArrayMap;
	}

	/**
	 * Ordered selection keyed by id; nothing stops the same id from being added twice, and
	 * isSelected finds only the first.
	 */
	public class SelectedUser {
		private ArrayList<FriendInfo> mUsers = new ArrayList<FriendInfo>();

		public void add(FriendInfo f) {
			mUsers.add(f);
		}

		/**
		 * Out-of-range indexes, including -1 from isSelected, are ignored.
		 */
		public void delete(int n) {
			if (n >= 0 && n < mUsers.size()) {
				mUsers.remove(n);
			}
		}

		/**
		 * Returns the index of the first entry with the same id, or -1 when none matches.
		 */
		public int isSelected(FriendInfo f) {
			for (int i = 0; i < mUsers.size(); i++) {
				if (mUsers.get(i).id == f.id)
					return i;
			}
			return -1;
		}

		public int getCount() {
			return mUsers.size();
		}

		public void clear() {
			mUsers.clear();
		}

		public ArrayList<FriendInfo> getUsers() {
			return mUsers;
		}

		/**
		 * Each name is followed by one space, so a non-empty result ends with a space and an empty
		 * selection gives "".
		 */
		public String getNames() {
			String names = "";
			for (FriendInfo item : mUsers) {
				names += item.name + " ";
			}
			return names;
		}

		@SuppressWarnings("unchecked")
		public ArrayList getIds() {
			ArrayList<Long> ids = new ArrayList<Long>();
			for (FriendInfo item : mUsers) {
				ids.add(Long.valueOf(item.id));
			}
			return ids;
		}

	}

	/**
	 * Used as the failure status for a null may-know list and for any exception in the worker.
	 */
	private static final int HTTP_ERROR = 403;
	private static final int HTTP_OK = 200;
}
