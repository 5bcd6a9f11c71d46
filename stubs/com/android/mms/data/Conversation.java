// Stand-in for the AOSP Mms app's com.android.mms.data.Conversation: only the members this app calls.
package com.android.mms.data;

import android.net.Uri;

/** One SMS/MMS thread as read from the threads table. */
public class Conversation {
    public static Uri sAllThreadsUri =
            Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

    /** Column order is relied on by position: 0 id ... 8 attachment. */
    public static String[] ALL_THREADS_PROJECTION = {
        "_id", "date", "message_count", "recipient_ids", "snippet", "snippet_cs", "read", "error", "has_attachment"
    };

    private long mId;
    private long mDate;
    private int mMessageCount;
    private String mSnippet;
    private boolean mRead;
    private boolean mAttachment;
    private int mError;
    private String mReceipents;
    private ContactList mContactList;

    public Conversation() {
    }

    public void setId(long id) { mId = id; }
    public long getId() { return mId; }
    public void setDate(long date) { mDate = date; }
    public long getDate() { return mDate; }
    public void setMessageCount(int count) { mMessageCount = count; }
    public void setSnippet(String snippet) { mSnippet = snippet; }
    public String getSnippet() { return mSnippet; }
    public void setRead(boolean read) { mRead = read; }
    public boolean hasRead() { return mRead; }
    public void setAttachment(boolean attachment) { mAttachment = attachment; }
    public void setError(int error) { mError = error; }
    public int getError() { return mError; }
    /** Space separated canonical address ids (threads.recipient_ids). */
    public void setReceipents(String ids) { mReceipents = ids; }
    public String getReceipents() { return mReceipents; }
    public void setContactList(ContactList list) { mContactList = list; }
    public ContactList getContactList() { return mContactList; }
}
