package cn.com.nd.momo.activity;

import android.content.Context;

import cn.com.nd.momo.api.sync.LocalContactsManager;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contacts of the app database held in memory for the contacts tab and name lookups: a list
 * in pinyin order, a map by contact id, and a map of mobile number to name from the phone's
 * address book. Marked dirty after a sync or a logout, it is read again on next use.
 */
public class GlobalContactList {
	private static final String TAG = "GlobalContactList";
	private static GlobalContactList instance = null;
	private static volatile boolean sDirty = false;

	private volatile List<Contact> mContactList = new ArrayList<Contact>();
	private final Map<Long, Contact> mContactMap = new ConcurrentHashMap<Long, Contact>();
	private final Map<String, String> mContactNameMap = new ConcurrentHashMap<String, String>();

	private GlobalContactList() {
	}

	public static synchronized GlobalContactList getInstance() {
		if (instance == null) {
			instance = new GlobalContactList();
		}
		return instance;
	}

	public static GlobalContactList getInstance(Context context) {
		return getInstance();
	}

	/** Marks the in-memory data stale; the next read loads it again from the app database. */
	public static void setContactDataDirty(boolean dirty) {
		sDirty = dirty;
	}

	/** Loads the app database's contacts, sorted by pinyin (blocking: run it on a worker thread). */
	public synchronized void loadDisplayContactList() {
		sDirty = false;
		List<Contact> list = MoMoContactsManager.getInstance().getAllContactsList();
		sortContactByPinyin(list);
		mContactMap.clear();
		for (Contact contact : list) {
			mContactMap.put(contact.getContactId(), contact);
		}
		mContactNameMap.clear();
		mContactList = list;
		Log.d(TAG, "loaded contacts: " + list.size());
	}

	private void loadIfDirty() {
		if (sDirty) {
			loadDisplayContactList();
		}
	}

	public List<Contact> getContactList() {
		loadIfDirty();
		return mContactList;
	}

	/** The contacts by contact id. */
	public Map<Long, Contact> getContactMap() {
		loadIfDirty();
		return mContactMap;
	}

	public Map<Long, Contact> getContactListInMemory() {
		return getContactMap();
	}

	/** Sorts by the pinyin of the names, lower case (digits before letters). */
	public void sortContactByPinyin(List<Contact> contacts) {
		if (contacts == null) {
			return;
		}
		final Map<Contact, String> keys = new java.util.IdentityHashMap<Contact, String>();
		for (Contact contact : contacts) {
			keys.put(contact, sortKey(contact));
		}
		Collections.sort(contacts, new Comparator<Contact>() {
			public int compare(Contact c1, Contact c2) {
				return keys.get(c1).compareTo(keys.get(c2));
			}
		});
	}

	public void sortContactBySort(ArrayList<Contact> contacts) {
		sortContactByPinyin(contacts);
	}

	private static String sortKey(Contact contact) {
		StringBuilder key = new StringBuilder();
		for (String[] spellings : contact.getNamePinyin()) {
			key.append(spellings != null && spellings.length > 0 ? spellings[0] : "").append(' ');
		}
		return key.toString().toLowerCase();
	}

	/** Mobile number (GlobalUserInfo.getCutMobile) to name, filled from the phone's address book. */
	public Map<String, String> getContactNameMap() {
		return mContactNameMap;
	}

	/** The name of a number in the phone's address book, null when unknown. */
	public String getContactNameByMobile(String mobile) {
		if (Utils.isEmpty(mobile)) {
			return null;
		}
		if (mContactNameMap.isEmpty()) {
			LocalContactsManager.getInstance().cacheAllMobileDisplayName(mContactNameMap);
		}
		String name = mContactNameMap.get(GlobalUserInfo.getCutMobile(Utils.getContext(), mobile));
		return name != null ? name : mContactNameMap.get(mobile);
	}
}
