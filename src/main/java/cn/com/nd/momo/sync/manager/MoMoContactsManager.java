/*
 * Reads and writes MoMo contacts in a local SQLite database through the connection from
 * MyDatabaseHelper. The data spans four tables: contact rows, per-contact data rows keyed by
 * contact_row_id, image rows for avatars, and category_member links. Reads build a Contact from a
 * contact row with retrieveContactFromCursor, which also attaches pinyin and an avatar, and
 * usually follow it with loadContactDetails to fill the data lists and categories. Writes turn a
 * Contact back into ContentValues and run inside transactions, and updateContacts rewrites a
 * contact by replacing its data rows and category links. Most methods reassign the static mDB
 * field before use, but addContact and quitCatagory use it as last assigned. Exceptions raised
 * inside the try blocks are logged and turned into null, empty, partial, false or -1 results
 * rather than rethrown.
 */
package cn.com.nd.momo.sync.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.nd.momo.manager.MyDatabaseHelper;
import cn.com.nd.momo.api.types.Address;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.model.Category;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Data;
import cn.com.nd.momo.util.PinyinHelper;

import java.util.ArrayList;
import java.util.List;

public class MoMoContactsManager {
    private static final String TAG = "MoMoContactsManager";

    private static final String CONTACT_TABLE_NAME = "contact";

    private static final String DATA_TABLE_NAME = "data";
    
    private static final String IMAGE_TABLE_NAME = "image";
    
    private static final String CATEGORY_CONTACT_TABLE_NAME = "category_member";

    /**
     * COLUMN_ID is the contact row's own id column, distinct from COLUMN_CONTACT_ID. Image and
     * category_member rows reference the contact under the name contact_id, while data rows carry
     * it in contact_row_id.
     */
    public static final String COLUMN_ID = "id";
    
    public static final String COLUMN_UID = "uid";

    public static final String COLUMN_PHONE_CID = "phone_cid";

    public static final String COLUMN_CONTACT_ID = "contact_id";

    public static final String COLUMN_AVATAR_ID = "avatar_id";

    public static final String COLUMN_FIRST_NAME = "first_name";
    
    public static final String COLUMN_LAST_NAME = "last_name";
    
    public static final String COLUMN_FORMAT_NAME = "format_name";

    public static final String COLUMN_ORGANIZATION = "organization";

    public static final String COLUMN_DEPARTMENT = "department";

    public static final String COLUMN_NOTE = "note";
    
    public static final String COLUMN_IS_FRIEND = "is_friend";
    
    public static final String COLUMN_BIRTHDAY = "birthday";
    
    public static final String COLUMN_TITLE = "job_title";
    
    public static final String COLUMN_NICK_NAME = "nick_name";
    
    public static final String COLUMN_IS_SAVED_TO_LOCAL = "is_saved_to_local";
    
    public static final String COLUMN_MODIFY_DATE = "modify_date";
    
    public static final String COLUMN_PHONE_CRC = "phone_crc";

    public static final String COLUMN_STARRED = "starred";

    /**
     * In data rows this holds the IM protocol key for property 7 rows. addContact writes 0 for
     * every other property.
     */
    public static final String COLUMN_IDENTIFIER = "identifier";

    /**
     * A kind code from 1 to 7 in data rows, using the mapping listed in loadContactData.
     */
    public static final String COLUMN_PROPERTY = "property";

    public static final String COLUMN_LABEL = "label";

    public static final String COLUMN_VALUE = "value";

    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static MoMoContactsManager instance = null;

    /**
     * Static and shared by every call on the instance. Each reassignment fetches the connection
     * again from MyDatabaseHelper, and methods that skip that step depend on an earlier
     * assignment.
     */
    private static SQLiteDatabase mDB;

    private MoMoContactsManager() {

    }

    /**
     * The constructor is private, so this is the only way to obtain the object. The first call
     * creates it and every later call returns that same object.
     */
    public static MoMoContactsManager getInstance() {
        if (instance == null) {
            instance = new MoMoContactsManager();
        }
        return instance;
    }

    /**
     * Friends are the contact rows whose is_friend column equals 1. needAvatar is false, so only
     * the avatar attached by retrieveContactFromCursor is set.
     */
    public List<Contact> getAllContactFriendsList() {
        String selection = "select * from " + CONTACT_TABLE_NAME + " where is_friend = 1; ";
        return getSpecifiedContactsList(selection, false);
    }

    public List<Contact> getAllContactFriendsListWithAvatar() {
        String selection = "select * from " + CONTACT_TABLE_NAME + " where is_friend = 1; ";
        return getSpecifiedContactsList(selection, true);
    }

    /**
     * Every contact row is returned, each expanded with categories and data lists by
     * getSpecifiedContactsList.
     */
    public List<Contact> getAllContactsList() {
        String selection = "select * from " + CONTACT_TABLE_NAME + " ; ";
        return getSpecifiedContactsList(selection, false);
    }

