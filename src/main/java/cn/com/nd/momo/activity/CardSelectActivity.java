/*
 * Lets the user pick one contact from a searchable, alphabetically indexed list and returns it to
 * the caller as a card. onResume builds a fresh adapter and loads sorted contacts on a background
 * thread. The loader then switches to the UI thread to attach the adapter, register the filter
 * source and close the progress dialog. Typing in the header search box refilters through
 * ContactFilter. Tapping a real contact reloads it by id, copies it into a ChatContent.Contact and
 * returns it as JSON through setResult. The leading "my card" row returns only is_contact=false. A
 * shared mIsScrolling flag holds back avatar loading while the list is flung or dragged.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.adapters.ContactItemExpandableListAdapter;
import cn.com.nd.momo.api.parsers.json.ChatContactParser;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.api.types.Address;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.util.ContactFilter;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.view.AlphabeticBar;
import cn.com.nd.momo.view.CustomImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
* @ClassName: CardSelectActivity
* @Description: 名片发送的联系人选择列表
 */
public class CardSelectActivity extends Activity implements View.OnClickListener {
	private final static String TAG = CardSelectActivity.class.getSimpleName();

	/**
	 * Result extra: true when a real contact was chosen, false when the "my card" row was tapped.
	 */
	public static final String INTENT_IS_CONTACT_EXTRA = "is_contact";
	/**
	 * Result extra holding the chosen contact serialized to a JSON string; it is only put when
	 * is_contact is true.
	 */
	public static final String INTENT_CONTACT_EXTRA = "contact";

	/**
	 * Label of the row inserted at the top of the list with contact id -1; the click handler tells
	 * it apart by cid <= 0.
	 */
	private static final String MY_CARD = "我的名片";
	
	private ListView mCardListView;
	
	private EditText mEditText;
	
	/**
	 * Recreated on every onResume, so coming back to this screen reloads the whole contact list.
	 */
	private CardListAdapter mCardListdapter;

	/**
	 * Popup letter shown while a finger is on the alphabetic bar and hidden again on release.
	 */
	private TextView mTxtIndexerView;

	private AlphabeticBar mAlphabeticBar = null;

	private View mLayoutHeader;

