/*
 * Supplies the rows of an Android contact list and can put app rows ahead of the contacts: first
 * the MOMO小秘 row, then the user's own card, then one row for each robot. setDataArray copies the
 * caller's list and adds the app rows unless the list is a search result or the header is hidden.
 * It counts them in mAppCount, clears the selection and rebuilds the letter index in mPositions
 * before it notifies the view. getPositionByIndexerLetter reads that index, and getView reuses
 * each row's holder from its tag and loads avatars through the two shared bitmap caches.
 */
package cn.com.nd.momo.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Robot;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.manager.RobotManager;
import cn.com.nd.momo.view.CustomImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ContactItemExpandableListAdapter extends BaseAdapter {

	private static final String TAG = "ContactItemExpandableListAdapter";
	private Context mContext = null;
	private List<Contact> mArrayData = new ArrayList<Contact>();
	private boolean mIsScrolling = false; // 列表是否处于滚动状态
	/**
	 * Every leading row that is not a contact adds one here, and setDataArray and
	 * showIndexerHeader set it back to 0.
	 */
	private int mAppCount = 0; // 排在列表前面的应用项个数

	public int getAppCount() {
		return mAppCount;
	}

	/** 给list插入APP数据 */
	private void addAppHeader(List<Contact> arrayData) {
		if (arrayData == null) {
			arrayData = new ArrayList<Contact>();
		}
		Contact momo = new Contact();
		momo.setContactId(0);
		momo.setFormatName("MOMO小秘");
		momo.setUid(353L);

		Contact myCardContact = new Contact();
		myCardContact.setContactId(-1L);
		myCardContact.setFormatName("我的名片");
		// If the UID is not a number, the method returns before it adds either fixed row, so
		// mAppCount then counts only the robots.
		try {
			myCardContact.setUid(Long.valueOf(GlobalUserInfo.getUID()));
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}

		// Both rows go in at index 0, so MOMO小秘 ends up first, the card second and the robots
		// after them.
		arrayData.add(0, myCardContact);
		mAppCount += 1;
		arrayData.add(0, momo);
		mAppCount += 1;
	}

	public static final int TYPE_FOR_CONTACT = 1;
	public static final int TYPE_FOR_GROUP_MEMBER = 2;
	// false: no app rows (MOMO小秘, 我的名片, robots) ahead of the indexed contacts.
	private boolean mShowIndexerHeader = true;

	public void showIndexerHeader(boolean bShow) {
		if (mShowIndexerHeader == bShow) {
			return;
		}
		mShowIndexerHeader = bShow;
		if (!bShow && mAppCount > 0) {
			// Hiding removes the first mAppCount rows from the list itself, and Math.min keeps the
			// range inside a shorter list; showing them again adds nothing until the data is set
			// again.
			mArrayData.subList(0, Math.min(mAppCount, mArrayData.size())).clear();
			mAppCount = 0;
			refreshIndexer();
		}
		notifyDataSetChanged();
	}

	/** 刷新数据：联系人列表 */
	public void SetDataArray(List<Contact> arrayData) {
		setDataArray(arrayData, false);
	}

	/** 刷新数据：联系人搜索 */
	public void SetSearchDataArray(List<Contact> arrayData) {
		setDataArray(arrayData, true);
	}

	private void setDataArray(List<Contact> arrayData, boolean isSearch) {
		mAppCount = 0; // 必须要在addAppHeader之前
		if (arrayData == null) {
			mArrayData = new ArrayList<Contact>();
		}
		else {
			mArrayData.clear();
			// Collections.copy needs a target at least as long as the source, so a list of the
			// same size is first filled with nulls; the adapter then owns its own list apart from
			// the caller's.
			mArrayData = new ArrayList<Contact>(Arrays.asList(new Contact[arrayData.size()]));
			Collections.copy(mArrayData, arrayData);
		}

		// Search results and a hidden header get no app rows.
		if (!isSearch && mShowIndexerHeader) {
			List<Contact> arrayApp = new ArrayList<Contact>();
			// 添加机器人
			ArrayList<Robot> robotList = RobotManager.getInstance(Utils.getContext()).getRobotList();
			if (robotList != null) {
				Contact robotContact;
				for (Robot robot : robotList) {
					// Only robots with a positive id get a row.
					if (robot.getId() > 0) {
						robotContact = new Contact();
						robotContact.setContactId(0);
						robotContact.setFormatName(robot.getName());
						robotContact.setUid(robot.getId());
						Avatar avatar = new Avatar(0, robot.getAvatar(), null);
						robotContact.setAvatar(avatar);
						// Role 2 makes getView load this avatar by robot uid and URL and not by
						// contact id.
						robotContact.setRole(2);
						arrayApp.add(robotContact);
						mAppCount += 1;
					}
				}
			}

			addAppHeader(arrayApp);

			mArrayData.addAll(0, arrayApp);
		}

		// The ids selected before may not be in the new data, so the selection starts empty.
		mSelectedItem.clear();
		refreshIndexer();
		this.notifyDataSetChanged();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/** 让列表重新加载 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public ContactItemExpandableListAdapter(Activity context) {
		mContext = context;
	}

	public ContactItemExpandableListAdapter(Context context) {
		mContext = context;
	}

	/** @param type TYPE_FOR_CONTACT or TYPE_FOR_GROUP_MEMBER: both show the same rows. */
	public ContactItemExpandableListAdapter(Context context, int type) {
		mContext = context;
	}

	private class ContactListItemCache {
		public TextView nameView;
		public CustomImageView image;
		public CheckBox checkSelect;
		public ImageView imgFriend;
	}

	private ArrayList<Integer> mPositions = new ArrayList<Integer>();
	/**
	 * The 27 entries line up with the slots of mPositions: "#" is slot 0 and A to Z are slots 1 to
	 * 26.
	 */
	private final String[] mIndexer = new String[] {
		ALPHABETIC_DEFAULT, "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y",
			"Z"
	};
	public static final String ALPHABETIC_DEFAULT = "#";// 默认索引字符

	public int getPositionByIndexerLetter(String index) {
		if (mPositions.size() >= 1) {
			int nIndex = 0;
			// The match is case-sensitive, so only "#" or an upper-case letter finds its slot.
			while (nIndex < mIndexer.length && !mIndexer[nIndex].equals(index)) {
				nIndex++;
			}
			return mPositions.get(nIndex);
		}
		// Before refreshIndexer has filled any slots, every letter gives -1.
		return -1;
	}

	private boolean mShowSelectionCheckBox = false;
	private ArrayList<Long> mSelectedItem = new ArrayList<Long>();

	// 头像缓存
	public ConcurrentHashMap<Long, Bitmap> mMapCacheAvatar = new ConcurrentHashMap<Long, Bitmap>();
	public ConcurrentHashMap<Long, Bitmap> mMapCacheAppAvatar = new ConcurrentHashMap<Long, Bitmap>();

	/**
	 * 显示组选择框
	 */
	public void showSelectionCheckBox(boolean bShow) {
		mShowSelectionCheckBox = bShow;
		// 清除选中列表
		mSelectedItem.clear();
		notifyDataSetChanged();
	}

	/**
	 * 设置选中的项
	 * 
	 * @param lPhoneCid
	 *            联系人ID
	 */
	public void setChecked(long lPhoneCid) {
		// Toggles the id, and only while selection mode is on and the id is positive.
		if (mShowSelectionCheckBox && lPhoneCid > 0) {
			if (mSelectedItem.contains(lPhoneCid)) {
				mSelectedItem.remove((Long) lPhoneCid);
			}
			else {
				mSelectedItem.add(lPhoneCid);
			}
			notifyDataSetChanged();
		}
	}

	public ArrayList<Long> getSelectedPhoneCid() {
		return mSelectedItem;
	}

	public void setSelectedPhoneCid(ArrayList<Long> arrItems) {
		// The caller's list is kept and not copied, so setChecked and later clears change that
		// same list.
		mSelectedItem = arrItems;
		notifyDataSetChanged();
	}

	public void setScrolling(boolean bScroll) {
		mIsScrolling = bScroll;

	}

	private void refreshIndexer() {
		if (mArrayData != null) {
			mPositions.clear();
			int i;
			// -1 marks a slot with no row yet; the slots fill in the same order as mIndexer.
			for (i = 0; i < 27; i++) {
				mPositions.add(new Integer(-1));
			}
			if (mArrayData.size() == 0) {
				return;
			}
			// The app rows are skipped, and so is the row after them when its contact id is not greater than MY_CONTACT_ID.
			int nStartIndex = mAppCount + (mArrayData.size() > mAppCount && mArrayData.get(mAppCount).getContactId() > GlobalUserInfo.MY_CONTACT_ID ? 0 : 1); // 滤掉排在最前的动态项

			String prevHeaderText = null;
			for (int pos = nStartIndex; pos < mArrayData.size(); pos++) {
				Contact contact = mArrayData.get(pos);
				String header = "";
				String tempString = "";
				// The header is the first letter of the first pinyin syllable, in lower case; an
				// empty name gives "#".
				String[][] tempArray = contact.getNamePinyin();
				if (tempArray.length > 0) {
					tempString = contact.getNamePinyin()[0][0];
				}
				if (tempString.length() >= 1) {
					header = tempString.substring(0, 1).toLowerCase();
				}
				if (header.length() == 0) {
					header = ALPHABETIC_DEFAULT;
				}
				// Only the first row of each run of equal headers is looked at, and the -1 check
				// keeps the earliest row for each slot.
				if (!header.equals(prevHeaderText)) {
					prevHeaderText = header;
					// 'a' is 97, so "c" gives 2 and lands in slot 3, while "#" or a digit falls
					// outside 0 to 25 and goes to slot 0.
					int nCharPos = header.charAt(0) - 97;
					if (nCharPos < 0 || nCharPos >= 26) {
						if (mPositions.get(0) == -1) {
							mPositions.set(0, new Integer(pos));
						}
					}
					else {
						if (mPositions.get(nCharPos + 1) == -1) {
							mPositions.set(nCharPos + 1, new Integer(pos));
						}
					}
				}
			}
			// Letters that have no rows take the position of the slot before them. For example, if
			// no name starts with B, slot 2 copies slot 1, and slot 0 stays -1 when there is no
			// "#" row.
			for (i = 1; i < mPositions.size(); i++) {
				if (mPositions.get(i) == -1) {
					mPositions.set(i, mPositions.get(i - 1));
				}
			}
		}
		else {
			Log.e(TAG, "refreshIndexer: find mGroup not initialize");
		}
	}

	@Override
	public int getCount() {
		return mArrayData == null ? 0 : mArrayData.size();
	}

	@Override
	public Object getItem(int position) {
		if (mArrayData != null && mArrayData.size() > position) {
			return mArrayData.get(position);
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		Contact contact;
		// A position below MY_CONTACT_ID, or one past the end of the list, reports MY_CONTACT_ID
		// and not a contact id.
		if (position < GlobalUserInfo.MY_CONTACT_ID) {
			return GlobalUserInfo.MY_CONTACT_ID;
		}
		else {
			contact = (Contact) getItem(position);
			if (contact == null) {
				return GlobalUserInfo.MY_CONTACT_ID;
			}
			else {
				return contact.getContactId();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ContactListItemCache cache;
		String name = "";
		if (rowView == null) {
			cache = new ContactListItemCache();
			rowView = View.inflate(mContext, R.layout.contacts_list_item, null);

			cache.nameView = (TextView) rowView.findViewById(R.id.txt_contact_item_name);
			cache.image = (CustomImageView) rowView.findViewById(R.id.img_contact_item_presence);
			cache.checkSelect = (CheckBox) rowView.findViewById(R.id.chk_contact_item_select);
			cache.imgFriend = (ImageView) rowView.findViewById(R.id.img_contact_is_friend);
			rowView.setTag(cache);
		}
		else {
			cache = (ContactListItemCache) rowView.getTag();

			// A reused row stops the avatar load still running for its previous contact, so that
			// image cannot land on the new one.
			cache.image.cancelLoadAvatar();
		}
		if (mArrayData.size() > position) {
			Contact contact = mArrayData.get(position);
			if (contact != null) {
				name = contact.getFormatName();
				cache.nameView.setText(name);
				// Robot rows load their image by uid and server URL into the app cache, and the
				// other rows load by contact id.
				if (contact.getRole() == 2) {
					String robotUrl = "";
					if (contact.getAvatar() != null) {
						robotUrl = contact.getAvatar().getServerAvatarURL();
					}
					cache.image.setCustomImageByRobotId(contact.getUid(), robotUrl, mMapCacheAppAvatar, mIsScrolling);
				}
				else {
					cache.image.setCustomImageByContactId(contact.getContactId(), mMapCacheAvatar, mIsScrolling);
				}
				// The checkbox and the friend mark are hidden on every row, whatever
				// mShowSelectionCheckBox says.
				cache.checkSelect.setVisibility(View.GONE);
				cache.imgFriend.setVisibility(View.GONE);
			}

		}

		return rowView;
	}
}
