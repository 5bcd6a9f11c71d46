/*
 * Shows the user's conversation list, which is fed from two sources. A background thread reads and
 * merges conversations from the local database and hands the result to a main-thread handler.
 * Callbacks from a bound conversation service add, update, mark read or remove single rows. The
 * list adapter owns the rows, the contact/stranger filter and an editing mode, and a full reload
 * is skipped while editing. Binding starts in init; once connected, the activity pushes or
 * requests user info and registers its callback, and onDestroy unregisters and unbinds in reverse
 * order.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.AddContactActivity;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.activity.SelectorActivity;
import cn.com.nd.momo.activity.TabActivity;
import cn.com.nd.momo.api.RequestUrl;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.parsers.json.GroupParser;
import cn.com.nd.momo.api.parsers.json.UserParser;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.im.buss.ConversationServiceHelper;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.buss.MSConvManager;
import cn.com.nd.momo.im.buss.MessageManager;
import cn.com.nd.momo.im.buss.TalkGroupAdapter;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.service.IConversationService;
import cn.com.nd.momo.service.IMessageTransfer;
import cn.com.nd.momo.service.NotificationMng;
import cn.com.nd.momo.service.RabbitSetting;
import cn.com.nd.momo.view.ConfirmDialog;
import cn.com.nd.momo.ui.DrawView;
import cn.com.nd.momo.view.LoadingDialog;
import cn.com.nd.momo.view.PullToRefreshListView;

import com.flurry.android.FlurryAgent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, pull-to-refresh, long-click and adapter listener, so these UI events come
 * back into this instance.
 */