	private ProgressDialog mProgressUID = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is why it is the first call after super.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_select_activity);

		mCardListView = (ListView) findViewById(R.id.card_list_view);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutHeader = inflater.inflate(R.layout.contact_search_bar, null);
		mEditText = (EditText) mLayoutHeader.findViewById(R.id.txt_search);
		// The header is added before initData calls setAdapter. From here on, list positions
		// include this header, so click, index and avatar code subtract getHeaderViewsCount.
		mCardListView.addHeaderView(mLayoutHeader);
		cn.com.nd.momo.util.Utils.hideKeyboard(this, mEditText);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the clear done by the back key, so the list
				// always matches the box.
				SearchContact(s.toString());
			}
		});

		mCardListView.setOnItemClickListener(mOnItemClickListener);

		mAlphabeticBar = (AlphabeticBar) findViewById(R.id.alphabetic_bar);
		mAlphabeticBar
		.setOnTouchingLetterChangedListener(new LetterListViewListener());
		initListIndexer();
	}
	//初始化提示view
	private void initListIndexer() {
		mTxtIndexerView = (TextView) findViewById(R.id.txt_letter_index);
		mTxtIndexerView.setVisibility(View.GONE);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		mCardListdapter = new CardListAdapter(this);
		
		// Dismissed at the end of initData's UI runnable, or in onDestroy if the activity goes
		// away first.
		mProgress = ProgressDialog.show(this, "发送名片", "正在加载联系人...");
		// Contact loading runs off the UI thread; initData posts every view change back through
		// runOnUiThread.
		new Thread(){
			@Override
			public void run() {
				mCardListdapter.initData();
			}
		}.start();
		
	}
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			Log.d(TAG, "onItemClick item:" + position );
			// Taps on the search-bar header are ignored.
			if (position < mCardListView.getHeaderViewsCount()) {
				return;
			}
			// Example: with one header, position 1 maps to adapter index 0, which is the "my card"
			// row while the search box is empty.
			Contact dinfo = (Contact) mCardListdapter.getItem(position - mCardListView.getHeaderViewsCount());//点击item,返回相应的信息
			Log.d(TAG, "contact id:" + dinfo.getContactId() + " name:" + dinfo.getFormatName() );
			long cid =  dinfo.getContactId();
			// Real contacts have positive ids; the "my card" row carries -1 and takes the else
			// branch.
			if( cid > 0 ) {
				// The row is looked up again by id; the record returned here supplies every field
				// copied below.
				Contact temp = MoMoContactsManager.getInstance().getContactById(cid);
				if( temp != null ) {
					ChatContent.Contact contact = new ChatContent.Contact();
					contact.setFormattedName(temp.getFormatName());
					contact.setFamilyName(temp.getLastName());
					contact.setGivenName(temp.getFirstName());
					// Fields with no counterpart in Contact are sent as empty strings rather than
					// left unset.
					contact.setPrefix("");
					contact.setSuffix("");
					contact.setMiddleName("");
					contact.setSort("");
					contact.setPhonetic("");
					contact.setNickName(temp.getNickName());
					contact.setBirthday(temp.getBirthday());
					// The avatar is an empty string both when there is no avatar and when it has
					// no server URL.
					if( temp.getAvatar() != null ) {
						String url = temp.getAvatar().getServerAvatarURL();
						if( url == null ) {
							url = "";
						}
						contact.setAvatar(url);
					} else {
						contact.setAvatar("");
					}
					contact.setOrganization(temp.getOrganization());
					contact.setDepartment(temp.getDepartment());
					contact.setTitle(temp.getJobTitle());
					contact.setNote(temp.getNote());
					Group<ChatContent.Contact.Email> eGroup = new Group<ChatContent.Contact.Email>();
					for( int i=0; i<temp.getEmailList().size(); i++ ) {
						ChatContent.Contact.Email email = new ChatContent.Contact.Email();
						email.setValue(temp.getEmailList().get(i));
						// The label list is read by the same index as the value list. Any
						// exception, such as a shorter label list, falls back to "internet". The
						// phone, URL, IM, event and relation loops below follow the same pattern
						// with their own defaults.
						try {
							email.setType(temp.getEmailLabelList().get(i));
						}catch( Exception e ) {
							e.printStackTrace();
							email.setType("internet");
						}
						eGroup.add(email);
					}
					contact.setEmails(eGroup);
					Group<ChatContent.Contact.Tel> tGroup = new Group<ChatContent.Contact.Tel>();
					for( int i=0; i<temp.getPhoneList().size(); i++ ) {
						ChatContent.Contact.Tel tel = new ChatContent.Contact.Tel();
						tel.setCity("");
						try {
							// The preferred flag defaults to false when no flag exists at this
							// index.
							tel.setPref(temp.getPrefPhoneList().get(i));
						}catch( Exception e ) {
							e.printStackTrace();
							tel.setPref(false);
						}
						tel.setSearch("");
						tel.setValue(temp.getPhoneList().get(i));
						try {
							tel.setType(temp.getPhoneLabelList().get(i));
						}catch( Exception e ) {
							e.printStackTrace();
							// Phone numbers without a label are typed "cell".
							tel.setType("cell");
						}
						tGroup.add(tel);
					}
					contact.setTels(tGroup);
					Group<ChatContent.Contact.Address> aGroup = new Group<ChatContent.Contact.Address>();
					for( int i=0; i<temp.getAddressList().size(); i++ ) {
						ChatContent.Contact.Address address = new ChatContent.Contact.Address();
						// Each address field is copied one to one. The label becomes the type,
						// with no fallback.
						address.setCity(temp.getAddressList().get(i).getCity());
						address.setCountry(temp.getAddressList().get(i).getCountry());
						address.setPostal(temp.getAddressList().get(i).getPostalCode());
						address.setRegion(temp.getAddressList().get(i).getState());
						address.setStreet(temp.getAddressList().get(i).getStreet());
						address.setType(temp.getAddressList().get(i).getLabel());
						aGroup.add(address);
					}
					contact.setAddresses(aGroup);
					Group<ChatContent.Contact.Url> uGroup = new Group<ChatContent.Contact.Url>();
					for( int i=0; i<temp.getWebsiteList().size(); i++ ) {
						ChatContent.Contact.Url url = new ChatContent.Contact.Url();
						url.setValue(temp.getWebsiteList().get(i));
						try {
							url.setType(temp.getWebsiteLabelList().get(i));
						}catch( Exception e ) {
							e.printStackTrace();
							url.setType("other");
						}
						uGroup.add(url);
					}
					contact.setUrls(uGroup);
					Group<ChatContent.Contact.Im> iGroup = new Group<ChatContent.Contact.Im>();
					for( int i=0; i<temp.getImList().size(); i++ ) {
						ChatContent.Contact.Im im = new ChatContent.Contact.Im();
						im.setValue(temp.getImList().get(i));
						im.setProtocol(temp.getImProtocolList().get(i));
						try {
							im.setType(temp.getImLabelList().get(i));
						}catch( Exception e ) {
							e.printStackTrace();
							im.setType("other");
						}
						iGroup.add(im);
					}
					contact.setIms(iGroup);
					Group<ChatContent.Contact.Event> eventGroup = new Group<ChatContent.Contact.Event>();
					for( int i=0; i<temp.getEventList().size(); i++ ) {
						ChatContent.Contact.Event event = new ChatContent.Contact.Event();
						event.setValue(temp.getEventList().get(i));
						try {
							event.setType(temp.getEventLabelList().get(i));
						}catch( Exception e ) {
							e.printStackTrace();
							event.setType("other");
						}
						eventGroup.add(event);
					}
					contact.setEvents(eventGroup);
					Group<ChatContent.Contact.Relation> rGroup = new Group<ChatContent.Contact.Relation>();
					for( int i=0; i<temp.getRelationList().size(); i++ ) {
						ChatContent.Contact.Relation relation = new ChatContent.Contact.Relation();
						relation.setValue(temp.getRelationList().get(i));
						try {
							relation.setType(temp.getRelationLabelList().get(i));
						}catch( Exception e ) {
							e.printStackTrace();
							relation.setType("other");
						}
						rGroup.add(relation);
					}
					contact.setRelations(rGroup);
					Intent data = new Intent();
					data.putExtra(INTENT_IS_CONTACT_EXTRA, true);
					try {
						// If serialization fails, the result is RESULT_CANCELED, but the activity
						// still finishes.
						data.putExtra(INTENT_CONTACT_EXTRA, new ChatContactParser().toJSONObject(contact).toString());
						setResult(RESULT_OK, data);
						// The contact is serialized a second time only for the debug log.
						Log.d(TAG, new ChatContactParser().toJSONObject(contact).toString());
					} catch( JSONException e ) {
						e.printStackTrace();
						setResult(RESULT_CANCELED, data);
					}
					finish();
				} else {
					// The contact vanished since the list loaded; the toast is shown and the
					// activity stays open.
					Utils.displayToast("联系人不存在", Toast.LENGTH_SHORT);
				}
			} else {
				// The "my card" row: RESULT_OK with is_contact=false and no contact extra.
				Intent data = new Intent();
				data.putExtra(INTENT_IS_CONTACT_EXTRA, false);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	};

	/**
	 * True during a fling or touch scroll. getView passes it to setCustomImageByContactId so
	 * avatar loading can be put off until the list settles.
	 */
	private boolean mIsScrolling = false;
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 滑动停止的时候刷新列表以加载头像
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				mIsScrolling = true;
			} else {
				mIsScrolling = false;
			}
			// At the last row the flag is forced off, so the final rows still get their avatars.
			if (view.getLastVisiblePosition() + 1 == view.getCount()) {
				mIsScrolling = false;
			}
			if (!mIsScrolling) {
				// Redraws all visible rows once scrolling stops, now with mIsScrolling false, so
				// their avatars load.
				mCardListdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// On reaching the bottom, updateView sets avatars on the visible rows directly instead
			// of waiting for a scroll-state change.
			if (view.getLastVisiblePosition() + 1 == view.getCount()) {
				mIsScrolling = false;
				updateView();
			}
		}
	};

	public class CardListAdapter extends ContactItemExpandableListAdapter  {


		/**
		 * Sorted contacts without the "my card" row; this is the list ContactFilter searches. The
		 * adapter is new on each onResume, so addAll starts from an empty cache.
		 */
		private ArrayList<Contact> mItemsCache = new ArrayList<Contact>();

		private List<Contact> mItems = new ArrayList<Contact>();

		public CardListAdapter(Activity context) {
			super(context);
		}

		private void initData() {
			// Avatar cache inherited from ContactItemExpandableListAdapter; clearing it drops
			// avatars from an earlier load.
			mMapCacheAvatar.clear();

			mItems = MoMoContactsManager.getInstance().getAllContactsBriefInfo();
			// Sorting happens before the copy, so the cache and the displayed list share one
			// order.
			GlobalContactList.getInstance().sortContactByPinyin(mItems);

			mItemsCache.addAll(mItems);
			Contact info = new Contact();
			info.setContactId(-1);
			info.setFormatName(MY_CARD);
			// The "my card" row is inserted after the copy, so it sits only in mItems and never
			// appears in filter results.
			mItems.add(0,info);

			mCardListdapter.SetDataArray(mItems);

			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mCardListView.setAdapter(mCardListdapter);
					mCardListView.setOnScrollListener(mOnScrollListener);


					cn.com.nd.momo.util.Utils.showKeyboard(getApplicationContext(),
							mEditText);

					// SearchContact's doFilter reads from the list registered here, with
					// full-pinyin matching turned on.
					ContactFilter.setToBeFilteredContactsList(mCardListdapter.mItemsCache);
					ContactFilter.setQuanpinSupported(true);
					ContactFilter.setHandler(null);
					
					if (mProgress != null && mProgress.isShowing()) {
						mProgress.dismiss();
					}
				}
			});
		}

		@Override
		public int getCount() {
			// Counts the "my card" row when it is present, but never the header; ListView adds
			// that itself.
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			long ret;
			// A position one past the end yields id 0 instead of indexing out of range.
			if (position == mItems.size()) {
				ret = 0;
			} else {
				Contact dinfo = mItems.get(position);
				ret = dinfo == null ? null : dinfo.getPhoneCid();
			}
			return ret;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView" + position );
			ViewHold holder;
			// New row views are inflated only when there is none to recycle. Recycled rows reuse
			// the holder stored in their tag.
			if (convertView == null) {
				convertView = View.inflate(CardSelectActivity.this,
						R.layout.card_select_list_item, null);
				holder = new ViewHold();
				holder.avatar = (CustomImageView)convertView
						.findViewById(R.id.img_contact_item_presence);
				holder.name = (TextView) convertView
						.findViewById(R.id.txt_contact_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHold) convertView.getTag();
			}
			
			Contact dinfo = (Contact) getItem(position);
			holder.name.setText(dinfo.getFormatName());// 联系人名称
			
			holder.avatar.setCustomImageByContactId(dinfo.getContactId(), mMapCacheAvatar, mIsScrolling);
			return convertView;
		}
		class ViewHold {
			CustomImageView avatar;
			TextView name;
			TextView mobile;
			CheckBox checkbox;
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		default:
			break;
		}
	}

	ProgressDialog mProgress = null;

	private class LetterListViewListener implements
	AlphabeticBar.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			mTxtIndexerView.setText(s);
			mTxtIndexerView.setVisibility(View.VISIBLE);
			// "#" jumps to the first row after the header, the top of the contact list.
			if ("#".equals(s)) {
				mCardListView.setSelection(mCardListView
						.getHeaderViewsCount());
			} else {
				int nPos = mCardListdapter
						.getPositionByIndexerLetter(s);
				// -1 means no contact starts with that letter, so the list is left where it is.
				if (nPos != -1) {
					mCardListView
					.setSelection(mCardListView.getHeaderViewsCount() + nPos);
				}
			}
		}

		@Override
		public void onChangeIsTouch(boolean isTouch) {
			// On release the popup hides, and the flag is cleared so the next getView calls load
			// avatars.
			mIsScrolling = false;
			mTxtIndexerView.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown" + event.getRepeatCount());
		// Back with text in the search box clears the box, which refilters through the watcher,
		// and consumes the key. With an empty box, Back falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mEditText.getText().length() > 0) {
				mEditText.setText("");
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Position 0 is the search header, so this brings the box into view before focusing
			// it.
			mCardListView.setSelection(0);
			mEditText.requestFocus();
			cn.com.nd.momo.util.Utils.showKeyboard(getApplicationContext(),
					mEditText);
			return true;
		}
		boolean result = super.onKeyDown(keyCode, event);
		return result;
	}

	private void SearchContact(String s) {
		// Trimming lets a query of only spaces, such as "  ", become "" and count as blank.
		s = s.trim();
		Log.i(TAG, "SearchContact" + s);
		List<Contact> data = ContactFilter.doFilter(s);
		// The adapter list is replaced with a copy of the filter result, so later inserts do not
		// touch ContactFilter's list.
		mCardListdapter.mItems = new ArrayList<Contact>(data);

		// The "my card" row returns only while the query is blank, always as the first item.
		if (s.length() < 1) {
			Contact info = new Contact();
			info.setContactId(-1);
			info.setFormatName(MY_CARD);
			mCardListdapter.mItems.add(0, info);
		}
		mCardListdapter.SetSearchDataArray(mCardListdapter.mItems);
		mCardListdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressUID != null && mProgressUID.isShowing()) {
			mProgressUID.dismiss();
		}
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		if (mCardListdapter != null) {
			// Frees the avatars held by the inherited cache.
			mCardListdapter.mMapCacheAvatar.clear();
		}
		System.gc();
	}


	/**
	 * Sets avatars on the on-screen rows with the scroll flag forced false. It works on existing
	 * child views instead of a full notifyDataSetChanged.
	 */
	private void updateView() {
		int visiblePosition = mCardListView.getFirstVisiblePosition();
		Log.d(TAG, "visiblePosition:" + visiblePosition + " count:" + mCardListView.getCount() );
		try {
			// The search bar header is no contact row.
			for (int i = Math.max(visiblePosition, mCardListView.getHeaderViewsCount()); i < mCardListView.getCount(); i++) {
				View v = mCardListView.getChildAt(i - visiblePosition);
				if (v == null) {
					Log.i(TAG, "view is null");
					continue;
				} else {
					CustomImageView avatar = (CustomImageView) v.findViewById(R.id.img_contact_item_presence);
					Contact dinfo = (Contact) mCardListdapter.getItem(i - mCardListView.getHeaderViewsCount());

					Log.d(TAG, "i:" + i +  " contact id:" + dinfo.getContactId() + " contact name:" + dinfo.getFormatName() );
					avatar.setCustomImageByContactId(dinfo.getContactId(), mCardListdapter.mMapCacheAvatar, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error:" + e.getMessage());
		}
	}
}
