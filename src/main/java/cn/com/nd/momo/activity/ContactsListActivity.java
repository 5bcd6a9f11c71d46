/*
 * Shows either the contact list (with a search header, an alphabet bar and a floating letter
 * indicator) or a group list fetched from the server, chosen by a radio group. initContacts
 * decides which one is shown. Contact data comes from the GlobalContactList cache, or is reloaded
 * on a worker thread. Worker threads never touch views: they post MSG_REFRESH_CONTACT_LISTVIEW to
 * mHandler, and the adapter is updated on the UI thread. The same list is handed to ContactFilter
 * for search. SyncManager and CardManager call back through their own handlers to trigger reloads.
 * The touch, scroll and alphabet-bar listeners share the mIsTouch, mIsScrolling and mLetterIsTouch
 * flags to decide when the letter indicator shows.
 */
package cn.com.nd.momo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.adapters.ContactItemExpandableListAdapter;
import cn.com.nd.momo.adapters.GroupAdapter;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.parsers.json.GroupInfoParser;
import cn.com.nd.momo.api.parsers.json.UserParser;
import cn.com.nd.momo.api.statuses.StatusesManager;
import cn.com.nd.momo.sync.manager.ContactSyncManager;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.model.GroupInfo;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.ContactFilter;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.manager.CardManager;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.view.AlphabeticBar;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync, add, remove, move and cancel buttons all route through the single onClick below, which
 * switches on the view id.
 */
