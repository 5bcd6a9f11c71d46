/*
 * Moves contacts between the app's Contact objects and the Android contacts provider. Reading
 * lists the raw contacts of the bound account, then walks every Data row and sends each one, by
 * MIME type, into the matching Contact. Writing goes the other way: dataRows builds one
 * ContentValues per field, batchAddContacts inserts these under a new raw contact, and
 * updateContact replaces a raw contact's old rows with them. The typed and label methods turn
 * labels into provider types and back using the same type tables. Each public method catches
 * provider failures and logs them instead of throwing.
 */
package cn.com.nd.momo.api.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.types.Address;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.model.Category;
import cn.com.nd.momo.model.MyAccount;
import cn.com.nd.momo.sync.manager.MoMoCategoryManager;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's address book through ContactsContract. A contact's phoneCid is its raw contact id;
 * the contacts synced are the raw contacts of the bound account (Utils.getCurrentAccount(), the
 * phone itself when none is bound). A label is written as the provider's type of that name (custom
 * otherwise) and also kept as the row's label, so a contact reads back with the labels, IM
 * protocols and photo bytes it was written with, and so with the same CRC.
 */
public class LocalContactsManager {
	private static final String TAG = "LocalContactsManager";

	// Label of each provider type, indexed by the type number (TYPE_* of CommonDataKinds).
	private static final String[] PHONE_TYPES = { null, "home", "cell", "work", "fax_work", "fax_home", "pager",
			"other", "callback", "car", "company_main", "isdn", "main", "other_fax", "radio", "telex", "tty_tdd",
			"work_mobile", "work_pager", "assistant", "mms" };
	/**
	 * Same layout as PHONE_TYPES. Index 0 is null because type 0 is the provider's custom type:
	 * both typed and label leave it to the row's own label.
	 */
	private static final String[] EMAIL_TYPES = { null, "home", "work", "other", "mobile" };
	private static final String[] WEBSITE_TYPES = { null, "homepage", "blog", "profile", "home", "work", "ftp", "other" };
	/**
	 * Shared by IM and postal rows, whose home, work and other types carry the same numbers 1, 2
	 * and 3.
	 */
	private static final String[] PLACE_TYPES = { null, "home", "work", "other" };
	/**
	 * Index 3 is the birthday type. typed maps the BIRTHDAY label to it when the birthday is
	 * written.
	 */
	private static final String[] EVENT_TYPES = { null, "anniversary", "other", "birthday" };
	private static final String[] RELATION_TYPES = { null, "assistant", "brother", "child", "domestic_partner",
			"father", "friend", "manager", "mother", "parent", "partner", "referred_by", "relative", "sister",
			"spouse" };
	/**
	 * Must equal EVENT_TYPES[3]. On write, typed gives a birthday row that type and label. On
	 * read, readDataRow compares a row's label with this string, ignoring case, to find the
	 * birthday.
	 */
	private static final String BIRTHDAY = "birthday";

	/** RAW_CONTACT_ID, MIMETYPE, DATA1..DATA10 (column n+1 holds DATAn), DATA15. */
	private static final String[] DATA_PROJECTION = { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2,
			Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10,
			Data.DATA15 };

	/**
	 * Created lazily by getInstance, under the class lock.
	 */
	private static LocalContactsManager instance = null;

	/** One number of the phone's address book. */
	public static class PhoneContact {
		private final String phone;

		public PhoneContact(String phone) {
			this.phone = phone;
		}

		public String getPhone() {
			return phone;
		}
	}

	private LocalContactsManager() {
	}

	/**
	 * Synchronized, so two first calls made at once cannot each create an instance.
	 */
	public static synchronized LocalContactsManager getInstance() {
		if (instance == null) {
			instance = new LocalContactsManager();
		}
		return instance;
	}

