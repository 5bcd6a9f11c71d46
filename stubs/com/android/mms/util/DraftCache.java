// Stand-in for the AOSP Mms app's com.android.mms.util.DraftCache: only the members this app calls.
package com.android.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.mms.data.ContactList;
import com.android.mms.data.Telephony;

/** Tells whether a thread has an SMS or MMS draft, asking the providers each time. */
public class DraftCache {
    private static final DraftCache sInstance = new DraftCache();

    private DraftCache() {
    }

    public static DraftCache getInstance() {
        return sInstance;
    }

    public boolean hasDraft(long threadId) {
        Context context = ContactList.appContext();
        if (context == null) {
            return false;
        }
        ContentResolver cr = context.getContentResolver();
        String[] args = { String.valueOf(threadId) };
        return has(cr, Telephony.Sms.Draft.CONTENT_URI, args) || has(cr, Telephony.Mms.Draft.CONTENT_URI, args);
    }

    private static boolean has(ContentResolver cr, Uri uri, String[] args) {
        try {
            Cursor c = cr.query(uri, new String[] { "_id" }, "thread_id=?", args, null);
            if (c == null) {
                return false;
            }
            try {
                return c.getCount() > 0;
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            return false;
        }
    }
}