public class ContactsListActivity extends TabActivity implements
		View.OnCreateContextMenuListener, View.OnClickListener {
	public final static String EXTEND_APP_MOMO = "MOMO小秘";
	public final static String EXTEND_APP_MY_CARD = "我的名片";
	private static final int MENU_CONTACT_VIEW = Menu.FIRST + 5;

	private final String TAG = "ContactsListActivity";

	public final static int EXT_LAYOUT_HEIGHT = 50;
	/**
	 * Only the searching value is ever compared against mListMode; pressing back while searching
	 * returns to the default mode.
	 */
	private int LIST_MODE_DEFAULT = 0;
	private int LIST_MODE_SEARCHING = 2;

	/**
	 * While true, a list item click toggles that row's checkbox instead of opening the contact.
	 */
	private boolean mIsEditingMembers = false;
	/**
	 * True while a finger is on the alphabet bar; onScroll returns early then, so the letter
	 * derived from scrolling does not overwrite the touched letter.
	 */
	private boolean mLetterIsTouch = false;;
	private int mListMode = LIST_MODE_DEFAULT;

	private ListView mListContact = null;
	private ListView mListGroup=null;
	private Group<GroupInfo> groupList;
	private ContactItemExpandableListAdapter mContactItemExpandableListAdapter = null;
    private GroupAdapter groupAdapter=null;
	/**
	 * Set by the long-click listener before the context menu is built; the delete item is offered
	 * only when it is above zero, and the delete confirmation reads it.
	 */
	private long mLongClickContactID = 0;
	private LinearLayout mLayoutHeader = null;
	private TextView mContactCount = null;

	private EditText mTxtSearch = null;
	private TextSearchWatcher mTxtWatcher = new TextSearchWatcher();
	private TextView mTxtIndexerView = null;

	private Button mBtnRemove = null;
	private Button mBtnMoveTo = null;

	private ImageButton mBtnSync = null;
	private ImageButton mBtnAddContact = null;
	private RadioGroup mRadioGroup;
	ProgressDialog progressDlg = null;

	/**
	 * Message codes handled by mHandler; codes not matched in its switch fall to default and are
	 * ignored.
	 */
	private final int MSG_GET_IMG_FINISH = 2;
	private final int MSG_GET_UID_FINISH = 5;
	private final int MSG_REFRESH_CONTACT_LISTVIEW = 6;
	private final int MSG_DELETE_CONTACT_FAILED = 10;

	private final int MAX_PROGRESS = 100;
	/**
	 * True between a down or move event on the contact list and the next other action; onScroll
	 * uses it to tell finger-driven scrolling from momentum.
	 */
	private boolean mIsTouch = false;

	private AlphabeticBar mAlphabeticBar = null;
	private final int ACCOUNT_BIND_REQUEST_ID = 500;
    /**
     * Created on the UI thread, so worker threads and ContactFilter post here to change views
     * safely. The refresh branch checks the radio selection at handling time, not at posting time.
     */
    private	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_IMG_FINISH:
				Log.d(TAG, "MSG_GET_IMG_FINISH received");
				if (mContactItemExpandableListAdapter != null) {
					mContactItemExpandableListAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_REFRESH_CONTACT_LISTVIEW:
				if (isShowMoContactList()) {
					groupAdapter.SetDataArray(groupList);
					groupAdapter.notifyDataSetChanged();
				} else {
					List<Contact> contactsList = GlobalContactList.getInstance().getContactList();
					Log.d(TAG, "cache list size:" + contactsList.size());
					mContactItemExpandableListAdapter.SetDataArray(contactsList);
					// Clearing the text fires TextSearchWatcher with an empty query, which
					// switches to the default mode, so any refresh also ends an active search.
					mTxtSearch.setText("");
					setContactListHeaderView(mContactItemExpandableListAdapter.getCount());
				}
				// Closes the dialog opened by deleteContact, because a successful delete ends by
				// posting this refresh.
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				break;
			case  MSG_DELETE_CONTACT_FAILED:
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
				Utils.displayToast(getString(R.string.msg_delete_contact_fail), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Registered as SyncManager's handler in onResume; message codes 2, 3 and 4 trigger a
	 * background reload, and any other code is ignored.
	 */
	private Handler mHSyncListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
			case 3:
			case 4:
				reloadContactsWithThread();
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Registered with CardManager in onCreate; message 1986 reloads the contacts only when
	 * SyncManager reports no sync in progress.
	 */
	private Handler mCardCacheHanler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1986:
				if (!SyncManager.getInstance(getApplicationContext())
						.isSyncInProgress()) {
					reloadContactsWithThread();
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.contacts_list_activity);
		
		CardManager.getInstance().setHandler(mCardCacheHanler);

        mListGroup=(ListView)findViewById(R.id.listGroups);
        groupAdapter =new GroupAdapter(this);
        mListGroup.setAdapter(groupAdapter);
        mListGroup.setOnItemClickListener(groupListClickListener);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutHeader = (LinearLayout) inflater.inflate(
				R.layout.contact_search_bar, null);
		mContactCount = (TextView) mLayoutHeader
				.findViewById(R.id.txt_contact_list_count);
		
		mListContact = (ListView) findViewById(R.id.listContacts);
		mContactItemExpandableListAdapter = new ContactItemExpandableListAdapter(
				this);
		// The header is added before setAdapter, which older platform versions require for
		// addHeaderView.
		mListContact.addHeaderView(mLayoutHeader);
		mListContact.setAdapter(mContactItemExpandableListAdapter);
		mListContact.setOnItemClickListener(new OnContactListItemClick());
		mListContact
				.setOnItemLongClickListener(new OnContactListItemLongClick());
		mListContact.setOnScrollListener(mOnScrollListener);
		// Only records whether a finger is down; returning false lets the list still handle the
		// scroll itself.
		mListContact.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					mIsTouch = true;
				} else {
					mIsTouch = false;
				}

				return false;
			}
		});
		mTxtSearch = (EditText) mLayoutHeader.findViewById(R.id.txt_search);
		mTxtSearch.addTextChangedListener(mTxtWatcher);
		// Forces the soft keyboard open on touch; returning false keeps the EditText's own focus
		// and cursor handling.
		mTxtSearch.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				return false;
			}
		});

		mAlphabeticBar = (AlphabeticBar) findViewById(R.id.alphabetic_bar);
		mAlphabeticBar
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		mTxtIndexerView = (TextView) findViewById(R.id.txt_letter_index);
		mTxtIndexerView.setVisibility(View.GONE);

		// Saving is disabled, so the list does not restore its old scroll state from a saved
		// instance.
		mListContact.setSaveEnabled(false);

		mBtnSync = (ImageButton) findViewById(R.id.btn_contact_sync);
		mBtnSync.setOnClickListener(this);
		mBtnAddContact = (ImageButton) findViewById(R.id.btn_contact_add);
		mBtnAddContact.setOnClickListener(this);
		mListContact.requestFocus();
		
		mRadioGroup = (RadioGroup)findViewById(R.id.radio_button_group);
		// Any radio change re-runs initContacts, which swaps the visible list and loads its data.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				initContacts();
			}
		});
		initContacts();
	}

	/**
	 * In contact mode it uses the cached global list if it is non-empty: it posts a refresh and
	 * feeds the filter. An empty cache triggers a worker-thread reload that does both. Group mode
	 * hides the keyboard and the contact-only controls, and fetches the group list again on every
	 * call.
	 */
	private void initContacts(){
		if (!isShowMoContactList()) {
			mListContact.setVisibility(View.VISIBLE);
			mListGroup.setVisibility(View.GONE);
			mTxtSearch.setVisibility(View.VISIBLE);
			mAlphabeticBar.setVisibility(View.VISIBLE);
			mTxtIndexerView.setVisibility(View.GONE);
			mBtnSync.setVisibility(View.VISIBLE);
			mBtnAddContact.setVisibility(View.VISIBLE);
			// The long-press menu exists only in contact mode; it is re-registered here because
			// the selection mode unregisters it.
			registerForContextMenu(mListContact);
			List<Contact> contacts = GlobalContactList.getInstance().getContactList();
			if (contacts.size() > 0) {
				Log.d(TAG, "use global contact list:" + contacts.size());
				freshContactListview();
				prepareFilter(contacts);
			} else {
				reloadContactsWithThread();
			}
		}else{
			mListContact.setVisibility(View.GONE);
			mListGroup.setVisibility(View.VISIBLE);
			cn.com.nd.momo.util.Utils.hideKeyboard(getApplicationContext(),mTxtSearch);
			mAlphabeticBar.setVisibility(View.GONE);
			mTxtIndexerView.setVisibility(View.GONE);
			mBtnSync.setVisibility(View.INVISIBLE);
			mBtnAddContact.setVisibility(View.INVISIBLE);
			getGroupListFromServer();
		}
	}
	
	/**
	 * Starts a thread only to post the refresh message; the adapter change still happens on the UI
	 * thread, when mHandler handles the message.
	 */
	private void freshContactListview() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = MSG_REFRESH_CONTACT_LISTVIEW;
				mHandler.sendMessage(msg);
			}
		}) {
		}.start();
	}

	/**
	 * The group list is fetched off the UI thread. If the fetch fails, groupList keeps its
	 * previous value, a message is shown, and no refresh is posted.
	 */
	private void getGroupListFromServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// groupList is written on this worker thread and read on the UI thread, by the
					// refresh handler and the group click listener.
					groupList = StatusesManager.getGroupList();
				} catch (MoMoException e) {
					e.printStackTrace();
					// The toast is posted to mHandler so that it runs on the UI thread rather than
					// on this worker thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Utils.displayToast("获取群组列表失败", Toast.LENGTH_SHORT);
						}
					});
					return;
				}
				Message msg = new Message();
				msg.what = MSG_REFRESH_CONTACT_LISTVIEW;
				mHandler.sendMessage(msg);
			}
		}) {
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("MainActivity", "contact list resume called");
		mTxtSearch.setText("");
		SyncManager.getInstance(getApplicationContext()).setHandler(
				mHSyncListener);
		initContacts();
        FlurryAgent.logEvent(ContactsListActivity.class.getSimpleName());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart called");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mListMode == LIST_MODE_SEARCHING) {
				clearSearchBar();
				changeListViewMode(LIST_MODE_DEFAULT, null);
				return(handled);
			}
			break;
		case KeyEvent.KEYCODE_SEARCH:
			this.searchKeyPress();
			return(handled);
		}
		handled = super.onKeyDown(keyCode, event);
		return(handled);
	}

	/**
	 * Position 0 is the header that holds the search box, so selecting it brings the box into view
	 * before it takes focus.
	 */
	public void searchKeyPress() {
		mListContact.setSelection(0);
		mTxtSearch.requestFocus();
		cn.com.nd.momo.util.Utils.showKeyboard(getApplicationContext(),mTxtSearch);
	}

	public final static int MENU_ID_SYNC = Menu.FIRST + 0;
	public final static int MENU_ID_MO_SMS = Menu.FIRST + 1;
	public final static int MENU_ID_MO_DYNAMIC =Menu.FIRST + 2;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, MENU_ID_SYNC, 0, "同步联系人");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_ID_SYNC:
			doSync();
			handled = true;
			break;
		default:
			break;
		}
		return(handled);
	}

	/**
	 * Toggles multi-select mode. It requires the parent to be MainActivity, because the cast fails
	 * otherwise. The long-press menu is unregistered while selecting, so a long press only acts on
	 * the selection.
	 */
	private void showContactItemSelection(boolean bShow) {
		mIsEditingMembers = bShow;
		((MainActivity) getParent()).hideTab(bShow);
		if (bShow) {
			ViewGroup llayoutBtnBar = (ViewGroup) findViewById(R.id.llayout_category_button_bar);
			llayoutBtnBar.setVisibility(View.VISIBLE);

			mBtnRemove = (Button) findViewById(R.id.btn_contact_list_remove);
			mBtnRemove.setOnClickListener(this);
			mBtnMoveTo = (Button) findViewById(R.id.btn_contact_list_move);
			mBtnMoveTo.setOnClickListener(this);
			Button btnCancel = (Button) findViewById(R.id.btn_contact_list_cancel);
			btnCancel.setOnClickListener(this);
			// 去掉长按的context menu
			unregisterForContextMenu(mListContact);
		} else {
			ViewGroup llayoutBtnBar = (ViewGroup) findViewById(R.id.llayout_category_button_bar);
			llayoutBtnBar.setVisibility(View.GONE);
			// 恢复长按的context menu
			registerForContextMenu(mListContact);

		}
		mContactItemExpandableListAdapter.showSelectionCheckBox(bShow);
	}


	/**
	 * Wraps reloadContacts in a worker thread so that the database load stays off the UI thread.
	 */
	private void reloadContactsWithThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				reloadContacts();
			}
		}) {
		}.start();
	}

	/**
	 * Runs off the UI thread. loadDisplayContactList refreshes the global cache, and the new list
	 * is then posted for display and handed to the search filter. deleteContact also calls it
	 * directly from its own worker thread.
	 */
	private void reloadContacts() {
		Log.d(TAG, "I am reloading contacts from momo databases");
		List<Contact> contactsList = GlobalContactList.getInstance().getContactList();
		GlobalContactList.getInstance().loadDisplayContactList();
		contactsList = GlobalContactList.getInstance().getContactList();
		Log.d(TAG, "get contacts:" + contactsList.size());
		freshContactListview();

		prepareFilter(contactsList);
	}

	/**
	 * A null list becomes an empty one, so the filter always gets a list. Filter results reach the
	 * UI through mHandler.
	 */
	private void prepareFilter(List<Contact> contactsList) {
		// 准备使用汉字搜索的Filter
		if (contactsList == null) {
			contactsList = new ArrayList<Contact>();
		}

		ContactFilter.setQuanpinSupported(true);
		ContactFilter.setHandler(mHandler);
		ContactFilter.setToBeFilteredContactsList(contactsList);
	}

	/**
	 * App entries are excluded from the count shown in the header. For example, 12 adapter rows
	 * with 2 app rows shows 10; 1 row with 2 app rows would give -1 and is clamped to 0.
	 */
	private void setContactListHeaderView(int nContactCount) {
		nContactCount = nContactCount - mContactItemExpandableListAdapter.getAppCount();
		if(nContactCount < 0){
			nContactCount = 0;
		}
		mContactCount.setText(String.valueOf(nContactCount) + getString(R.string.txt_unit_ge) + getString(R.string.txt_contact));
	}

	/**
	 * arg2 is the list position including the header, and arg3 is the adapter's row id. The
	 * branches are tested in order, so selection mode always wins over opening anything.
	 */
	private class OnContactListItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Log.d(TAG, "arg2:" + arg2 + " arg3:" + arg3);
			if (mIsEditingMembers) {
				mContactItemExpandableListAdapter.setChecked(arg3);
			} else if (arg3 > 0) { // show contact info
				showContactInfoActivity(arg3);
			} else if (arg3 == 0
					&& arg2 == mListContact.getHeaderViewsCount()) {// momo xiaomi
				Intent intent = new Intent(ContactsListActivity.this,ContactFragmentActivity.class);
				User user = new User();
				user.setId("353");
				user.setName("小秘");
				UserParser up = new UserParser();
				String jsonString="";
				try {
					JSONObject jsonObject=up.toJSONObject(user);
					jsonString=jsonObject.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra(ContactFragmentActivity.EXTRA_USER ,jsonString);
				intent.setAction(ContactFragmentActivity.ACTION_IM);
				startActivity(intent);

			} else if (arg3 == -1
					&& arg2 == mListContact.getHeaderViewsCount() + 1) { // my card
				Intent intent = new Intent(ContactsListActivity.this,ContactFragmentActivity.class);
				long userId;
				try {
					userId = Long.parseLong(GlobalUserInfo.getUID());
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return;
				}
				User user = new User();
				user.setId(userId + "");
				user.setName(GlobalUserInfo.getName());
				UserParser up = new UserParser();
				String jsonString = "";
				try {
					JSONObject jsonObject = up.toJSONObject(user);
					jsonString = jsonObject.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra(ContactFragmentActivity.EXTRA_USER, jsonString);
				intent.setAction(ContactFragmentActivity.ACTION_IM);
				startActivity(intent);
			} else if (arg3 == 0 && arg2 >= mListContact.getHeaderViewsCount()) {// 注册联系人
				// Converts the list position to an adapter position. With one header, a click at
				// position 5 reads adapter item 4.
				int contactPosition = arg2 - mListContact.getHeaderViewsCount();
				Contact contact = (Contact) mContactItemExpandableListAdapter
						.getItem(contactPosition);
				if (contact != null) {
					// Only contacts with role 2 react, opening the robot IM screen; the avatar URL
					// stays empty when the contact has no avatar.
					if (contact.getRole() == 2) {
						String avatarUrl = "";
						if ((contact.getAvatar()) != null) {
							avatarUrl = contact.getAvatar()
									.getServerAvatarURL();
						}
						viewRobotContactFragmentActivity(contact.getUid(),contact.getFormatName(), avatarUrl, true);
					}
				}
			}

		}
	}
	/**
	 * Ids of zero or below are only logged, and no screen opens.
	 */
	private void showContactInfoActivity(long contactId) {
		if (contactId > 0) {
			Intent i = new Intent(ContactsListActivity.this,ContactInfoActivity.class);
			i.putExtra("contact_id", contactId);
			startActivity(i);
		} else {
			Log.e(TAG, "error contact contact_id: " + contactId);
		}
	}

	/**
	 * Stores the id before onCreateContextMenu runs; returning false lets the long press go on to
	 * open the context menu.
	 */
	private class OnContactListItemLongClick implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			mLongClickContactID = mContactItemExpandableListAdapter
					.getItemId(arg2 - mListContact.getHeaderViewsCount());
			return false;
		}
	}

	/**
	 * Setting the text only when it is non-empty stops a loop: an empty query switches to the
	 * default mode, which calls this method, which finds the box already empty and stops.
	 */
	private void clearSearchBar() {
		Editable fullOfEditable = mTxtSearch.getText();
		if (!"".equals(fullOfEditable.toString())) {
			mTxtSearch.setText("");
		}
	}

	/**
	 * The query is trimmed, so whitespace-only input counts as empty. For example, "  li "
	 * searches for "li".
	 */
	private class TextSearchWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			String inputQuery = s.toString();
			inputQuery = inputQuery.trim();
			if (inputQuery.length() >= 1) {
				List<Contact> filteredData = ContactFilter
						.doFilterIgnoreEmptyPhoneNumber(inputQuery);
				ArrayList<Contact> fData = new ArrayList<Contact>();
				// Filter hits are mapped back through the global contact map by id, so the search
				// shows the cached Contact objects; ids missing from the map are dropped.
				for (Contact data : filteredData) {
					long lContactID = data.getContactId();
					Contact c = GlobalContactList.getInstance().getContactMap().get(lContactID);
					if (c != null) {
						fData.add(c);
					}
				}
				changeListViewMode(LIST_MODE_SEARCHING, fData);
			} else {
				changeListViewMode(LIST_MODE_DEFAULT, null);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Searching shows the given results and makes the alphabet bar INVISIBLE, which keeps its
	 * layout space. The default mode restores the full global list and clears the search box. Both
	 * modes then update the header count and redraw.
	 */
	private void changeListViewMode(int nMode, List<Contact> arrayData) {
		mListMode = nMode;
		if (nMode == LIST_MODE_SEARCHING) {
			mContactItemExpandableListAdapter.SetSearchDataArray(arrayData);
			mAlphabeticBar.setVisibility(View.INVISIBLE);
		} else {// LIST_MODE_DEFAULT
			List<Contact> contactList = GlobalContactList.getInstance().getContactList();
			mContactItemExpandableListAdapter.SetDataArray(contactList);
			mAlphabeticBar.setVisibility(View.VISIBLE);
			clearSearchBar();
		}
		setContactListHeaderView(mContactItemExpandableListAdapter.getCount());
		mContactItemExpandableListAdapter.notifyDataSetChanged();
	}

	/**
	 * "#" jumps to the first row after the header. Any other letter asks the adapter for its
	 * position, and -1 leaves the list where it is. With one header and "C" at adapter position 7,
	 * the selection becomes 8.
	 */
	private class LetterListViewListener implements
			AlphabeticBar.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			mLetterIsTouch = true;
			mTxtIndexerView.setText(s);
			mTxtIndexerView.setVisibility(View.VISIBLE);

			// The indicator's container is given weight 1 and full height, and is centered, so the
			// letter appears in the middle.
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_letter_index);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1);
			linearLayout.setLayoutParams(lp);
			linearLayout.setGravity(Gravity.CENTER);

			if ("#".equals(s)) {
				mListContact.setSelection(mListContact.getHeaderViewsCount());
			} else {
				int nPos = mContactItemExpandableListAdapter
						.getPositionByIndexerLetter(s);
				if (nPos != -1) {
					mListContact.setSelection(mListContact
							.getHeaderViewsCount()
							+ nPos);
				}
			}
		}

		@Override
		public void onChangeIsTouch(boolean isTouch) {
			mLetterIsTouch = isTouch;
			mIsScrolling = false;
			mIsTouch = false;
			mTxtIndexerView.setVisibility(View.GONE);
		}

	}

	private static final int MENU_CONTACT_DELETE = Menu.FIRST + 8;
	private static final int MENU_CONTACT_EDIT = Menu.FIRST + 9;

	/**
	 * Only the delete item is added, and only when the long-pressed row had a positive contact id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("选择");
		if (mLongClickContactID > 0) {
			menu.add(0, MENU_CONTACT_DELETE, 0, R.string.menu_contact_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		int id = item.getItemId();
		switch (id) {
		case MENU_CONTACT_VIEW:
			showContactInfoActivity(mLongClickContactID);
			break;
		case MENU_CONTACT_EDIT:
			break;
		case MENU_CONTACT_DELETE:
			new AlertDialog.Builder(ContactsListActivity.this).setTitle(
					R.string.deleteConfirmation_title).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(
					R.string.deleteConfirmation).setNegativeButton(
					android.R.string.cancel, null).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String syncMode = GlobalUserInfo
									.getSyncMode(getApplicationContext());
							String network = Utils
									.getActiveNetWorkName(getApplicationContext());
							if (network == null
									&& "1"
											.equalsIgnoreCase(syncMode)) {
								Utils.displayToast("请检查网络连接",
										Toast.LENGTH_SHORT);
							} else if (SyncManager.getInstance(
									getApplicationContext()).isSyncInProgress()) {
								Utils
										.displayToast(
												getString(R.string.txt_edit_contact_wait_for_sync),
												Toast.LENGTH_SHORT);
							} else {
								ContactsListActivity.this.deleteContact(
										mLongClickContactID, syncMode);
							}
						}
					}).show();
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		final int btnId = v.getId();

		switch (btnId) {
		case R.id.btn_contact_sync:
			doSync();
			break;
		case R.id.btn_contact_add: {
			if (SyncManager.getInstance(getApplicationContext())
					.isSyncInProgress()) {
				Utils.displayToast("同步正在进行中，请稍等……", Toast.LENGTH_SHORT);
			} else {
				Intent intent = new Intent(v.getContext(),AddContactActivity.class);
				startActivity(intent);
			}
			break;
		}
		case R.id.btn_contact_list_remove: {
			ArrayList<Long> arrayContactID = mContactItemExpandableListAdapter
					.getSelectedPhoneCid();
			int nSize = arrayContactID.size();
			if (nSize <= 0) {
				Utils.displayToast(getResources().getString(
						R.string.msg_contact_item_select_null),
						Toast.LENGTH_SHORT);
				break;
			}

			progressDlg = new ProgressDialog(ContactsListActivity.this);
			progressDlg.setCancelable(false);
			progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDlg.setMax(MAX_PROGRESS);

			Long[] contactIds = new Long[arrayContactID.size()];
			arrayContactID.toArray(contactIds);
		}
			break;
		case R.id.btn_contact_list_move:
			int nMemberCnt = mContactItemExpandableListAdapter
					.getSelectedPhoneCid().size();
			if (nMemberCnt <= 0) {
				Utils.displayToast(getResources().getString(
						R.string.msg_contact_item_select_null),
						Toast.LENGTH_SHORT);
			}

			break;
		case R.id.btn_contact_list_cancel:
			showContactItemSelection(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Mode "2" goes through leadToSync, and mode "1" starts the sync directly; any other mode
	 * value does nothing.
	 */
	private void doSync() {
		if (SyncManager.getInstance(getApplicationContext())
				.isSyncInProgress()) {
			Utils.displayToast("同步正在进行中，请稍等……", Toast.LENGTH_SHORT);
		} else {
			String syncMode = GlobalUserInfo.getSyncMode(getApplicationContext());
			if ("2".equalsIgnoreCase(syncMode)) {
				leadToSync();
			} else if ("1".equalsIgnoreCase(syncMode)) {
				beginSync(false);
			}
		}
	}

	/**
	 * If the bound account no longer exists on the device, the account is reset and the import
	 * flag cleared. Without imported accounts, the binding screen opens and onActivityResult
	 * continues. Otherwise the mode is switched to "1" and the sync starts after deleting the
	 * stored contacts.
	 */
	private void leadToSync() {

		ConfigHelper configHelper = ConfigHelper.getInstance(this);
		boolean importAccounts = configHelper
				.loadBooleanKey("import_accounts", false);

		// 如果绑定的账号在手机中不存在
		if (!Utils.isBindedAccountExist(Utils.getCurrentAccount())) {
			Utils.resetAccount(this);
			configHelper.saveBooleanKey("import_accounts",
					false);
			configHelper.commit();
			importAccounts = false;
		}
		if (!importAccounts) {
			Intent intent = new Intent(this, AccountBindingActivity.class);
			intent.putExtra(AccountBindingActivity.NEED_LEAD_TO_SYNC, false);
			intent.putExtra(AccountBindingActivity.FIRST_SYNC_AFTER_LOGIN, true);
			startActivityForResult(intent, ACCOUNT_BIND_REQUEST_ID);
		} else {
			configHelper.saveKey("sync_mode",
					"1");
			configHelper.commit();
			beginSync(true);
		}
	}

	/**
	 * The network check comes first, so nothing starts offline. The thread reads the sync mode
	 * again when it runs, so the "1" just saved by leadToSync or onActivityResult is the mode
	 * used. Cards are fetched after either sync.
	 */
	private void beginSync(final boolean needDelete) {
		if (Utils.getActiveNetWorkName(Utils.getContext()) == null) {
			Utils.displayToast("请检查网络连接", Toast.LENGTH_SHORT);
			return;
		}
		Utils.displayToast("开始同步...", Toast.LENGTH_SHORT);

		if (!SyncManager.getInstance(getApplicationContext())
				.isSyncInProgress()) { // start sync
			Thread tSync = new Thread() {
				@Override
				public void run() {
					if (needDelete) {
						SyncManager.getInstance(getApplicationContext())
								.deleteMoMoDatabaseContacts();
					}
					Log.d(TAG, "start sync");
					String syncMode = GlobalUserInfo
							.getSyncMode(getApplicationContext());
					if ("1".equals(syncMode)) {
						SyncManager.getInstance(getApplicationContext())
								.serverSync();
					} else if ("2".equals(syncMode)) {
						SyncManager.getInstance(getApplicationContext())
								.localSync();
					}
					CardManager.getInstance().batchGetCard(getApplicationContext());
				}
			};
			GlobalUserInfo.startSyncThread(tSync);
		}
	}

	/**
	 * Shared by deleteContact, which shows it, and by mHandler and onDestroy, which dismiss it.
	 */
	private ProgressDialog mProgress = null;

	/**
	 * The dialog is shown before the worker starts. Mode "1" deletes on the server and locally,
	 * mode "2" only locally, and any other mode fails. On success the contact leaves the cache and
	 * the list reloads before the refresh is posted; failure posts the failure message, which
	 * closes the dialog and shows a toast.
	 */
	private void deleteContact(final long contactId, final String syncMode) {
		// 显示进度条
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.txt_delete_contact_waitting));
		mProgress.setCancelable(true);
		mProgress.show();

		// 开新线程删除联系人
		new Thread() {
			public void run() {
				Message msg = new Message();

				if ("1".equalsIgnoreCase(syncMode)) {
					Contact contact = SyncManager.getInstance(
							getApplicationContext()).getContactById(contactId);
					ContactSyncManager contactMgr = ContactSyncManager
							.getInstance();
					if (contactMgr.deleteServerMoMoAndLocalContact(contact)) {// SUCCESS
						GlobalContactList.getInstance().getContactMap().remove(mLongClickContactID);
						reloadContacts();
						msg.what = MSG_REFRESH_CONTACT_LISTVIEW;
					} else {// 数据库操作失败
						msg.what = MSG_DELETE_CONTACT_FAILED;
					}

				} else if ("2".equalsIgnoreCase(syncMode)) {
					Contact contact = SyncManager.getInstance(
							getApplicationContext()).getContactById(contactId);
					ContactSyncManager contactMgr = ContactSyncManager
							.getInstance();
					if (contactMgr.deleteMoMoAndLocalContact(contact)) {// SUCCESS
						GlobalContactList.getInstance().getContactMap().remove(mLongClickContactID);
						reloadContacts();
						msg.what = MSG_REFRESH_CONTACT_LISTVIEW;
					} else {// 数据库操作失败
						msg.what = MSG_DELETE_CONTACT_FAILED;
					}
				} else {
					msg.what = MSG_DELETE_CONTACT_FAILED;
				}
				mHandler.sendMessage(msg);
			}
		}.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		if (SyncManager.getInstance(getApplicationContext()).getHandler() == mHSyncListener) {
			SyncManager.getInstance(getApplicationContext()).setHandler(null);
		}
		mCardCacheHanler.removeCallbacksAndMessages(null);
		mHSyncListener.removeCallbacksAndMessages(null);
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		unbindDrawables(findViewById(R.id.layout_total_container));
		if(mContactItemExpandableListAdapter!=null){
			mContactItemExpandableListAdapter.mMapCacheAvatar.clear();
			mContactItemExpandableListAdapter.mMapCacheAppAvatar.clear();
		}
		System.gc();
	}

	/**
	 * Recurses into children before removing them. The try block is needed because AdapterView
	 * subclasses throw UnsupportedOperationException from removeAllViews; each recursive call
	 * catches its own, so the parent still continues.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		try {
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * mIsScrolling is set from scroll state changes and cleared at the list ends; mScrollState
	 * holds the last state that onScrollStateChanged reported.
	 */
	private boolean mIsScrolling = false;
	private int mScrollState = 0;
	/**
	 * Decides whether the floating letter shows. It shows nothing while the alphabet bar is
	 * touched or when the list is idle. It also shows nothing during a touch scroll with no finger
	 * down, or during a fling not flagged as scrolling. At the top or bottom without touch,
	 * scrolling mode ends and the adapter redraws.
	 */
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (mLetterIsTouch) {
				return;
			}

			if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					|| (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && !mIsTouch)
					|| (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && !mIsScrolling)) {
				if (mTxtIndexerView != null) {
					mTxtIndexerView.setVisibility(View.GONE);
				}

				return;
			}

			if (!mIsTouch
					&& (view.getFirstVisiblePosition() == 0 || view
							.getLastVisiblePosition() + 1 == view.getCount())) {
				if (mTxtIndexerView != null) {
					mTxtIndexerView.setVisibility(View.GONE);
				}

				mIsScrolling = false;
				mContactItemExpandableListAdapter.setScrolling(mIsScrolling);
				if (mIsScrolling == false) {
					mContactItemExpandableListAdapter.notifyDataSetChanged();
				} else {
					return;
				}

				if (mTxtIndexerView != null) {
					mTxtIndexerView.setVisibility(View.GONE);
				}

				return;
			}

			// Picks a row near the middle of the screen. For example, first visible 10 with 8
			// visible gives 10 + 4 - 1 = 13; a result of 0 or below is raised to 1.
			int showIndex = (visibleItemCount / 2 + firstVisibleItem) - 1;
			if (showIndex <= 0) {
				showIndex = 1;
			}

			Object object = mContactItemExpandableListAdapter
					.getItem(showIndex);
			if (object != null) {

				try {
					Contact contact = (Contact) object;

					// Shows the first character of the formatted name, or an empty string for a
					// null name; a failed cast or read hides the indicator instead.
					String showLetter = contact.getFormatName();
					showLetter = Utils.setStringToBlankIfNull(showLetter);
					if (showLetter.length() > 0) {
						showLetter = showLetter.subSequence(0, 1).toString();
					}
					mTxtIndexerView.setText(showLetter);

					if (mTxtIndexerView != null) {
						mTxtIndexerView.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (mTxtIndexerView != null) {
						mTxtIndexerView.setVisibility(View.GONE);
					}
				}
			}
		}

		// Touch scroll and fling count as scrolling, except at either end of the list with no
		// finger down. The adapter receives the flag, and when scrolling stops,
		// notifyDataSetChanged rebinds the visible rows and the indicator hides.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mIsScrolling = true;
			} else {
				mIsScrolling = false;
			}

			if (!mIsTouch
					&& (view.getFirstVisiblePosition() == 0 || view
							.getLastVisiblePosition() + 1 == view.getCount())) {
				mIsScrolling = false;
			}

			mContactItemExpandableListAdapter.setScrolling(mIsScrolling);
			if (mIsScrolling == false) {
				mContactItemExpandableListAdapter.notifyDataSetChanged();
                if (mTxtIndexerView != null) {
                    mTxtIndexerView.setVisibility(View.GONE);
                }
			}
		}
	};
	/**
	 * The group list has no header, so the position indexes groupList directly. The group is
	 * passed as JSON in the "PARAM" extra. A null list or a bad index is caught, and nothing
	 * opens.
	 */
	AdapterView.OnItemClickListener groupListClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try{
                GroupInfo groupInfo=groupList.get(i);
                Intent intent=new Intent(ContactsListActivity.this,Group_Fragment_Activity.class);
                try {
                    String jsonString = new GroupInfoParser().toJSONObject(groupInfo).toString();
                    Log.i(jsonString);
                    intent.putExtra("PARAM",jsonString);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
	/**
	 * Returns true whenever the checked radio is not radio_contact, which is the case where
	 * initContacts shows the group list.
	 */
	private boolean isShowMoContactList(){
		return mRadioGroup.getCheckedRadioButtonId()!=R.id.radio_contact;
	}

	/**
	 * Builds the user JSON with its avatar and always marks the target as a robot; the IM action
	 * is set only when imAction is true.
	 */
	private void viewRobotContactFragmentActivity(long uid, String name, String avatar, boolean imAction) {
		Intent intent = new Intent(this,ContactFragmentActivity.class);
		User user = new User();
		user.setId(String.valueOf(uid));
		user.setName(name);
		user.setAvatar(avatar);
		UserParser up = new UserParser();
		String jsonString = "";
		try {
			JSONObject jsonObject = up.toJSONObject(user);
			jsonString = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra(ContactFragmentActivity.EXTRA_USER, jsonString);
		intent.putExtra(ContactFragmentActivity.EXTRA_IS_ROBOT, true);
		if (imAction) {
			intent.setAction(ContactFragmentActivity.ACTION_IM);
		}
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"requestCode:"+requestCode+" resultCode:"+resultCode);
		if(requestCode==ACCOUNT_BIND_REQUEST_ID&&resultCode==RESULT_OK){
			ConfigHelper configHelper = ConfigHelper.getInstance(ContactsListActivity.this);
			configHelper.saveKey("sync_mode", "1");
			configHelper.saveBooleanKey("import_accounts", true);
			configHelper.commit();
			beginSync(true);
		}

	}
}
