package cn.com.nd.momo.model;

import android.accounts.Account;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;

/**
 * An account of the phone's address book that contacts can be synced with; ACCOUNT_MOBILE_NAME
 * stands for the contacts kept on the phone itself, outside any account.
 */
public class MyAccount extends Account {
	public static final String ACCOUNT_MOBILE_NAME = "mobile";

	public MyAccount(String name, String type) {
		super(name, type);
	}

	/** The number of contacts of this account on the phone (0 when they cannot be read). */
	public int getCount() {
		boolean mobile = ACCOUNT_MOBILE_NAME.equals(name);
		Cursor cursor = null;
		try {
			cursor = Utils.getContext().getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] { RawContacts._ID },
					RawContacts.DELETED + "=0 AND " + (mobile ? RawContacts.ACCOUNT_NAME + " IS NULL"
							: RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?"),
					mobile ? null : new String[] { name, type }, null);
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			Log.e("MyAccount", "getCount: " + e.toString());
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
