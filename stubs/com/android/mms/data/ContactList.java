// Stand-in for the AOSP Mms app's com.android.mms.data.ContactList: only the members this app calls.
package com.android.mms.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

/** The recipients of a thread. */
public class ContactList extends ArrayList<Contact> {
    private static final String TAG = "ContactList";
    private static final Uri CANONICAL_ADDRESSES = Uri.parse("content://mms-sms/canonical-addresses");

    /**
     * Resolves the space separated canonical address ids of a thread (threads.recipient_ids) to
     * contacts, in the order given. With canBlock the names are looked up in the phone's contacts
     * as well; otherwise names stay null. Ids without an address are skipped.
     */
    public static ContactList getByIds(String spaceSeparatedRecipientIds, boolean canBlock) {
        ContactList list = new ContactList();
        Context context = appContext();
        if (context == null || spaceSeparatedRecipientIds == null) {
            return list;
        }
        ContentResolver cr = context.getContentResolver();
        Map<String, String> addresses = new HashMap<String, String>();
        try {
            Cursor c = cr.query(CANONICAL_ADDRESSES, new String[] { "_id", "address" }, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    addresses.put(String.valueOf(c.getLong(0)), c.getString(1));
                }
                c.close();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "canonical addresses: " + e);
        }
        for (String id : spaceSeparatedRecipientIds.trim().split("\\s+")) {
            String number = addresses.get(id);
            if (number != null) {
                list.add(new Contact(canBlock ? lookupName(cr, number) : null, number));
            }
        }
        return list;
    }

    private static String lookupName(ContentResolver cr, String number) {
        try {
            Cursor c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (c != null) {
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "name lookup: " + e);
        }
        return null;
    }

    /** Callers (here and in DraftCache) pass no Context, so the running application's one is used. */
    public static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
