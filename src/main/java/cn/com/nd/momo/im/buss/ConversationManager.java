/*
 * Reads and updates SMS/MMS conversation threads through the platform telephony content provider.
 * getConversationList turns each thread row into a Conversation, newest first, and hides threads
 * whose messages in the shared MoSmsCache are all marked parsed. The other methods delete a thread
 * or set unread inbox messages to read, each counting matching rows first so an update runs only
 * when something is unread.
 */
package cn.com.nd.momo.im.buss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.nd.momo.api.util.Log;

import com.android.mms.data.ContactList;
import com.android.mms.data.Conversation;
import com.android.mms.data.Telephony;
import com.android.mms.util.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ConversationManager {
    
    private static final String TAG = "ConversationManager";
    
    public static ArrayList<Conversation>  getConversationList(Context context){
        
        // Sorting by date descending puts the newest thread first in the returned list.
        Cursor c = context.getContentResolver().query(
                Conversation.sAllThreadsUri, Conversation.ALL_THREADS_PROJECTION, null, null, "date DESC");
        ArrayList<Conversation>  lstConv = new ArrayList<Conversation>();
        
        // A missing cursor yields an empty list rather than null.
        if (c == null){
            return lstConv;
        } else {
            MoSmsCache moSmsCache = MoSmsCache.getInstance();
            // The cache map is keyed by thread id; a thread with no entry in it is always listed.
            HashMap<Long, ArrayList<MoSmsCache.MoSms>> map = moSmsCache.getMoSmsMap();
            
            Conversation conv;
            while (c.moveToNext()) {
                conv = fillData2Conv(c);
                // A thread is kept if the cache has no entry for it or at least one of its cached
                // messages is still unparsed; a thread whose cached messages are all parsed is
                // dropped.
                long threadId = conv.getId();
                
                //mo消息已全部解析的会话不显示
                if (!map.containsKey(threadId) || ContainUnParseMoSms(threadId)) {
                    lstConv.add(conv);
                }
                
            }
            
            c.close();
            return lstConv;
        }
    }

    public static boolean deleteConversationList(Context context, 
            long thread_id, boolean deleteLocked) {
        // The thread URI addresses every message in that conversation.
        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, thread_id);
        // With deleteLocked false, only messages with locked=0 are removed; a null selection
        // removes locked ones too.
        String where = deleteLocked ? null : "locked=0";
        int delCount = context.getContentResolver().delete(uri, where, null);

        return  delCount >= 0;
    }

    public static void markRead(Context context, long threadId) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] {
                Telephony.Mms._ID, Telephony.Mms.READ
        };
        
        // Counts the thread's unread rows first and updates only when the count is non-zero, so an
        // already-read thread costs no write and no log line.
        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
        String selection = new String("(" + Telephony.BaseMmsColumns.READ + "=0)");

        Cursor cursor = resolver.query(uri, projection, selection, null, null);

        // Stays 0 when the provider returns no cursor, and then nothing is updated.
        int unreadCount = 0;
        if (cursor != null) {
            try {
                unreadCount = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        if (unreadCount != 0) {
            Log.d(TAG, "mark Thread (Thread ID :" + threadId + ") AS READ");
            // The update reuses the READ=0 selection, so only unread messages in this thread are
            // touched.
            ContentValues values = new ContentValues(2);
            values.put(Telephony.Mms.READ, 1);
            resolver.update(uri, values, selection, null);
        }
    }
    
    /**
     * Mark all SMS and MMS inbox messages as read.
     */
    public void markAllRead(Context context) {
        // SMS and MMS live behind separate provider URIs, so each inbox is marked in its own step,
        // SMS first.
        markAllSmsMessageRead(context);
        markAllMmsMessageRead(context);
    }
    
    private static void markAllSmsMessageRead(Context context) {
        // mark all sms as read
        String seenProjection[] = new String[] { Telephony.Sms.READ };
        String selection = Telephony.Sms.READ + "=0";

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Telephony.Sms.Inbox.CONTENT_URI,
                seenProjection, selection, null, null);
        // Same count-then-update pattern as markRead: a missing cursor or zero unread SMS leaves
        // the inbox untouched.
        int count = 0;
        if (c != null) {
            try {
                count = c.getCount();
            } finally {
                c.close();
            }
        }
        if (count != 0) {
            Log.d(TAG, "mark " + count + " SMS msg as read");
            ContentValues values = new ContentValues(1);
            values.put(Telephony.Sms.READ, 1);
            cr.update(Telephony.Sms.Inbox.CONTENT_URI, values, Telephony.Sms.READ + "=0", null);
        }
    }
    
    private static void markAllMmsMessageRead(Context context) {
        // mark all MMS as read
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] {
                Telephony.Mms.READ};
        String selection = Telephony.BaseMmsColumns.READ + "=0";
        Cursor c = resolver.query(Telephony.Mms.Inbox.CONTENT_URI, projection, selection, null, null);
        // Mirrors the SMS step on the MMS inbox; the update is skipped when no unread MMS is
        // found.
        int count = 0;
        if (c != null) {
            try {
                count = c.getCount();
            } finally {
                c.close();
            }
        }
        if (count != 0) {
            Log.d(TAG, "mark " + count + " MMS msg as read");
            
            ContentValues values = new ContentValues(1);
            values.put(Telephony.Mms.READ, 1);
            resolver.update(Telephony.Mms.Inbox.CONTENT_URI, values, Telephony.Mms.READ + "=0", null);
            
        }
    }
    
    private static Conversation fillData2Conv(Cursor c) {
        
        // Column indexes follow Conversation.ALL_THREADS_PROJECTION as 0 id, 1 date, 2 message
        // count, 3 recipient ids, 4 snippet, 5 snippet charset, 6 read, 7 error, 8 attachment;
        // reordering that projection breaks this mapping.
        Conversation conv = new Conversation();
        conv.setId(c.getLong(0));
        conv.setDate(c.getLong(1));
        conv.setMessageCount(c.getInt(2));
        
        // Decode the snippet with its charset
        String snippet = c.getString(4);
        int charset = c.getInt(5);
        // The snippet is decoded with its stored charset; an empty or null result is replaced by a
        // no-subject placeholder.
        snippet = MessageUtils.extractEncStr(snippet, charset);
        if (TextUtils.isEmpty(snippet)){
            snippet = "（无主题）";
        }
        
        conv.setSnippet(snippet);
        // Read and attachment flags count as true only when stored as 1.
        conv.setRead(c.getInt(6) == 1);
        conv.setAttachment(c.getInt(8) == 1);
        conv.setError(c.getInt(7));
        conv.setReceipents(c.getString(3));
        conv.setContactList(ContactList.getByIds(conv.getReceipents(), true));
        
        return conv;
    }
    
    /**
     * 是否还有未解析的mo消息
     * 
     * @param threadId
     * 
     */
    private static boolean ContainUnParseMoSms(long threadId) {
        MoSmsCache moSmsCache = MoSmsCache.getInstance();
        HashMap<Long, ArrayList<MoSmsCache.MoSms>> map = moSmsCache.getMoSmsMap();
        // Returns true as soon as one cached message for the thread is unparsed, false when every
        // one is parsed or the list is empty, and true when the cache has no map.
        if(null != map) {
            ArrayList<MoSmsCache.MoSms> items = map.get(threadId);
            for(MoSmsCache.MoSms item : items){
                if (!(item.isParse())){
                    return true;
                }
            
            }
            return false;
        }
        
        return true;
    }
    
    
}