	/**
	 * Fetched from Utils.getContext() on every call, so the manager keeps no provider handle
	 * between calls.
	 */
	private ContentResolver resolver() {
		return Utils.getContext().getContentResolver();
	}

	/** The bound account, null for the contacts kept on the phone itself. */
	private MyAccount boundAccount() {
		MyAccount account = Utils.getCurrentAccount();
		// An account named ACCOUNT_MOBILE_NAME counts as unbound. Its contacts are then read, and
		// new ones written, with no account name.
		return account == null || MyAccount.ACCOUNT_MOBILE_NAME.equals(account.name) ? null : account;
	}

	/** Every contact of the bound account with its data, photo and phone group ids; CRC set, marked saved to the phone. */
	public List<Contact> getAllContactsList() {
		MyAccount account = boundAccount();
		// Raw contacts marked deleted are skipped. With no bound account, only raw contacts
		// without an account name are read, so contacts of other synced accounts are never mixed
		// in.
		String where = RawContacts.DELETED + "=0 AND " + (account == null ? RawContacts.ACCOUNT_NAME + " IS NULL"
				: RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?");
		String[] args = account == null ? null : new String[] { account.name, account.type };
		// Keeps insertion order. The query sorts by _ID, so the returned list follows raw contact
		// id.
		Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
		Cursor cursor = null;
		try {
			cursor = resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.STARRED },
					where, args, RawContacts._ID);
			while (cursor != null && cursor.moveToNext()) {
				long rawId = cursor.getLong(0);
				// Only the raw id and the starred flag come from this query. The rest of the
				// contact is filled from the data rows read next.
				contacts.put(rawId, new Contact(-1, 0, rawId, 0, null, null, null, null, null, null, null, null, 0,
						null, cursor.getInt(1) != 0));
			}
			// The first cursor is closed before the second query is made, so the finally block
			// only has to close whichever cursor is open last.
			close(cursor);
			// Reads every data row in _ID order and skips rows whose raw contact is not in the
			// map. Rows of one kind are therefore appended to a contact's lists in _ID order.
			cursor = resolver().query(Data.CONTENT_URI, DATA_PROJECTION, null, null, Data._ID);
			while (cursor != null && cursor.moveToNext()) {
				Contact contact = contacts.get(cursor.getLong(0));
				if (contact != null) {
					readDataRow(contact, cursor);
				}
			}
		} catch (Exception e) {
			// A failure partway through keeps what was read so far. The contacts in the map are
			// still returned, with whatever fields they got.
			Log.e(TAG, "getAllContactsList: " + e.toString());
		} finally {
			close(cursor);
		}
		List<Contact> list = new ArrayList<Contact>(contacts.values());
		for (Contact contact : list) {
			contact.setSavedToLocal(true);
			// The CRC is computed only after all data rows have been applied, so it covers every
			// field read here.
			contact.setContactCRC(String.valueOf(contact.generateCRC()));
		}
		return list;
	}

	/**
	 * Column indexes follow DATA_PROJECTION: 2 is DATA1, 3 is DATA2, and so on up to 11 for
	 * DATA10, with 12 for DATA15. Rows of any MIME type not listed here are ignored.
	 */
	private void readDataRow(Contact contact, Cursor c) {
		String mime = c.getString(1);
		String value = c.getString(2);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
			contact.setFormatName(value);
			// For a structured name, DATA2 is the given name and DATA3 the family name.
			contact.setFirstName(c.getString(3));
			contact.setLastName(c.getString(4));
		} else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
			contact.setNickName(value);
		} else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
			contact.setOrganization(value);
			// For an organization, column 5 is DATA4 (title) and column 6 is DATA5 (department).
			contact.setJobTitle(c.getString(5));
			contact.setDepartment(c.getString(6));
		} else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
			contact.setNote(value);
		} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
			add(contact.getPhoneList(), contact.getPhoneLabelList(), value, label(PHONE_TYPES, c));
		} else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
			add(contact.getEmailList(), contact.getEmailLabelList(), value, label(EMAIL_TYPES, c));
		} else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
			add(contact.getWebsiteList(), contact.getWebsiteLabelList(), value, label(WEBSITE_TYPES, c));
		} else if (Relation.CONTENT_ITEM_TYPE.equals(mime)) {
			add(contact.getRelationList(), contact.getRelationLabelList(), value, label(RELATION_TYPES, c));
		} else if (Event.CONTENT_ITEM_TYPE.equals(mime)) {
			String label = label(EVENT_TYPES, c);
			// The first birthday is the contact's birthday field, further ones are events.
			if (BIRTHDAY.equalsIgnoreCase(label) && contact.getBirthday() == null) {
				contact.setBirthday(value);
			} else {
				add(contact.getEventList(), contact.getEventLabelList(), value, label);
			}
		} else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
			// IM rows use the place type table for DATA2. Column 6 is DATA5, the protocol number,
			// and column 7 is DATA6, the custom protocol name.
			add(contact.getImList(), contact.getImLabelList(), value, label(PLACE_TYPES, c));
			// The custom name comes first. dataRows always stores the protocol name there, so a
			// protocol written by this class reads back as the same string.
			String protocol = c.getString(7);
			if (protocol == null) {
				// Without a custom name, the protocol number is looked up in the label map. Text
				// that does not parse is looked up as -1.
				protocol = cn.com.nd.momo.api.types.Data.IM_PROTOCOL_LABEL.get(toInt(c.getString(6), -1));
			}
			// Adds exactly one entry per IM row, null becoming empty, so the protocol list stays
			// aligned by index with the IM list.
			contact.getImProtocolList().add(protocol == null ? "" : protocol);
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
			// For a postal row, street is DATA4, city DATA7, region DATA8, postcode DATA9 and
			// country DATA10. The formatted address in DATA1 is not read.
			Address address = new Address();
			address.setStreet(c.getString(5));
			address.setCity(c.getString(8));
			address.setState(c.getString(9));
			address.setPostalCode(c.getString(10));
			address.setCountry(c.getString(11));
			address.setLabel(label(PLACE_TYPES, c));
			contact.getAddressList().add(address);
		} else if (Photo.CONTENT_ITEM_TYPE.equals(mime)) {
			// Column 12 is DATA15, the photo bytes. A null or empty blob leaves the avatar unset.
			// The bytes fill the Avatar's server-image slot, which photo prefers on write, so the
			// same bytes go back.
			byte[] photo = c.getBlob(12);
			if (photo != null && photo.length > 0) {
				contact.setAvatar(new Avatar(0, null, null, photo));
			}
		} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mime)) {
			// DATA1 of a membership row is the phone group's row id.
			contact.getCategoryList().add(new Category(-1, c.getLong(2), ""));
		}
	}

	/**
	 * Stores a null value as an empty string and always adds the label, so each value list and its
	 * label list stay the same length.
	 */
	private static void add(List<String> values, List<String> labels, String value, String label) {
		values.add(value == null ? "" : value);
		labels.add(label);
	}

	/** The row's own label (DATA3) if any, else the name of its type (DATA2). */
	private static String label(String[] types, Cursor c) {
		// Column 4 is DATA3 (the label) and column 3 is DATA2 (the type). A type of 0, or one
		// outside the table, gives an empty label. Example: a phone row with type 2 and no label
		// reads as cell.
		String label = c.getString(4);
		if (label != null && label.length() > 0) {
			return label;
		}
		int type = toInt(c.getString(3), 0);
		return type > 0 && type < types.length && types[type] != null ? types[type] : "";
	}

	/**
	 * Null or non-numeric text gives def, since Integer.parseInt throws for both.
	 */
	private static int toInt(String text, int def) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return def;
		}
	}

	/** The data rows of a contact (without raw contact id). */
	private List<ContentValues> dataRows(Contact contact) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// With no formatted name, the shown name is the family name followed by the given name,
		// with no space: last A and first B give AB.
		String first = contact.getFirstName(), last = contact.getLastName(), shown = contact.getFormatName();
		if (Utils.isEmpty(shown)) {
			shown = (last == null ? "" : last) + (first == null ? "" : first);
		}
		// The name row is written for every contact, even when all three values are empty.
		rows.add(row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, shown, StructuredName.GIVEN_NAME,
				first, StructuredName.FAMILY_NAME, last));
		if (!Utils.isEmpty(contact.getNickName())) {
			rows.add(row(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, contact.getNickName()));
		}
		// One organization row holds all three fields; it is written when any of them is set.
		if (!Utils.isEmpty(contact.getOrganization()) || !Utils.isEmpty(contact.getDepartment())
				|| !Utils.isEmpty(contact.getJobTitle())) {
			rows.add(row(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, contact.getOrganization(),
					Organization.DEPARTMENT, contact.getDepartment(), Organization.TITLE, contact.getJobTitle()));
		}
		if (!Utils.isEmpty(contact.getNote())) {
			rows.add(row(Note.CONTENT_ITEM_TYPE, Note.NOTE, contact.getNote()));
		}
		// Written before the other events. Read back in _ID order it is then the first birthday,
		// which fills the birthday field again instead of the event list.
		if (!Utils.isEmpty(contact.getBirthday())) {
			rows.add(typed(Event.CONTENT_ITEM_TYPE, contact.getBirthday(), EVENT_TYPES, BIRTHDAY));
		}
		typedRows(rows, Phone.CONTENT_ITEM_TYPE, contact.getPhoneList(), contact.getPhoneLabelList(), PHONE_TYPES);
		typedRows(rows, Email.CONTENT_ITEM_TYPE, contact.getEmailList(), contact.getEmailLabelList(), EMAIL_TYPES);
		typedRows(rows, Website.CONTENT_ITEM_TYPE, contact.getWebsiteList(), contact.getWebsiteLabelList(),
				WEBSITE_TYPES);
		typedRows(rows, Relation.CONTENT_ITEM_TYPE, contact.getRelationList(), contact.getRelationLabelList(),
				RELATION_TYPES);
		typedRows(rows, Event.CONTENT_ITEM_TYPE, contact.getEventList(), contact.getEventLabelList(), EVENT_TYPES);
		// Labels and protocols are fetched by index through at, so these lists may be shorter than
		// the IM list; missing entries become empty strings.
		List<String> ims = contact.getImList(), imLabels = contact.getImLabelList();
		List<String> protocols = contact.getImProtocolList();
		for (int i = 0; ims != null && i < ims.size(); i++) {
			ContentValues row = typed(Im.CONTENT_ITEM_TYPE, ims.get(i), PLACE_TYPES, at(imLabels, i));
			String protocol = at(protocols, i);
			// The protocol starts as custom, and the loop switches to the number of a known
			// protocol whose label matches (the last match wins). The name is kept in
			// CUSTOM_PROTOCOL either way, so readDataRow gets the same string back.
			row.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
			for (Map.Entry<Integer, String> entry : cn.com.nd.momo.api.types.Data.IM_PROTOCOL_LABEL.entrySet()) {
				if (entry.getValue().equalsIgnoreCase(protocol.trim())) {
					row.put(Im.PROTOCOL, entry.getKey());
				}
			}
			row.put(Im.CUSTOM_PROTOCOL, protocol);
			rows.add(row);
		}
		for (Address address : contact.getAddressList()) {
			// DATA1 stays null for a postal row; only its separate parts are written.
			ContentValues row = typed(StructuredPostal.CONTENT_ITEM_TYPE, null, PLACE_TYPES, address.getLabel());
			row.put(StructuredPostal.STREET, address.getStreet());
			row.put(StructuredPostal.CITY, address.getCity());
			row.put(StructuredPostal.REGION, address.getState());
			row.put(StructuredPostal.POSTCODE, address.getPostalCode());
			row.put(StructuredPostal.COUNTRY, address.getCountry());
			rows.add(row);
		}
		// phoneGroupIds has already removed duplicates, so each group gets one membership row.
		for (long groupId : phoneGroupIds(contact)) {
			ContentValues row = row(GroupMembership.CONTENT_ITEM_TYPE);
			row.put(GroupMembership.GROUP_ROW_ID, groupId);
			rows.add(row);
		}
		byte[] photo = photo(contact);
		if (photo != null) {
			ContentValues row = row(Photo.CONTENT_ITEM_TYPE);
			row.put(Photo.PHOTO, photo);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Takes alternating key and value strings. A trailing key with no value is dropped, because
	 * the loop needs i + 1 inside the array.
	 */
	private static ContentValues row(String mime, String... keysAndValues) {
		ContentValues row = new ContentValues();
		row.put(Data.MIMETYPE, mime);
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			row.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}

	/** A row with value (DATA1), the type named by label (DATA2, custom when none) and the label (DATA3). */
	private static ContentValues typed(String mime, String value, String[] types, String label) {
		ContentValues row = row(mime, Data.DATA1, value, Data.DATA3, label);
		int type = 0;
		// Matching ignores case and surrounding spaces. With no match, DATA2 stays 0, the custom
		// type. Example: label " Work " against EMAIL_TYPES gives type 2, while DATA3 keeps " Work
		// " exactly as given.
		for (int i = 1; label != null && i < types.length; i++) {
			if (label.trim().equalsIgnoreCase(types[i])) {
				type = i;
			}
		}
		row.put(Data.DATA2, type);
		return row;
	}

	private static void typedRows(List<ContentValues> rows, String mime, List<String> values, List<String> labels,
			String[] types) {
		// A null value list writes nothing. Each label is taken by index through at, so a missing
		// label becomes an empty string.
		for (int i = 0; values != null && i < values.size(); i++) {
			rows.add(typed(mime, values.get(i), types, at(labels, i)));
		}
	}

	private static String at(List<String> list, int i) {
		// A null list, an index out of range or a null element all give an empty string, never
		// null.
		return list != null && i < list.size() && list.get(i) != null ? list.get(i) : "";
	}

	/** Phone group ids of the contact's categories; a category known by its server id only is looked up in the app DB. */
	private List<Long> phoneGroupIds(Contact contact) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; contact.getCategoryList() != null && i < contact.getCategoryList().size(); i++) {
			Category category = contact.getCategoryList().get(i);
			long phoneId = category.getPhoneCategoryID();
			// When the category has no phone id but has a server id, the phone id is taken from
			// the stored category for that server id, or -1 when none is stored.
			if (phoneId < 1 && category.getServerCategoryID() > 0) {
				Category stored = MoMoCategoryManager.getInstance().getCategoryById(category.getServerCategoryID());
				phoneId = stored == null ? -1 : stored.getPhoneCategoryID();
			}
			// Ids below 1 are dropped and repeats are skipped.
			if (phoneId > 0 && !ids.contains(phoneId)) {
				ids.add(phoneId);
			}
		}
		return ids;
	}

	/** The image to put on the phone: the one from the server, else the phone's own. */
	private static byte[] photo(Contact contact) {
		Avatar avatar = contact.getAvatar();
		if (avatar == null) {
			return null;
		}
		// The server image comes first. An empty array counts as missing, so the phone image is
		// used instead, and null is returned when both are missing.
		byte[] image = avatar.getMomoAvatarImage();
		if (image == null || image.length == 0) {
			image = avatar.getLocalAvatarImage();
		}
		return image == null || image.length == 0 ? null : image;
	}

	/**
	 * Writes each contact as a new raw contact of the bound account. Returns the contacts written,
	 * each with its new phoneCid and marked saved to the phone; failed ones are left out.
	 */
	public List<Contact> batchAddContacts(List<Contact> contactList) {
		List<Contact> added = new ArrayList<Contact>();
		// A null list gives an empty result.
		if (contactList == null) {
			return added;
		}
		MyAccount account = boundAccount();
		for (Contact contact : contactList) {
			// Each contact gets its own batch, so a failure loses only that contact.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder raw = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.STARRED, contact.isFavoried() ? 1 : 0);
			if (account != null) {
				raw.withValue(RawContacts.ACCOUNT_NAME, account.name).withValue(RawContacts.ACCOUNT_TYPE, account.type);
			}
			// The raw contact insert is operation 0. Each data insert back-references its result
			// for RAW_CONTACT_ID, since the new id only exists inside the batch.
			ops.add(raw.build());
			for (ContentValues row : dataRows(contact)) {
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(row)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0).build());
			}
			try {
				ContentProviderResult[] result = resolver().applyBatch(ContactsContract.AUTHORITY, ops);
				// result[0] belongs to the raw contact insert, and its URI ends in the new raw
				// contact id.
				contact.setPhoneCid(ContentUris.parseId(result[0].uri));
				contact.setSavedToLocal(true);
				added.add(contact);
			} catch (Exception e) {
				Log.e(TAG, "batchAddContacts: " + e.toString());
			}
		}
		Log.d(TAG, "added to phone: " + added.size() + "/" + contactList.size());
		return added;
	}

	/** Rewrites the phone contact with the contact's phoneCid; nothing when it is not on the phone. */
	public void updateContact(Contact contact) {
		long rawId = contact == null ? -1 : contact.getPhoneCid();
		if (rawId < 1) {
			return;
		}
		String[] args = { String.valueOf(rawId) };
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The expected count makes the batch fail, before anything else, for a raw contact that is gone.
		ops.add(ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI)
				.withSelection(RawContacts._ID + "=? AND " + RawContacts.DELETED + "=0", args)
				.withValue(RawContacts.STARRED, contact.isFavoried() ? 1 : 0).withExpectedCount(1).build());
		// Every data row of the raw contact is deleted and rewritten, so fields removed from the
		// contact disappear from the phone too. The raw contact itself is only updated, so its id
		// and phoneCid stay valid.
		ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(Data.RAW_CONTACT_ID + "=?", args)
				.build());
		for (ContentValues row : dataRows(contact)) {
			// The raw id is already known, so it is set directly rather than through a
			// back-reference.
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(row)
					.withValue(Data.RAW_CONTACT_ID, rawId).build());
		}
		try {
			resolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(TAG, "updateContact " + rawId + ": " + e.toString());
		}
	}

	public void batchUpdateContact(List<Contact> contactList) {
		// Each contact is updated in its own batch, and a null list does nothing.
		for (int i = 0; contactList != null && i < contactList.size(); i++) {
			updateContact(contactList.get(i));
		}
	}

	/** Deletes the phone contact (its data rows, then the raw contact). */
	public void deleteContact(long phoneCid) {
		if (phoneCid < 1) {
			return;
		}
		String[] args = { String.valueOf(phoneCid) };
		try {
			// Data rows are deleted first, then the raw contact. The resolver calls carry no
			// sync-adapter flag, and in that case the provider marks the raw contact deleted; the
			// DELETED=0 filters in the queries exclude such rows.
			resolver().delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=?", args);
			resolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", args);
		} catch (Exception e) {
			Log.e(TAG, "deleteContact " + phoneCid + ": " + e.toString());
		}
	}

	public void batchDeleteContacts(List<Contact> contactList) {
		// The list elements must be non-null. Each deletion runs on its own, and phoneCids below 1
		// are ignored by deleteContact.
		for (int i = 0; contactList != null && i < contactList.size(); i++) {
			deleteContact(contactList.get(i).getPhoneCid());
		}
	}

	/** Replaces the photo of each phone contact by the contact's avatar image (removes it when none). */
	public void batchAddPhoto(List<Contact> contactList) {
		for (int i = 0; contactList != null && i < contactList.size(); i++) {
			Contact contact = contactList.get(i);
			long rawId = contact.getPhoneCid();
			if (rawId < 1) {
				continue;
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The old photo row is deleted first, so the contact ends with at most one photo. With
			// no image, the batch only deletes.
			ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
					.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
							new String[] { String.valueOf(rawId), Photo.CONTENT_ITEM_TYPE }).build());
			byte[] photo = photo(contact);
			if (photo != null) {
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, rawId)
						.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
			}
			try {
				resolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				Log.e(TAG, "batchAddPhoto " + rawId + ": " + e.toString());
			}
		}
	}

	/** The system contact (ContactsContract.Contacts._ID) of a raw contact; -1 when none. */
	public long getContactId(long phoneCid) {
		long contactId = -1;
		Cursor cursor = null;
		try {
			cursor = resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
					RawContacts._ID + "=? AND " + RawContacts.DELETED + "=0",
					new String[] { String.valueOf(phoneCid) }, null);
			// A null CONTACT_ID also gives -1, as does a raw contact that is missing or marked
			// deleted.
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				contactId = cursor.getLong(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "getContactId: " + e.toString());
		} finally {
			close(cursor);
		}
		return contactId;
	}

	/** Every phone number of the address book. */
	public List<PhoneContact> getAllPhoneList() {
		List<PhoneContact> list = new ArrayList<PhoneContact>();
		Cursor cursor = null;
		try {
			// Filters only by MIME type, so numbers of every account are listed. Empty numbers are
			// skipped, and duplicates are kept.
			cursor = resolver().query(Data.CONTENT_URI, new String[] { Phone.NUMBER }, Data.MIMETYPE + "=?",
					new String[] { Phone.CONTENT_ITEM_TYPE }, null);
			while (cursor != null && cursor.moveToNext()) {
				if (!Utils.isEmpty(cursor.getString(0))) {
					list.add(new PhoneContact(cursor.getString(0)));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllPhoneList: " + e.toString());
		} finally {
			close(cursor);
		}
		return list;
	}

	/** Puts the shown name of every number of the address book, keyed by GlobalUserInfo.getCutMobile. */
	public void cacheAllMobileDisplayName(Map<String, String> mobileToName) {
		// Names and numbers come from one query in no fixed row order. Numbers and their raw
		// contact ids are therefore kept in parallel lists and matched to names only after the
		// cursor has been read.
		Map<Long, String> names = new HashMap<Long, String>();
		List<Long> owners = new ArrayList<Long>();
		List<String> numbers = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = resolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1 },
					Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?",
					new String[] { Phone.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE }, null);
			while (cursor != null && cursor.moveToNext()) {
				if (StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(1))) {
					// DATA1 of a name row is the display name. A later name row of the same raw
					// contact replaces an earlier one.
					names.put(cursor.getLong(0), cursor.getString(2));
				} else if (!Utils.isEmpty(cursor.getString(2))) {
					owners.add(cursor.getLong(0));
					numbers.add(cursor.getString(2));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "cacheAllMobileDisplayName: " + e.toString());
		} finally {
			close(cursor);
		}
		for (int i = 0; i < numbers.size(); i++) {
			String name = names.get(owners.get(i));
			if (!Utils.isEmpty(name)) {
				// Numbers whose raw contact has no name are skipped. When two numbers cut to the
				// same key, the name put last wins.
				mobileToName.put(GlobalUserInfo.getCutMobile(Utils.getContext(), numbers.get(i)), name);
			}
		}
	}

	/**
	 * Null and already-closed cursors are ignored, so the same cursor can be passed twice, as
	 * getAllContactsList does.
	 */
	private static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