public class ConversationListActivity extends TabActivity implements View.OnClickListener,
		PullToRefreshListView.OnRefreshListener, AdapterView.OnItemLongClickListener,
		TalkGroupAdapter.OnTalkGroupListener {
	private static final String TAG = "ConversationListActivity";
	private DrawView mBtnRefresh;
	private boolean mInited = false;
	private ImageButton mButtonSelect;
	private ImageButton mButtonDelete;
	/**
	 * Request codes compared in onActivityResult; CHAT_REQUEST is the code passed when a
	 * conversation is opened from the list.
	 */
	static final int CHAT_REQUEST = 1;
	static final int SAVE_TO_CONTACT_REQUEST = 2;
	/**
	 * Group id shared by every item that onPrepareOptionsMenu adds.
	 */
	public static final int MENU_GROUP_CONVERSATIONLIST = 100;

	/**
	 * Static, so shared by all instances. onConvDel resets both to 0 and "" only when the oid
	 * matches and the code is MSG_CONV_DEL; onConvRead resets them whenever the code is
	 * MSG_CONV_READ.
	 */
	public static int mResultCode = 0;
	public static String mResultOid = "";

	private ConversationServiceHelper mConvService;

	private ListView mList;
	private View mConvViewing;
	private View mConvEditing;
	private TalkGroupAdapter mAdapter;
	private RadioGroup mRadioGroup;
	private Button mEditOrCancel;
	/**
	 * MSG_NEW_INCOME and MSG_CHAT_CREATABLE_CHANGE are handled by iHandler; MSG_CONV_CHANGE,
	 * MSG_CONV_READ and WHAT_CHAT are handled by mServiceHandler.
	 */
	private static final int MSG_NEW_INCOME = 201;
	private static final int MSG_CHAT_CREATABLE_CHANGE = 202;
	private static final int MSG_CONV_CHANGE = 103;
	private static final int MSG_CONV_DEL = 101;
	private static final int MSG_CONV_READ = 102;
	private static final int WHAT_CHAT = 1;

	/**
	 * Each constant's ordinal() serves as the menu item id when items are added and when they are
	 * matched, so the two sides stay consistent.
	 */
	private enum MenuItems {
		REFRESH, CLEAR, EDIT, EDIT_CANCEL, MARK_READ
	}

	private Date lastNotifyTime = null;
	/**
	 * With a null handler, onChange may arrive on a non-UI thread; it only records the time of the
	 * latest change and ignores changes during a bulk delete or while editing.
	 */
	private ContentObserver mSmsContentObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			if (!isRemoving && !mAdapter.isEditing()) {
				Date now = new Date();
				if (lastNotifyTime != null && now.getTime() - lastNotifyTime.getTime() <= 1000) {
					lastNotifyTime = now;
				} else {
					lastNotifyTime = now;
				}
			}
		}
	};
	/**
	 * Created during construction on the main thread, so its messages run on the UI thread, where
	 * the adapter may be touched.
	 */
	private Handler iHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NEW_INCOME:
				// The adapter is cleared and then refilled from the groups loaded by
				// initDataFromDB, so each reload shows the freshly loaded groups.
				mAdapter.clear();
				@SuppressWarnings("unchecked")
				ArrayList<Group<ChatLocal>> lists = (ArrayList<Group<ChatLocal>>) msg.obj;
				mAdapter.initItems(lists);
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_CHAT_CREATABLE_CHANGE:
				int num = msg.arg1;
				mButtonSelect.setEnabled(true);
				sendBroadcast(new Intent(getString(R.string.action_message_bind)));
				break;
			default:
				Log.e(TAG, "unKnow type");
			}
		}
	};

	/**
	 * Bridges the binding made by ConversationServiceHelper; the null set on disconnect makes
	 * later getService() checks skip remote calls.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected");
			mConvService.setService(null);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			mConvService.setService(IConversationService.Stub.asInterface(service));
			try {
				// 已登录
				if (GlobalUserInfo.getUID() != null && !GlobalUserInfo.getUID().equals("")) {
					// A non-empty UID means local login data exists, so it is pushed to the
					// service, with the login state sent as 1 or 0.
					mConvService.getService().setUserInfo(false, RequestUrl.URL_API,
							GlobalUserInfo.getUID(), GlobalUserInfo.getName(), GlobalUserInfo.getSessionID(),
							GlobalUserInfo.hasLogined() ? 1 : 0);
				} else {
					// 未登录，则请求一次_userInfo
					Log.i(TAG, "request userinfo from service");
					// Without a local UID, the service is asked to send its user info back; the
					// answer arrives through mCallback.setUserInfo.
					mConvService.getService().requestUserInfo();
				}

				// The callback is registered after the user info exchange; if a RemoteException is
				// thrown first, registration is skipped and no service events reach the list.
				mConvService.getService().registerCallback(mCallback, true);
			} catch (RemoteException e) {
				Log.i(TAG, "service register callback error: " + e.getMessage());
				e.printStackTrace();
			}
		}

	};

	/**
	 * Binder callback whose methods run on binder threads, so every adapter change is handed to
	 * mServiceHandler as a message or a posted Runnable.
	 */
	private IMessageTransfer mCallback = new IMessageTransfer.Stub() {

		@Override
		public void onMsgReceive(String content) throws RemoteException {
			Log.i(TAG, "Message on Activity: " + content);
			// A new Message has what 0, which mServiceHandler ignores, so other kinds or a JSON
			// error still send a message that does nothing.
			Message message = new Message();
			try {
				JSONObject json = new JSONObject(content);
				String kind = json.getString("kind");
				if ("sms".equals(kind) || "group_sms".equals(kind)) {
					message.what = WHAT_CHAT;
					ChatLocal chat = new ChatLocal(new ChatParser().parse(json));
					// Audio frames return before any message is sent, so they never create or
					// update a row.
					if (chat.getContent() instanceof ChatContent.AudioFrame) {
						return;
					}
					message.obj = chat;

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			mServiceHandler.sendMessage(message);
		}

		@Override
		public void setUserInfo(boolean isDebug, String api, String uid, String name, String sid, int hasLogined)
				throws RemoteException {
			Log.i(TAG, "setUserInfo called from service");

			// 当前用户信息为空或者Ui中会话数据为空，但是service中有，则刷新会话界面
			if (GlobalUserInfo.getUID() == null || GlobalUserInfo.getUID().equals("")
					|| (mAdapter != null && mAdapter.getCount() == 0)) {
				Log.i(TAG, "userinfo is null, setUserInfo from service now");
				RabbitSetting.setDebug(isDebug);
				if (mAdapter.getCount() == 0)
					initData();
			}
		}

		@Override
		public void onRoger(String arg) {

		}

		@Override
		public void onConvChange(String content) throws RemoteException {
			Message message = new Message();
			message.what = MSG_CONV_CHANGE;
			message.obj = content;
			mServiceHandler.sendMessage(message);
		}

		@Override
		public void onConvRefresh() throws RemoteException {
			// Posted so that initData reads the editing state on the main thread.
			mServiceHandler.post(new Runnable() {

				@Override
				public void run() {
					Log.i(TAG, "onConvRefresh");
					initData();
				}
			});
		}

		@Override
		public void onConvDel(String oid, long threadID) throws RemoteException {
			if (oid != null && oid.equals(mResultOid)) {
				if (mResultCode == MSG_CONV_DEL) {
					mResultCode = 0;
					mResultOid = "";
				}
			}
			Log.i(TAG, "onConvDel: " + oid + threadID);
			// Copied into a final local so the posted Runnable can remove the row on the main
			// thread.
			final String id = oid;
			mServiceHandler.post(new Runnable() {
				public void run() {
					mAdapter.removeItem(id, threadID);
				}
			});

		}

		@Override
		public void onConvRead(String oid) throws RemoteException {
			Log.i(TAG, "onConvChanged from service");

			// Unlike onConvDel, the pending state is reset without comparing the oid.
			if (mResultCode == MSG_CONV_READ) {
				mResultCode = 0;
				mResultOid = "";
			}
			Message msg = new Message();
			msg.what = MSG_CONV_READ;
			msg.obj = oid;
			mServiceHandler.sendMessage(msg);
		}

		@Override
		public void onSmsMms(String oid) throws RemoteException {
			Log.i(TAG, "got new sms or mms: " + oid);
		}

		@Override
		public void onSmsSendStatus(String status, String result, long resultID) throws RemoteException {

		}

	};

	/**
	 * Main-thread handler for service events: changed rows are refreshed only if they already
	 * exist, read events mark one row, and chats are added or updated. Deletions arrive as posted
	 * Runnables instead.
	 */
	private Handler mServiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CONV_DEL) {
			} else if (msg.what == MSG_CONV_CHANGE) {
				try {
					// A null obj becomes the text "null", which fails to parse and ends in the
					// catch block.
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					ChatLocal chat = new ChatLocal(new ChatParser().parse(json));
					mAdapter.refreshItemIfExist(chat);
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == MSG_CONV_READ) {
				String oid = String.valueOf(msg.obj);
				mAdapter.setItemRead(oid);
			} else if (msg.what == WHAT_CHAT) {
				ChatLocal chat = (ChatLocal) msg.obj;
				mAdapter.addOrUpdateItem(chat);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Set only while onConfirmYes loops over the selection, so the content observer ignores
	 * changes caused by the deletion.
	 */
	private boolean isRemoving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.conversation_list);
		// Both flags are set before the broadcast so the service receives true values; init then
		// builds the views and starts binding.
		GlobalUserInfo.inFront = true;
		GlobalUserInfo.appAlive = true;
		notifyServiceAppStatus();
		init();
	}

	/**
	 * Sends the static alive and in-front flags to the service side; called from onCreate and
	 * onDestroy only.
	 */
	private void notifyServiceAppStatus() {
		Intent intent = new Intent(getString(R.string.action_app_status));
		intent.putExtra("appAlive", GlobalUserInfo.appAlive);
		intent.putExtra("inFront", GlobalUserInfo.inFront);
		sendBroadcast(intent);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		FlurryAgent.logEvent("ConversationListActivity");
		GlobalUserInfo.inFront = true;
		IMUtil.isNetworkAvaliable(this, true);
		TextView txtHeader = (TextView) findViewById(R.id.conversation_history_list_header);
		// The header is restyled on each resume. If the avatar is empty, it shows a prompt that
		// opens the user's own contact page through onClick; otherwise it is hidden.
		txtHeader.setTextColor(0xff246a7e);
		// 45 dp is converted to pixels for the current screen density.
		int height = Utils.dipToPx(this, 45.0f);
		txtHeader.setHeight(height);
		txtHeader.setGravity(Gravity.CENTER);
		txtHeader.setBackgroundResource(R.drawable.dynamic_list_new_bg);
		if (IMUtil.isEmptyString(GlobalUserInfo.getAvatar())) {
			txtHeader.setText(R.string.notify_set_avatar);
			txtHeader.setOnClickListener(this);
		} else {
			txtHeader.setVisibility(View.GONE);
		}
		if (!mInited) {
			mInited = true;
		}
		// The list reloads on every resume, unless the adapter is in editing mode.
		initData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the static flag changes here; the service hears about inFront only from onCreate
		// and onDestroy.
		GlobalUserInfo.inFront = false;
	}

	/**
	 * Views are wired before the database instance is created and binding starts. RabbitDB must be
	 * ready before any reload or menu action uses RabbitDB.instance().
	 */
	private void init() {
		mRadioGroup = (RadioGroup) this.findViewById(R.id.radio_button_group);
		// 注册一个RadioGroup监听器当RadioGroup中的按钮被选择时被触发
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onFilterChange();
			}
		});

		mList = (ListView) findViewById(R.id.conversations);
		mAdapter = new TalkGroupAdapter(this);
		mAdapter.setOnTalkGroupListener(this);
		mList.setAdapter(mAdapter);
		// The adapter is itself the scroll and item-click listener; long clicks stay with this
		// activity.
		mList.setOnScrollListener(mAdapter);
		mList.setOnItemLongClickListener(this);

		mList.setOnItemClickListener(mAdapter);
		((PullToRefreshListView) mList).setonRefreshListener(this);
		mConvViewing = findViewById(R.id.conv_viewing);
		mConvEditing = findViewById(R.id.conv_editing);
		mButtonSelect = (ImageButton) findViewById(R.id.friend_select_btn);
		mButtonSelect.setOnClickListener(this);
		mButtonDelete = (ImageButton) findViewById(R.id.btn_delete);
		mButtonDelete.setOnClickListener(this);
		mBtnRefresh = (DrawView) findViewById(R.id.refresh);
		mBtnRefresh.setOnClickListener(this);
		mEditOrCancel = (Button) findViewById(R.id.edit_or_cancel);
		mEditOrCancel.setOnClickListener(this);
		RabbitDB.initInstance(this);
		startService();

		// Observes the SMS/MMS provider and its descendants; the observer is unregistered in
		// onDestroy.
		getContentResolver().registerContentObserver(Uri.parse("content://mms-sms"), true, mSmsContentObserver);
	}

	/**
	 * Contact maps to filter(true) and stranger to filter(false); any other id keeps the current
	 * filter, but the list is still redrawn.
	 */
	private void onFilterChange() {
		int checkeId = mRadioGroup.getCheckedRadioButtonId();
		if (checkeId == R.id.radio_contact) {
			mAdapter.filter(true);
		} else if (checkeId == R.id.radio_stranger) {
			mAdapter.filter(false);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Skipped while editing so the selection is not wiped. Each call starts a thread, and the lock
	 * on the activity makes overlapping reloads run one after another.
	 */
	private void initData() {
		if (!mAdapter.isEditing()) {
			new Thread(new Runnable() {
				public void run() {
					synchronized (ConversationListActivity.this) {
						Log.d(TAG, "init data");
						initDataFromDB();
					}
				}
			}).start();
		}
	}

	/**
	 * Opens the picker with startActivity, not for a result.
	 */
	private void select() {
		Intent intent = new Intent(this, SelectorActivity.class);
		intent.setAction("ACTION_IM_PICK");
		startActivity(intent);
	}

	/**
	 * Runs off the UI thread; it only builds the merged and filtered groups and leaves adapter
	 * changes to iHandler. The MARK_READ action calls it without the lock.
	 */
	private void initDataFromDB() {
		Group<ChatLocal> list = MSConvManager.getMergedGroupList(this);
		ArrayList<Group<ChatLocal>> data = MSConvManager.filte(this, list);
		Message msg = new Message();
		msg.what = MSG_NEW_INCOME;
		msg.obj = data;
		iHandler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		if (requestCode == SAVE_TO_CONTACT_REQUEST && resultCode == Activity.RESULT_OK) {
			onFilterChange();
		}
		if (requestCode == CHAT_REQUEST && resultCode == MSG_CONV_DEL) {

		}
		if (requestCode == 2000 && resultCode == RESULT_OK) {

			ArrayList<Contact> friends = SelectorActivity.getEditingUserArray();
			// An empty selection opens nothing.
			if (friends.size() > 0) {
				// The chat is the person's pager on its chat page (ConversationActivity is its view).
				Intent iResult = new Intent(this, ContactFragmentActivity.class).setAction(ContactFragmentActivity.ACTION_IM);
				Bundle extras = new Bundle();
				extras.putString("otherid", String.valueOf(friends.get(0).getUid()));
				extras.putString("othername", friends.get(0).getFormatName());
				extras.putString("avatar", friends.get(0).getAvatar().getServerAvatarURL());
				try {
					extras.putString(ContactFragmentActivity.EXTRA_USER, new JSONObject().put("id", extras.getString("otherid"))
							.put("name", extras.getString("othername")).put("avatar", extras.getString("avatar")).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				iResult.putExtras(extras);
				startActivity(iResult);
			}

		}
	}

	private void startService() {
		// Inside a tab container the parent does the binding; onDestroy picks the activity the
		// same way, so the unbind matches the bind.
		Activity now = getParent();
		if (now == null) {
			now = this;
		}
		mConvService = new ConversationServiceHelper(now, mServiceConn);
	}

	@Override
	protected void onDestroy() {
		// Teardown order: stop observing, tell the service the app is gone, clear the current
		// conversation and unregister the callback while still bound, then unbind.
		getContentResolver().unregisterContentObserver(mSmsContentObserver);
		GlobalUserInfo.inFront = false;
		GlobalUserInfo.appAlive = false;
		notifyServiceAppStatus();
		try {
			if (mConvService.getService() != null) {
				mConvService.getService().setCurrentConv("", 0L);
				mConvService.getService().unregisterCallback(mCallback, true);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Activity now = getParent();
		if (now == null) {
			now = this;
		}
		now.unbindService(mServiceConn);
		mServiceConn = null;
		// Clearing the helper's service makes any later getService() check see null.
		mConvService.setService(null);
		super.onDestroy();
	}

	@Override
	public void onChatSelectChange(int count, int mode) {
		if (mAdapter.isEditing()) {
			mConvViewing.setVisibility(View.GONE);
			mConvEditing.setVisibility(View.VISIBLE);
			if (count > 0)
				mButtonDelete.setImageResource(R.drawable.topbar_ic_dustbin);
			else
				mButtonDelete.setImageResource(R.drawable.topbar_ic_dustbin_disable);
		} else {
			mConvViewing.setVisibility(View.VISIBLE);
			mConvEditing.setVisibility(View.GONE);
		}
	}

	@Override
	public void onChatItemClick(ChatLocal info) {
		Intent intent = new Intent();

		// 兼容以前的单用户会话
		if (info.getOther().size() > 1) {
			try {
				String extraReceivers = new GroupParser<User>(new UserParser()).toJSONArray(info.getOther().getList())
						.toString();
				intent.putExtra("receivers", extraReceivers);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.setClass(this, ConversationGroupActivity.class);
		} else {
			User user = new User();
			user.setId(info.getOther().getId());
			user.setName(info.getOther().getName());
			// With zero members, only the group's own id and name are sent.
			if (info.getOther().size() == 1) {
				user.setMobile(info.getOther().get(0).getMobile());
			}
			intent.setAction(ContactFragmentActivity.ACTION_IM);

			UserParser up = new UserParser();
			String jsonString = "";
			try {
				JSONObject jsonObject = up.toJSONObject(user);
				jsonString = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra(ContactFragmentActivity.EXTRA_USER, jsonString);
			intent.setClass(this, ContactFragmentActivity.class);
		}

		startActivityForResult(intent, CHAT_REQUEST);

		// 0: unread, 1: read
		if (info.getState() == 0) {
			// Marked read locally right after launch, so the row redraws as read.
			info.setState(1);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.conversation_history_list_header:
			// Needs the UID to be a decimal number; Long.parseLong throws NumberFormatException
			// otherwise.
			viewContactFragmentActivity(Long.parseLong(GlobalUserInfo.getUID()), GlobalUserInfo.getName(), this);
			break;
		case R.id.btn_delete:
			if (mAdapter.isEditing()) {
				if (mAdapter.getSelectedCount() > 0) {
					// Confirmation appears only in editing mode with at least one selection.
					new ConfirmDialog(this, "确认清除选中的短信吗？", new ConfirmDialog.ConfirmListener() {

						@Override
						public void onConfirmYes() {
							isRemoving = true;
							for (final ChatLocal chat : mAdapter.getSelected()) {
								// Each removeChat only asks the service to delete; rows disappear
								// when the service calls onConvDel.
								removeChat(chat);
							}
							// Editing must end before initData, because initData does nothing
							// while editing.
							mAdapter.setEditing(false);
							initData();
							isRemoving = false;
						}

						@Override
						public void onConfirmNo() {

						}
					});
				}
			}
			break;
		case R.id.friend_select_btn:
			select();
			break;
		case R.id.refresh:
			refreshFromButton();
			break;
		case R.id.edit_or_cancel:
			// Toggles editing; the adapter reports the change through onChatSelectChange.
			mAdapter.setEditing(!mAdapter.isEditing());
			break;
		default:
			Log.e(TAG, "unknow view id");
		}
	}

	private void refreshFromButton() {
		onRefresh(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every open: editing mode offers only Cancel; otherwise Edit, Refresh and Mark
		// read.
		menu.clear();

		if (mAdapter.isEditing()) {
			menu.add(MENU_GROUP_CONVERSATIONLIST, MenuItems.EDIT_CANCEL.ordinal(), 0, R.string.im_btn_cancel);
		} else {
			menu.add(MENU_GROUP_CONVERSATIONLIST, MenuItems.EDIT.ordinal(), 0, R.string.im_btn_edit);
			menu.add(MENU_GROUP_CONVERSATIONLIST, MenuItems.REFRESH.ordinal(), 0,
					R.string.txt_menu_conversation_refresh);
			menu.add(MENU_GROUP_CONVERSATIONLIST, MenuItems.MARK_READ.ordinal(), 0,
					R.string.txt_menu_conversation_mark_read);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 处理item的点击事件
		final int id = item.getItemId();

		if (id == MenuItems.REFRESH.ordinal()) {
			onRefresh(false);
		} else if (id == MenuItems.EDIT.ordinal()) {
			mAdapter.setEditing(true);
		} else if (id == MenuItems.EDIT_CANCEL.ordinal()) {
			mAdapter.setEditing(false);
		} else if (id == MenuItems.CLEAR.ordinal()) {
			// Deletes every conversation off the UI thread, then empties the list and asks the
			// service to recount unread items.
			new Thread(new Runnable() {

				@Override
				public void run() {
					RabbitDB.instance().deleteAllTalk();
					mServiceHandler.post(new Runnable() {

						@Override
						public void run() {
							mAdapter.clear();
							mAdapter.notifyDataSetChanged();
							if (mConvService != null && mConvService.getService() != null) {
								try {
									mConvService.getService().notifyUnreadCount();
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}).start();
		} else if (id == MenuItems.MARK_READ.ordinal()) {
			final LoadingDialog dialog = new LoadingDialog(this);
			dialog.show();
			// Marks messages and conversations read, reloads, then clears notifications. The
			// reload message is queued on the main looper before the dismiss Runnable, so the list
			// updates first.
			new Thread(new Runnable() {

				@Override
				public void run() {
					MessageManager.markAllRead(ConversationListActivity.this);
					RabbitDB.instance().markAllTalkRead();
					initDataFromDB();
					mServiceHandler.post(new Runnable() {

						@Override
						public void run() {
							NotificationMng.clearNotify(ConversationListActivity.this);
							dialog.dismiss();
						}
					});

				}
			}).start();
		}
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignored in editing mode, and Time rows (the loading state) do not react.
		if (!mAdapter.isEditing()) {
			final ChatLocal chat = (ChatLocal) parent.getItemAtPosition(position);
			// 加载状态不需要响应长点击事件
			if ((chat.getContent() instanceof ChatContent.Time)) {
				return false;
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("选择操作");
				alertDialog.setButton("删除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeChat(chat);
					}
				});
				// Save-as-contact appears only under the stranger filter; an exception from
				// getMobile leaves the number "".
				if (mRadioGroup.getCheckedRadioButtonId() == R.id.radio_stranger) {
					alertDialog.setButton2("保存为联系人", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String mobile = "";
							try {
								mobile = chat.getOther().getMobile();
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.i(TAG, "save to contact.mobile=" + mobile);
							Intent i = new Intent(ConversationListActivity.this, AddContactActivity.class);
							i.putExtra("extra_mobile", mobile);
							startActivity(i);
						}
					});
				}
				alertDialog.show();
			}
		}
		// Returns false even after the dialog is shown, so the event is reported as not consumed.
		return false;
	}

	private void removeChat(ChatLocal chat) {
		// Without a bound service nothing happens; otherwise the thread id is looked up from the
		// receiver and sent with the other party's id.
		if (mConvService.getService() != null) {
			long mThreadID = MSConvManager.getThreadIDByReceiver(this, chat.getOther());
			try {
				mConvService.getService().notifyConvDel(chat.getOther().getId(), mThreadID);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens a contact page for the given id and name; a serialization failure sends "" as the user
	 * extra.
	 */
	private void viewContactFragmentActivity(long uid, String name, Context context) {
		Intent contactPageIntent = new Intent(context, ContactFragmentActivity.class);

		User user = new User();
		user.setId(String.valueOf(uid));
		user.setName(name);

		UserParser up = new UserParser();
		String jsonString = "";
		try {
			JSONObject jsonObject = up.toJSONObject(user);
			jsonString = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		contactPageIntent.putExtra(ContactFragmentActivity.EXTRA_USER, jsonString);
		context.startActivity(contactPageIntent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyUp" + event.getRepeatCount());
		boolean handled = false;
		// Back while editing only leaves edit mode and consumes the key; otherwise default
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && mAdapter.isEditing()) {
			mAdapter.setEditing(false);
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onRefresh(boolean showSystem) {
		// Starts the spinner if needed and refreshes over the network on a new thread. On the main
		// thread it stops the spinner and pull indicator, and only an HTTP 200 triggers a reload
		// and an unread recount.
		if (!mBtnRefresh.isStarted()) {
			mBtnRefresh.setStart(true);
		}
		new Thread() {
			@Override
			public void run() {
				final int ret = IMUtil.refreshIMList();
				iHandler.post(new Runnable() {

					@Override
					public void run() {
						mBtnRefresh.setStart(false);
						((PullToRefreshListView) mList).onRefreshComplete();
						if (ret == HttpURLConnection.HTTP_OK) {
							initData();
							try {
								// 刷新成功，更新一次通知数
								if (mConvService != null && mConvService.getService() != null) {
									mConvService.getService().notifyUnreadCount();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}

					}
				});

			}
		}.start();
	}
}