    public List<Contact> getAllContactsListWithAvatar() {
        String selection = "select * from " + CONTACT_TABLE_NAME + " ; ";
        return getSpecifiedContactsList(selection, true);
    }

    /**
     * Selects the rows whose is_saved_to_local column is 0, which batchUpdateContactsSaved later
     * sets to 1 after writing phone_cid.
     */
    public List<Contact> getAllContactsNotSavedToLocal() {
        String selection = "select * from " + CONTACT_TABLE_NAME + " where "+ COLUMN_IS_SAVED_TO_LOCAL +"=0; ";
        return getSpecifiedContactsList(selection, true);
    }
    
    /**
     * Runs the given full SQL statement against the contact table and expands every row into a
     * full Contact. Each row gets its category list, then an avatar from getAvatarByContactId when
     * needAvatar is set, and then loadContactDetails, which fills the data lists and sets the
     * category list. The result is never null; an empty table gives an empty list.
     */
    private List<Contact> getSpecifiedContactsList(String selection, boolean needAvatar) {
        Cursor cursor = null;
        List<Contact> contactList = new ArrayList<Contact>();
        Contact contact;
        try {
        	mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery(selection, null);
            while (cursor.moveToNext()) {
                contact = retrieveContactFromCursor(cursor); //创建联系人
                List<Category> categoryList = MoMoCategoryManager.getInstance().getCategoryListByContactId(contact.getContactId());
                contact.setCategoryList(categoryList);
                if (needAvatar) {
                    Avatar avatar = getAvatarByContactId(contact.getContactId()); //获取头像信息
                    contact.setAvatar(avatar);
                }
                //设置电话列表，邮箱列表，地址列表，网站列表等
                contact = loadContactDetails(contact);
                contactList.add(contact);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactList;
    }

    /**
     * Category ids below 1 return null rather than an empty list. Otherwise every contact whose
     * contact_id appears in category_member for that category is returned with its data rows and
     * categories loaded.
     */
    public List<Contact> getContactsByCategoryId(long categoryId) {
        if (categoryId < 1) {
            return null;
        }
        // For example, categoryId 5 gives "select * from contact where contact_id in (select
        // contact_id from category_member where category_id = 5) ;".
        String selection = "select * from " + CONTACT_TABLE_NAME + " where " + COLUMN_CONTACT_ID + " in (" + "select "
                + COLUMN_CONTACT_ID + " from " + CATEGORY_CONTACT_TABLE_NAME + " where category_id = " + categoryId
                + ") ;";
        Cursor cursor = null;
        List<Contact> contactList = new ArrayList<Contact>();
        Contact contact;
        try {
            mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery(selection, null);
            while (cursor.moveToNext()) {
                contact = retrieveContactFromCursor(cursor);
                if (contact!=null) {
                    contact = loadContactDetails(contact);
                    contactList.add(contact);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactList;
    }

    /**
     * Ids below 1 return null without running a query. The result is also null when no image row
     * exists. If several image rows exist for the contact, each one overwrites the previous
     * result, so the last row read wins.
     */
    public Avatar getAvatarByContactId(long contactId) {
        if (contactId < 1) {
            return null;
        }
        String selection = "select * from " + IMAGE_TABLE_NAME + " where " + COLUMN_CONTACT_ID + " = " + contactId + ";";

        Cursor cursor = null;
        Avatar avatar = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery(selection, null);
            while (cursor.moveToNext()) {
                String serverAvatarURL = cursor.getString(cursor.getColumnIndex("server_avatar_url"));
                byte[] momoImage = cursor.getBlob(cursor.getColumnIndex("momo_avatar_image"));
                // The fourth Avatar argument is always passed as null by the readers in this
                // class.
                avatar = new Avatar(contactId, serverAvatarURL, momoImage, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return avatar;
    }
    
    /**
     * The scalar subquery finds the contact_id for the uid. If several contact rows share the uid,
     * SQLite uses the first row that the subquery yields.
     */
    public Avatar getAvatarByUId(long uid) {
        if (uid < 1) {
            return null;
        }
        String selection = "select * from " + IMAGE_TABLE_NAME + " where " + COLUMN_CONTACT_ID + " = (select " + COLUMN_CONTACT_ID + " from " + CONTACT_TABLE_NAME + " where " + COLUMN_UID + " = " + uid + ");";

        Cursor cursor = null;
        Avatar avatar = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery(selection, null);
            while (cursor.moveToNext()) {
                String serverAvatarURL = cursor.getString(cursor.getColumnIndex("server_avatar_url"));
                // Only the uid is known here, so the contact id for the Avatar is read from the
                // matching image row.
                long contactId = cursor.getLong(cursor.getColumnIndex(COLUMN_CONTACT_ID));
                byte[] momoImage = cursor.getBlob(cursor.getColumnIndex("momo_avatar_image"));
                avatar = new Avatar(contactId, serverAvatarURL, momoImage, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return avatar;
    }
 
 
    /**
     * Negative ids return null, while 0 is still queried. If several rows match, the last one read
     * is returned. The avatar set at the end replaces the one already attached by
     * retrieveContactFromCursor with a fresh lookup.
     */
    public Contact getContactById(long contactId) {
        if (contactId < 0) {
            return null;
        }
        String selection = "select * from " + CONTACT_TABLE_NAME + " where " + COLUMN_CONTACT_ID + " = " + contactId + " order by "
                + COLUMN_CONTACT_ID + "; ";
        
        Cursor cursor = null;
        Contact contact = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery(selection, null);
            while (cursor.moveToNext()) {
                contact = retrieveContactFromCursor(cursor);
                contact = loadContactDetails(contact);
                Avatar avatar = getAvatarByContactId(contactId);
                contact.setAvatar(avatar);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Contact rows only, with avatar and pinyin but without data rows or categories.
     */
    public List<Contact> getAllContactsBriefInfo() {
        Cursor cursor = null;
        List<Contact> contactList = new ArrayList<Contact>();
        try {
            mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery("select * from " + CONTACT_TABLE_NAME + " ; ", null);
            while (cursor.moveToNext()) {
                contactList.add(retrieveContactFromCursor(cursor));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactList;
    }

    /**
     * The contact owning a phone data row with this number, spaces and dashes in the stored number
     * ignored. Returns null when none matches.
     */
    public Contact getContactByPhoneNumber(String phoneNumber) {
        // A null or empty number returns null before any query runs.
        if (phoneNumber == null || phoneNumber.length() < 1) {
            return null;
        }
        // property = 1 limits the search to phone rows. The nested SQL replace calls strip spaces
        // and dashes from the stored value so that both sides compare in the same form, and limit
        // 1 takes the first match.
        String selection = "select contact_row_id from " + DATA_TABLE_NAME
                + " where property = 1 and replace(replace(value, ' ', ''), '-', '') = ? limit 1; ";
        Cursor cursor = null;
        long contactId = -1;
        try {
            mDB = MyDatabaseHelper.getInstance();
            // For example, "138-0013 8000" becomes "13800138000" and matches a stored "138
            // 0013-8000". Any other characters, such as "+" or parentheses, are compared as they
            // stand.
            cursor = mDB.rawQuery(selection, new String[] {phoneNumber.replace(" ", "").replace("-", "")});
            if (cursor.moveToNext()) {
                contactId = cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // -1 means either no match or a failed query; both cases return null. A real id is
        // expanded into a full contact through getContactById.
        return contactId < 0 ? null : getContactById(contactId);
    }

    /**
     * Reads every column by name, so the query must select all of these columns, which the select
     * * callers do. A null cursor returns null. Besides the row fields, it derives name pinyin
     * from format_name and runs a separate image query for the avatar, which adds one extra query
     * per row.
     */
    private Contact retrieveContactFromCursor(Cursor cursor) {
        if (cursor==null) {
            return null;
        }
        // Any non-zero value counts as starred; for example, both 1 and 2 give true.
        int star = cursor.getInt(cursor.getColumnIndex(COLUMN_STARRED));
        boolean starred;
        if (star == 0) {
            starred = false;
        } else {
            starred = true;
        }
        int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        int contactId = cursor.getInt(cursor.getColumnIndex(COLUMN_CONTACT_ID));
        int phoneCid = cursor.getInt(cursor.getColumnIndex(COLUMN_PHONE_CID));
        int uid = cursor.getInt(cursor.getColumnIndex(COLUMN_UID));
        int isFriend = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FRIEND));
        String birthday = cursor.getString(cursor.getColumnIndex(COLUMN_BIRTHDAY));
        long modifyDate = cursor.getLong(cursor.getColumnIndex(COLUMN_MODIFY_DATE));
        String firstName = cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME));
        String lastName = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME));
        String formatName = cursor.getString(cursor.getColumnIndex(COLUMN_FORMAT_NAME));
        
        String organization = cursor.getString(cursor.getColumnIndex(COLUMN_ORGANIZATION));
        String department = cursor.getString(cursor.getColumnIndex(COLUMN_DEPARTMENT));
        String note = cursor.getString(cursor.getColumnIndex(COLUMN_NOTE));
        String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
        String nickName = cursor.getString(cursor.getColumnIndex(COLUMN_NICK_NAME));
        
        String phonecrc = cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_CRC));
        Contact contact = new Contact(id, contactId, phoneCid, uid, firstName, lastName, organization, department, note, birthday, title, nickName, 0L, formatName, starred);
        contact.setContactCRC(phonecrc);
        contact.setNamePinyin(PinyinHelper.convertChineseToPinyinArray(formatName));
        Avatar avatar = getAvatarByContactId(contactId);
        contact.setAvatar(avatar);
        // The modify date is applied through the setter after construction rather than passed to
        // the constructor.
        contact.setModifyDate(modifyDate);
        // Any non-zero is_friend value is read as a friend. checkFriendByUID is stricter and only
        // accepts exactly 1.
        contact.setFriend((isFriend==0?false:true));
        return contact;
    }

    /**
     * Fills the data lists through loadContactData first. It then sets the category list from
     * MoMoCategoryManager's category_member lookup and returns the same object it was given.
     */
    private Contact loadContactDetails(Contact contact) {
        contact = loadContactData(contact);
        List<Category> categoryList = MoMoCategoryManager.getInstance().getCategoryListByContactId(contact.getContactId());
        contact.setCategoryList(categoryList);
        return contact;
    }

    /**
     * Reads every data row whose contact_row_id equals the contact id, passing the id as a bound
     * parameter, and appends each row to the lists for its property. Rows whose property is
     * outside 1 to 7 match no case and are skipped. On an exception, the contact is returned with
     * only the rows read so far.
     */
    private Contact loadContactData(Contact contact) {
        String selection = "select * from " + DATA_TABLE_NAME + " where contact_row_id = ?; ";
        
        Cursor cursor = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery(selection, new String[] {String.valueOf(contact.getContactId())});
            int identifier;
            int property;
            String label;
            String value;
            while (cursor.moveToNext()) {
                identifier = cursor.getInt(cursor.getColumnIndex(COLUMN_IDENTIFIER));
                property = cursor.getInt(cursor.getColumnIndex(COLUMN_PROPERTY));
                label = cursor.getString(cursor.getColumnIndex(COLUMN_LABEL));
                value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                // property: 1 phone, 2 email, 3 website, 4 relation, 5 address, 6 event, 7 im
                switch (property) {
                    // Each case appends the value and the label to a pair of lists in the same
                    // step. Index i of a value list and index i of its label list therefore belong
                    // to the same row, which is the pairing addContact checks before writing.
                    case 2:
                        List<String> emailList = contact.getEmailList();
                        emailList.add(value);
                        List<String> emailLabelList = contact.getEmailLabelList();
                        emailLabelList.add(label);
                        break;
                    case 1:
                        List<String> phoneList = contact.getPhoneList();
                        phoneList.add(value);
                        List<String> phoneLabelList = contact.getPhoneLabelList();
                        phoneLabelList.add(label);
                        break;
                    case 3:
                        List<String> websiteList = contact.getWebsiteList();
                        websiteList.add(value);
                        List<String> websiteLabelList = contact.getWebsiteLabelList();
                        websiteLabelList.add(label);
                        break;
                    case 4:
                        List<String> relationList = contact.getRelationList();
                        relationList.add(value);
                        List<String> relationLabelList = contact.getRelationLabelList();
                        relationLabelList.add(label);
                        break;
                    
                    case 7:
                        List<String> imList = contact.getImList();
                        imList.add(value);
                        List<String> imLabelList = contact.getImLabelList();
                        imLabelList.add(label);
                        // For IM rows, identifier holds the protocol key. An unknown key yields
                        // "", so the protocol list still grows in step with the IM list.
                        String protocolLabel = "";
                        if (Data.IM_PROTOCOL_LABEL.containsKey(identifier)) {
                            protocolLabel = Data.IM_PROTOCOL_LABEL.get(identifier);
                        }
                        List<String> imProtocolList = contact.getImProtocolList();
                        imProtocolList.add(protocolLabel);
                        break;
                    
                    case 6:
                        List<String> eventList = contact.getEventList();
                        eventList.add(value);
                        List<String> eventLabelList = contact.getEventLabelList();
                        eventLabelList.add(label);
                        break;
                    case 5:
                        List<Address> addressList = contact.getAddressList();
                        Address address = new Address();
                        // Addresses are stored as a single string and parsed back here, the
                        // reverse of the Contact.address2String call in addContact. The label is
                        // set separately on the parsed Address.
                        Contact.addressFromString(value, address);
                        address.setLabel(label);
                        addressList.add(address);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Ids below 1 return false without touching the database. The contact row and its data rows
     * are deleted in one transaction, so either both deletes commit or neither does.
     */
    public boolean delContact(long momoContactId) {
        boolean result = false;
        if (momoContactId < 1) {
            return result;
        }
        try {
        	mDB = MyDatabaseHelper.getInstance();
            // endTransaction in the finally block rolls back every change unless
            // setTransactionSuccessful was reached first.
            mDB.beginTransaction();
            mDB.delete(CONTACT_TABLE_NAME, COLUMN_CONTACT_ID + "=?", new String[] {String.valueOf(momoContactId)});
            mDB.delete(DATA_TABLE_NAME, "contact_row_id=?", new String[] {String.valueOf(momoContactId)});
            mDB.setTransactionSuccessful();
            // Deleting zero rows still counts as success; false comes only from the id check or
            // from an exception.
            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            mDB.endTransaction();
        }
        return result;
    }

    /**
     * Empties the data, image and contact tables inside one transaction, so an exception leaves
     * all three tables as they were.
     */
    public boolean deleteAllContacts() {
        boolean result = false;
        try {
        	mDB = MyDatabaseHelper.getInstance();
            mDB.beginTransaction();

            mDB.delete(DATA_TABLE_NAME, null, null);
            mDB.delete(IMAGE_TABLE_NAME, null, null);
            mDB.delete(CONTACT_TABLE_NAME, null, null);
            mDB.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            mDB.endTransaction();
        }
        return result;
    }

    /**
     * A null or empty list returns false. All deletions share one transaction, so an exception on
     * any contact rolls back the deletions for every contact.
     */
    public boolean batchDeleteContact(List<Contact> contactsList) {
        boolean result = false;
        if (contactsList == null || contactsList.size() < 1) {
            return false;
        }
        try {
        	mDB = MyDatabaseHelper.getInstance();
            mDB.beginTransaction();
            for (Contact con : contactsList) {
                long momoContactId = con.getContactId();
                mDB.delete(CONTACT_TABLE_NAME, COLUMN_CONTACT_ID + "=?", new String[] {String.valueOf(momoContactId)});
                mDB.delete(DATA_TABLE_NAME, "contact_row_id=?", new String[] {String.valueOf(momoContactId)});
            }
            mDB.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            mDB.endTransaction();
        }
        return result;
    }

    /**
     * Works like batchDeleteContact but takes raw contact ids instead of Contact objects.
     */
    public boolean batchDeleteContactByIdList(List<Long> contactIdList) {
        boolean result = false;
        if (contactIdList == null || contactIdList.size() < 1) {
            return false;
        }
        try {
        	mDB = MyDatabaseHelper.getInstance();
            mDB.beginTransaction();
            for (Long momoContactId : contactIdList) {
                mDB.delete(CONTACT_TABLE_NAME, COLUMN_CONTACT_ID + "=?", new String[] {String.valueOf(momoContactId)});
                mDB.delete(DATA_TABLE_NAME, "contact_row_id=?", new String[] {String.valueOf(momoContactId)});
            }
            mDB.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            mDB.endTransaction();
        }
        return result;
    }


    /**
     * Inserts each contact row and then calls addContact for its data rows and category links, all
     * inside one outer transaction. Contacts with a null or empty format name are skipped
     * entirely. A null list returns null; otherwise the same list is returned whether or not the
     * transaction committed.
     */
    public List<Contact> batchAddContacts(List<Contact> contactList) {
        if (contactList==null) {
            return null;
        }
        // addContact does not fetch the connection itself and relies on the value assigned here.
        mDB = MyDatabaseHelper.getInstance();
        try {
            mDB.beginTransaction();
            for (Contact contact : contactList) {
                String formatName = contact.getFormatName();
                if (formatName==null || formatName.length()<=0) {
                    continue;
                }
                mDB.insert(CONTACT_TABLE_NAME, null, convertContactToContentValues(contact));
                // The boolean from addContact is not checked. A contact that fails addContact's
                // checks keeps its contact row and any data rows written before the failing check.
                addContact(contact);
            }
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            mDB.endTransaction();
        } 
        return contactList;
    }
    
	/**
	 * Inserts one image row for each contact that has a non-empty format name and an avatar.
	 * Everything runs in one transaction, so an exception discards every insert.
	 */
	public void batchInsertAvatar(List<Contact> contactList) {
		if (contactList == null) {
			return;
		}
		mDB = MyDatabaseHelper.getInstance();
		try {
			mDB.beginTransaction();
			for (Contact contact : contactList) {
				String formatName = contact.getFormatName();
				if (formatName == null || formatName.length() <= 0) {
					continue;
				}
				ContentValues cv = getImageContactValues(contact);
				// getImageContactValues returns empty values when the contact has no avatar, and
				// those contacts are skipped here. An avatar with neither a URL nor image bytes
				// still yields a row that holds only contact_id.
				if (cv.size() > 0) {
					mDB.insert(IMAGE_TABLE_NAME, null, cv);
				}
			}
			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			mDB.endTransaction();
		}
	}

    /**
     * Writes one data row per phone (property 1), email (2), website (3), relation (4), address
     * (5) and IM (7), then adds the category links. It uses mDB as last assigned, so a method that
     * sets the field must have run first. A size mismatch between a value list and its label list
     * logs and returns false, leaving the rows of earlier kinds already inserted. An exception is
     * logged and the method still returns true.
     */
    public boolean addContact(Contact contact) {
    	try {
    		long contactRawId = contact.getContactId();
	        List<String> phoneList = contact.getPhoneList();
	        List<String> phoneLabelList = contact.getPhoneLabelList();
    	
	        if (phoneList.size() != phoneLabelList.size()) {
	            Log.e(TAG, "phoneList's size not equals phoneLabelList's size.");
	            return false;
	        }
	        int i;
	        for (i = 0; i < phoneList.size(); i++) {
	            // Every non-IM row is written with identifier 0; only IM rows carry a protocol
	            // key.
	            ContentValues cv = getDataContactValues(contactRawId, phoneLabelList.get(i), phoneList.get(i), 1, 0);
	            mDB.insert(DATA_TABLE_NAME, null, cv);
	        }
	
	        List<String> emailList = contact.getEmailList();
	        List<String> emailLabelList = contact.getEmailLabelList();
	        if (emailList.size() != emailLabelList.size()) {
	            Log.e(TAG, "emailList's size not equals emailLabelList's size.");
	            return false;
	        }
	        for (i = 0; i < emailList.size(); i++) {
	            ContentValues cv = getDataContactValues(contactRawId, emailLabelList.get(i), emailList.get(i), 2, 0);
	            mDB.insert(DATA_TABLE_NAME, null, cv);
	        }
	
	        List<String> webList = contact.getWebsiteList();
	        List<String> webLabelList = contact.getWebsiteLabelList();
	        if (webList.size() != webLabelList.size()) {
	            Log.e(TAG, "websiteList's size not equals websiteLabelList's size.");
	            return false;
	        }
	        for (i = 0; i < webList.size(); i++) {
	            ContentValues cv = getDataContactValues(contactRawId, webLabelList.get(i), webList.get(i), 3, 0);
	            mDB.insert(DATA_TABLE_NAME, null, cv);
	        }
	
	        List<String> relationList = contact.getRelationList();
	        List<String> relationLabelList = contact.getRelationLabelList();
	        if (relationList.size() != relationLabelList.size()) {
	            Log.e(TAG, "relationList's size not equals relationLabelList's size.");
	            return false;
	        }
	        for (i = 0; i < relationList.size(); i++) {
	            ContentValues cv = getDataContactValues(contactRawId, relationLabelList.get(i), relationList.get(i), 4, 0);
	            mDB.insert(DATA_TABLE_NAME, null, cv);
	        }
	        
	        // Addresses have no separate label list. Each Address supplies its own label and is
	        // flattened to a single string.
	        List<Address> addressList = contact.getAddressList();
	        for (i = 0; i < addressList.size(); i++) {
	            String address = Contact.address2String(addressList.get(i));
	            ContentValues cv = getDataContactValues(contactRawId, addressList.get(i).getLabel(), address, 5, 0);
	            mDB.insert(DATA_TABLE_NAME, null, cv);
	        }
	        
	         List<String> imList = contact.getImList();
	         List<String> imProtocolList = contact.getImProtocolList();
	         List<String> imLabelList = contact.getImLabelList();
	         // As with the other kinds, a mismatch here is logged and returns false.
	         if (imList.size() != imProtocolList.size() || imList.size() != imLabelList.size()) {
	             Log.e(TAG, "imList's size(" + imList.size() +") unsuitably matched imProtocolList's size(" + imProtocolList.size() + ") or imLabelList's size(" + imLabelList.size() +").");
	             return false;
	         }
	         for (i = 0; i < imList.size(); i++) {
	             // -2 marks "no match". The loop compares every key's label in IM_PROTOCOL_LABEL
	             // case-insensitively with the trimmed input and keeps the key parsed as an int.
	             // If several keys share a label, the last one in iteration order wins.
	             int protocolLabel = -2;
	             String inputLabel = imProtocolList.get(i).trim();
	             for (Object protocol : Data.IM_PROTOCOL_LABEL.keySet()) {
	                 if (Data.IM_PROTOCOL_LABEL.get(protocol).equalsIgnoreCase(inputLabel)) {
	                     protocolLabel = Integer.valueOf(protocol.toString());
	                 }
	             }
	             // Only keys from -1 to 7 are accepted. For example, a label that matches no entry
	             // leaves -2 and returns false, while the rows already inserted for this contact
	             // stay.
	             if (protocolLabel < -1 || protocolLabel > 7) {
	                 Log.e(TAG, "illegal im protocol label(" + inputLabel + ")");
	                 return false;
	             }
	             ContentValues cv = getDataContactValues(contactRawId, imLabelList.get(i), imList.get(i), 7, protocolLabel);
	             mDB.insert(DATA_TABLE_NAME, null, cv);
	         }
	         
	         // Category links are written only when every size and protocol check has passed.
	         addToCategoryContact(contact);
    	} catch (Exception e) {
    		Log.e(TAG, e.toString());
    	}
         return true;
    }

    /**
     * For each category, writes a (category_id, contact_id) row with replace, so a row that
     * conflicts with an existing one under the table's constraints overwrites it. It opens its own
     * transaction; under an outer transaction, an exception here leaves it unmarked, and
     * SQLiteDatabase then rolls back the outer transaction too. A null category list throws inside
     * the try, and the error is logged.
     */
    public void addToCategoryContact(Contact contact) {
        List<Category> categoryList = contact.getCategoryList();
        long contactId = contact.getContactId();
        mDB = MyDatabaseHelper.getInstance();
        mDB.beginTransaction();
        try {
            for (Category category : categoryList) {
                ContentValues cv = new ContentValues();
                // The server-side category id is stored, not a local one.
                cv.put("category_id", category.getServerCategoryID());
                cv.put("contact_id", contactId);
                mDB.replace(CATEGORY_CONTACT_TABLE_NAME, null, cv);
            }
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Links every contact to its categories in one transaction. Contacts whose category list is
     * null are skipped. A null contactList throws inside the try, and the error is logged without
     * committing anything.
     */
    public void batchAddContactCategory(List<Contact> contactList) {
        mDB = MyDatabaseHelper.getInstance();
        mDB.beginTransaction();
        try {
            for (Contact contact : contactList) {
                List<Category> categoryList = contact.getCategoryList();
                long contactId = contact.getContactId();
                if (categoryList != null) {
                    for (Category category : categoryList) {
                        ContentValues cv = new ContentValues();
                        cv.put("category_id", category.getServerCategoryID());
                        cv.put("contact_id", contactId);
                        mDB.replace(CATEGORY_CONTACT_TABLE_NAME, null, cv);
                    }
                }
            }
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Removes every category_member row for the contact. It opens no transaction of its own, so
     * when called from updateContacts it runs inside that transaction. It also uses mDB as last
     * assigned.
     */
    public void quitCatagory(Contact contact) {
        mDB.delete(CATEGORY_CONTACT_TABLE_NAME, "contact_id=?", new String[] {String.valueOf(contact.getContactId())});
    }

	/**
	 * Sets phone_cid and marks each contact saved to local, matched by contact_id, in one transaction. A null
	 * list returns false, and any exception rolls back all the updates.
	 */
	public boolean batchUpdateContactsSaved(List<Contact> contactList) {
		boolean result = false;
		if (contactList != null) {
			mDB = MyDatabaseHelper.getInstance();
			mDB.beginTransaction();
			try {
				for (Contact contact : contactList) {
					ContentValues cv = new ContentValues();
					cv.put(COLUMN_PHONE_CID, contact.getPhoneCid());
					cv.put(COLUMN_IS_SAVED_TO_LOCAL, 1);
					long contactId = contact.getContactId();
					// An id that matches no row updates nothing and still counts as success.
					mDB.update(CONTACT_TABLE_NAME,
							cv,
							COLUMN_CONTACT_ID + "=?", new String[] { String
									.valueOf(contactId) });
				}
				mDB.setTransactionSuccessful();
				result = true;
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				result = false;
			} finally {
				mDB.endTransaction();
			}

		}
		return result;
	}

    /**
     * For each contact it inserts a new image row when an avatar is present, then updates the
     * contact row, deletes the data rows, clears the category links, and rewrites both through
     * addContact. All of this happens in one transaction. A null list returns false.
     */
    public boolean updateContacts(List<Contact> contactList) {
        boolean result = false;
        if (contactList == null) {
            return result;
        }
        mDB = MyDatabaseHelper.getInstance();
        mDB.beginTransaction();
        try {
            for (Contact contact : contactList) {
	           ContentValues cv = getImageContactValues(contact);
	           if (cv.size() > 0) {
	        	   // The image insert must come before convertContactToContentValues so that
	        	   // avatar_id receives the new image row id. SQLiteDatabase.insert returns -1 on
	        	   // failure, and that -1 is what would then be stored.
	        	   int avatarID = (int) mDB.insert(IMAGE_TABLE_NAME, null, cv);
	        	   Avatar avatar = contact.getAvatar();
	        	   if (avatar != null) {
	        		   avatar.setAvatarId(avatarID);
	        	   }
	           }
	           long contactId = contact.getContactId();
                mDB.update(CONTACT_TABLE_NAME, convertContactToContentValues(contact),
                        COLUMN_CONTACT_ID + "=?", new String[] {String.valueOf(contactId)});
                // Old data rows are deleted first so that addContact's inserts replace them rather
                // than adding duplicates.
                mDB.delete(DATA_TABLE_NAME, "contact_row_id=?", new String[] {String.valueOf(contactId)});
                quitCatagory(contact);
                // The boolean from addContact is not checked, so the transaction still commits and
                // the method returns true.
                addContact(contact);
            }
            mDB.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            result = false;
        } finally {
            mDB.endTransaction();
        }
        return result;
    }

    /**
     * Updates only phone_crc for each contact. A null CRC is written as null here, whereas
     * convertContactToContentValues writes "" instead.
     */
    public boolean updateContactsCRC(List<Contact> contactList) {
        boolean result = false;
        if (contactList == null) {
            return result;
        }
        mDB = MyDatabaseHelper.getInstance();
        mDB.beginTransaction();
        try {
            for (Contact contact : contactList) {
                long contactId = contact.getContactId();
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_PHONE_CRC, contact.getContactCRC());
                mDB.update(CONTACT_TABLE_NAME, cv,
                        COLUMN_CONTACT_ID + "=?", new String[] {String.valueOf(contactId)});
            }
            mDB.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            result = false;
        } finally {
            mDB.endTransaction();
        }
        return result;
    }

    /**
     * Maps a Contact to contact table columns, leaving out the id column. avatar_id is included
     * only when an avatar exists. In an update, any column left out, such as avatar_id, a null
     * first or last name, or an empty birthday, keeps its stored value.
     */
    private ContentValues convertContactToContentValues(Contact contact) {
    	ContentValues cv = new ContentValues();
        long contactId = contact.getContactId();
    	cv.put(COLUMN_CONTACT_ID, contactId);
        cv.put(COLUMN_PHONE_CID, contact.getPhoneCid());
        cv.put(COLUMN_UID, contact.getUid());
        Avatar temp = contact.getAvatar();
        if (temp != null) {
        	cv.put(COLUMN_AVATAR_ID, temp.getAvatarId());
        }
        // format_name is recomputed from the last name followed by the first name, with no
        // separator. For example, last "Li" and first "Ming" give "LiMing", and both null give "".
        StringBuilder formatName = new StringBuilder();
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        if (lastName!=null) {
            cv.put(COLUMN_LAST_NAME, lastName);
            formatName.append(lastName);
        }
        if (firstName!=null) {
            cv.put(COLUMN_FIRST_NAME, firstName);            
            formatName.append(firstName);
        }
        cv.put(COLUMN_FORMAT_NAME, formatName.toString());
        cv.put(COLUMN_ORGANIZATION, contact.getOrganization());
        cv.put(COLUMN_DEPARTMENT, contact.getDepartment());
        cv.put(COLUMN_NOTE, contact.getNote());
        cv.put(COLUMN_IS_FRIEND, contact.isFriend()? 1 : 0);
        String birthday = contact.getBirthday();
        if (birthday != null && !"".equals(birthday)) {
            cv.put(COLUMN_BIRTHDAY, birthday);
        }
        cv.put(COLUMN_TITLE, contact.getJobTitle());
        cv.put(COLUMN_NICK_NAME, contact.getNickName());
        cv.put(COLUMN_IS_SAVED_TO_LOCAL, contact.isSavedToLocal()?1:0);
        cv.put(COLUMN_MODIFY_DATE, contact.getModifyDate());
        String contactCRC = contact.getContactCRC();
        // A null CRC is stored as an empty string.
        cv.put(COLUMN_PHONE_CRC, contactCRC==null?"":contactCRC);
        cv.put(COLUMN_STARRED, contact.isFavoried()?1:0);
        return cv;
    }
  
    /**
     * Returns empty values when the contact has no avatar, and callers treat that as "skip". The
     * URL and the image bytes are added only when non-empty.
     */
    private ContentValues getImageContactValues(Contact contact) {
    	ContentValues cv = new ContentValues();
    	Avatar temp = contact.getAvatar();
    	if (temp != null) {
    		long contactId = contact.getContactId();
    		String avatarUrl = temp.getServerAvatarURL();
    		byte[] image = temp.getMomoAvatarImage();
    		cv.put("contact_id", contactId);
    		if (avatarUrl != null && !"".equals(avatarUrl)) {
    			cv.put("server_avatar_url", avatarUrl);
    		}
    		if (image != null && image.length > 0) {
    			cv.put("momo_avatar_image", image);
    		}
    	}
    	return cv;
    }


    /**
     * contactRowId goes into contact_row_id, the column that reads match against the contact id.
     */
    private ContentValues getDataContactValues(long contactRowId, String label, String value, int property,
            int identifier) {
        ContentValues cv = new ContentValues();
        cv.put("contact_row_id", contactRowId);
        cv.put(COLUMN_LABEL, label);
        cv.put(COLUMN_VALUE, value);
        cv.put(COLUMN_PROPERTY, property);
        cv.put(COLUMN_IDENTIFIER, identifier);
        return cv;
    }

    /**
     * Returns the contact_id of the first row with this uid. It returns -1 when no row matches or
     * the query fails.
     */
    public long getContactIdByUID(long uid) {
        String selection = "select " + COLUMN_CONTACT_ID + " from " + CONTACT_TABLE_NAME + " where " + COLUMN_UID + " = " + uid + " ;";
        Cursor cursor = null;
        long contactId = -1;
        try {
            mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery(selection, null);
            if (cursor.moveToNext()) {
                contactId = cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactId;
    }
    
    /**
     * True if any contact row with this uid has is_friend exactly 1. No matching row gives false,
     * and so does a value of 2, which retrieveContactFromCursor would still read as a friend.
     */
    public boolean checkFriendByUID(long uid) {
        String selection = "select " + COLUMN_IS_FRIEND + " from " + CONTACT_TABLE_NAME + " where " + COLUMN_UID + " = " + uid + " ;";
        Cursor cursor = null;
        boolean is_friend = false;
        try {
            mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery(selection, null);
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == 1) {
                    is_friend = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return is_friend;
    }
}
