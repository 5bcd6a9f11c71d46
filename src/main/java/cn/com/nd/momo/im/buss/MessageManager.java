/*
 * Reads, writes and sends SMS and MMS messages through the platform telephony content providers,
 * turning cursor rows into MessageItem objects. The list and single-message readers query a thread
 * URI with MessageItem.PROJECTION, read each row's message-type column, and hand the row to
 * fillSms or fillMms. fillMms also loads the stored PDU through PduPersister to get the sender,
 * body, size and time. The draft helpers work on rows under the SMS draft URI, and getDraftItem
 * checks DraftCache before querying both draft tables. sendSMs passes text to SmsManager with a
 * broadcast PendingIntent whose request code comes from a shared static counter, and the search
 * methods collect thread ids or message records from the combined search URI.
 */
package cn.com.nd.momo.im.buss;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;

import cn.com.nd.momo.activity.GlobalContactList;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.types.ChatLocal;

import com.android.mms.data.Contact;
import com.android.mms.data.Telephony;
import com.android.mms.exception.MmsException;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.TextModel;
import com.android.mms.pdu.EncodedStringValue;
import com.android.mms.pdu.MultimediaMessagePdu;
import com.android.mms.pdu.NotificationInd;
import com.android.mms.pdu.PduPersister;
import com.android.mms.pdu.RetrieveConf;
import com.android.mms.pdu.SendReq;
import com.android.mms.util.DraftCache;
import com.android.mms.util.MessageUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class MessageManager {
	private static final String TAG = "MessageManager";
	
	/**
	 * Shared by every sendSMs call, across threads, through an atomic getAndIncrement. Each send
	 * gets a distinct request code, so getBroadcast creates a new PendingIntent instead of
	 * matching an earlier one with the same action, since extras alone do not make intents differ.
	 */
	private static final AtomicInteger sSendRequestCode = new AtomicInteger(0);
	
	/**
	 * Returns every message of a thread. A threadId of zero or less, or a null cursor, yields an
	 * empty list. A row whose type is neither "sms" nor "mms", including a row whose type column
	 * cannot be read, closes the cursor and throws MmsException, so callers never get a partial
	 * list.
	 */
	public static ArrayList<MessageItem> getMessageList(Context context, long threadId) throws MmsException
	{		
		ArrayList<MessageItem>lstMessageItems;
		if(threadId <= 0)
		{
			return new ArrayList<MessageItem>();
		}
		
		Uri uri = Telephony.Threads.CONTENT_URI.buildUpon()
			.appendPath(String.valueOf(threadId)).build();
		
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(uri, MessageItem.PROJECTION, null, null, null);
		
		// The list is presized to the row count, or to 0 when the query returned no cursor.
		lstMessageItems = new ArrayList<MessageItem>(cursor != null ? cursor.getCount() : 0);
		
		if (cursor != null) 
		{
			MessageItem msgItem = null;
			
			String msgType;
			
			// The column map is built once and its type index is reused for every row.
			MessageItem.ColumnsMap colummsMap = new MessageItem.ColumnsMap();
			
            while (cursor.moveToNext()) 
            {
            	try {
					msgType = cursor.getString(colummsMap.mColumnMsgType);
				} catch (IllegalArgumentException e) {
					// A null type matches neither branch below, so this row ends in the
					// unknown-type exception.
					msgType=null;
					Log.e(TAG, "type column does not exist");
				}
				
				if ("sms".equals(msgType)) 
				{
					msgItem = fillSms(cursor);
				} 
				else if ("mms".equals(msgType)) 
				{
					try {
						msgItem = fillMms(context, cursor);
					} catch (MmsException e) {
						// The cursor is closed before rethrowing because the exception skips the
						// close after the loop.
						cursor.close();
						throw e;
					}
				} 
				else 
				{
					cursor.close();
					throw new MmsException("Unknown type of the message: " + msgType);
				}
    			
				// The requested thread id replaces any value the fill method set; fillMms does not
				// set it at all.
				msgItem.mThreadId = threadId;
				
				lstMessageItems.add(msgItem);
            }
			
			cursor.close();
		}
		
		return lstMessageItems;
	}
	
	/**
	 * Inserts a draft SMS holding only the body and thread id. It returns the provider's URI for
	 * the new row, which updateSmsDraftItem and deleteDraftItem expect as their uri argument.
	 */
	public static Uri createSmsDraftItem(Context context,long threadId,String content)
	{
		ContentResolver contentResolver = context.getContentResolver();
        
        ContentValues values = new ContentValues();
        values.put("body", content);
        values.put("thread_id", threadId);
	
        return contentResolver.insert(Telephony.Sms.Draft.CONTENT_URI, values);
        
	}

	/**
	 * Changes only the body of the row at uri and returns the number of rows updated.
	 */
	public static int updateSmsDraftItem(Context context,Uri uri,String content)
	{
		ContentResolver contentResolver = context.getContentResolver();
        
        ContentValues values = new ContentValues();
        values.put("body", content);
       
     	return contentResolver.update(uri, values, null, null);
	}
	
	/**
	 * Deletes every row matched by uri, with no selection, and returns the count.
	 */
	public static int deleteDraftItem(Context context,Uri uri)
	{
		 ContentResolver contentResolver = context.getContentResolver();
		return contentResolver.delete(uri,null, null);
	}
	
	/**
	 * When DraftCache reports no draft, a blank MessageItem is returned without querying and
	 * without a thread id. Otherwise the first SMS draft row and then the first MMS draft row for
	 * the thread are read. If both exist, the MMS item replaces the SMS item because it is
	 * assigned second. The thread id is set even when neither query finds a row.
	 */
	public static MessageItem getDraftItem(Context context,long threadId)throws MmsException
	{
		MessageItem msg = new MessageItem();
		if(!DraftCache.getInstance().hasDraft(threadId))
		{
			return msg;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
        String selection = "thread_id=?";
        String[] selectionArgs = new String[] { String.valueOf(threadId) };
          
        Cursor cursor = contentResolver.query(Telephony.Sms.Draft.CONTENT_URI, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) 
            {       
            	msg = fillSms(cursor);
            	msg.mType = "sms";
            }
            cursor.close();
        }

        cursor = contentResolver.query(Telephony.Mms.Draft.CONTENT_URI, null,
                selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) 
            {
            	 try {
            	 	msg = fillMms(context,cursor);
            	 } catch (MmsException e) {
            	 	cursor.close();
            	 	throw e;
            	 }
            	 msg.mType = "mms";
            }
            cursor.close();
        }
        
        msg.mThreadId = threadId;
        return msg;
	}
	
	/**
	 * Works like getMessageList but keeps only messages whose date is strictly greater than
	 * startTime, newest first. The selection is built from a long, so startTime 1000 gives "date >
	 * 1000". A threadId of zero or less, or a null cursor, gives an empty list.
	 */
	public static ArrayList<MessageItem> getMessageItems(Context context,long threadId,long startTime)throws MmsException
	{
		ArrayList<MessageItem> lstMessageItems;
		if(threadId <= 0)
		{
			return new ArrayList<MessageItem>();
		}
		
		Uri uri = Telephony.Threads.CONTENT_URI.buildUpon()
			.appendPath(String.valueOf(threadId)).build();
		
		
		String sortOrder = "date DESC";
		String selection = "date > " + startTime;
		
		ContentResolver contentResolver = context.getContentResolver();
		
		Cursor cursor = contentResolver.query(uri, MessageItem.PROJECTION, selection, null, sortOrder);
		
		lstMessageItems = new ArrayList<MessageItem>();
		
		MessageItem msgItem;
		
		while (cursor != null && cursor.moveToNext())
		{
			// Here the column map is rebuilt for each row.
			MessageItem.ColumnsMap colummsMap = new MessageItem.ColumnsMap();
			
			String msgType = null;
			try {
				msgType = cursor.getString(colummsMap.mColumnMsgType);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "type column does not exist");
			}
			
			if ("sms".equals(msgType)) 
			{
				msgItem = fillSms(cursor);
			} 
			else if ("mms".equals(msgType)) 
			{
				try {
					msgItem = fillMms(context, cursor);
				} catch (MmsException e) {
					cursor.close();
					throw e;
				}
			} 
			else 
			{
				cursor.close();
				throw new MmsException("Unknown type of the message: " + msgType);
			}
			msgItem.mThreadId = threadId;
			lstMessageItems.add(msgItem);
		}
		
		if (cursor != null)
			cursor.close();
		
		return lstMessageItems;
	}
	
	/**
	 * Returns the newest message of a thread. "LIMIT 1" is appended to the sort order, so the
	 * provider returns at most one row. With no row, the result is a blank item that carries only
	 * the thread id. A threadId of zero or less returns a blank item without one.
	 */
	public static MessageItem getLastMessageItem(Context context,long threadId)throws MmsException
	{
		MessageItem msgItem = new MessageItem();
		if(threadId <= 0)
		{
			return msgItem;
		}
		Uri uri = Telephony.Threads.CONTENT_URI.buildUpon()
			.appendPath(String.valueOf(threadId)).build();
		
		String sortOrder = "date DESC LIMIT 1";
		
		ContentResolver contentResolver = context.getContentResolver();
		
		Cursor cursor = contentResolver.query(uri, MessageItem.PROJECTION, null, null, sortOrder);
		
		if (cursor != null && cursor.moveToNext()) 
		{	
			// The type is read and dispatched the same way as in the list readers, with the same
			// exception on an unknown type.
			MessageItem.ColumnsMap colummsMap = new MessageItem.ColumnsMap();
	        
			String msgType =null;
			
	        try
	        {
	           	msgType = cursor.getString(colummsMap.mColumnMsgType);
	        } 
	        catch (IllegalArgumentException e) 
	        {
	              Log.e(TAG, "type column does not exist");
	        }
	        		
			if ("sms".equals(msgType)) 
			{
				msgItem = fillSms(cursor);
			} 
			else if ("mms".equals(msgType)) 
			{
				try {
					msgItem = fillMms(context, cursor);
				} catch (MmsException e) {
					cursor.close();
					throw e;
				}
			} 
			else 
			{
				cursor.close();
				throw new MmsException("Unknown type of the message: " + msgType);
			}	
			cursor.close();
		}
		
		msgItem.mThreadId = threadId;
		return msgItem;
	}
	
	/**
	 * When deleteLocked is false, the selection "locked=0" keeps locked messages. The result is
	 * true only when exactly one row was deleted, so a uri matching two deletable rows returns
	 * false.
	 */
	public static boolean deleteMessage(Context context,Uri uri,boolean deleteLocked)
	{
		return context.getContentResolver().delete(
                uri,
                deleteLocked ? null : "locked=0", null) == 1;
	}
	
	/**
	 * Splits content into parts with divideMessage and sends them to phoneNumber. The broadcast
	 * intent carries the number, the full content, the thread id and the chat as JSON. A null chat
	 * is replaced by a ChatLocal wrapping a new Chat so the JSON step still runs. On JSONException
	 * the chat extra is left out and sending goes on. No delivery intents are passed, and the
	 * method returns null in every case.
	 */
	public static Uri sendSMs(Context context,String phoneNumber,String content,long threadId,ChatLocal chat)
	{
		SmsManager smsMng = SmsManager.getDefault();
		
		ArrayList<String> messages = smsMng.divideMessage(content);
		
		Intent itStart = new Intent("momo.sms.action.send");
		itStart.putExtra("phone_number", phoneNumber);
		itStart.putExtra("content", content);
		itStart.putExtra("thread_id", threadId);
		if(chat==null)
		{
			chat=new ChatLocal(new Chat());
		}
		
		try {
			itStart.putExtra("chat", new ChatParser().toJSONObject(chat.getChat()).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		int requestCode = sSendRequestCode.getAndIncrement();
		// One PendingIntent is built with a per-send request code and FLAG_ONE_SHOT. It is the only entry
		// in sentIntents, however many parts divideMessage returns.
		PendingIntent itPendingSent=PendingIntent.getBroadcast(context, requestCode, itStart, PendingIntent.FLAG_ONE_SHOT);
		ArrayList<PendingIntent> sentIntents=new ArrayList<PendingIntent>(messages.size());
		sentIntents.add(itPendingSent);
		
		
		smsMng.sendMultipartTextMessage(phoneNumber, null, messages, sentIntents, null);
			
		return null;
	}
	
	/**
	 * Reads the first row at uri and fills it by the URI's authority.
	 */
	public static MessageItem getMmsSms(Context context,Uri uri)
	{
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);
		MessageItem msg = null;
		
		if (cursor != null && cursor.moveToNext())
		{
			// The handler is chosen by the URI's authority. For any other authority, for an MMS
			// that cannot be loaded, or when no row matches, the result is null.
			if(uri.getAuthority().equals(Telephony.Sms.CONTENT_URI.getAuthority()))
			{
				msg = fillSms(cursor);
			}
			else if(uri.getAuthority().equals(Telephony.Mms.CONTENT_URI.getAuthority()))
			{
				try {
					msg = fillMms(context, cursor);
					// fillMms leaves the thread id unset, so it is read from the row here. An
					// IllegalArgumentException from a missing column is not caught by the
					// MmsException handler.
					msg.mThreadId = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id"));
				} catch (MmsException e) {
					Log.e(TAG, "mms: " + e);
				}
			}
			else
			{
				Log.e(TAG, "error uri");
			}
			
			cursor.close();
		}
		return msg;
	}
	
	/**
	 * Sets read to 1 on every row matched by uri.
	 */
	public static void markRead(Context context,Uri uri)
	{
		ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("read", 1);
        contentResolver.update(uri, values, null, null);
	}
	
	/**
	 * Marks every SMS row and every MMS row read with two updates that have no selection.
	 */
	public static void markAllRead(Context context)
	{
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
        values.put("read", 1);
		cr.update(Telephony.Sms.CONTENT_URI, values, null, null);
		cr.update(Telephony.Mms.CONTENT_URI, values, null, null);
	}
	
	/**
	 * Builds an SMS MessageItem from the cursor's current row. Each column is read in its own try
	 * block, so a missing column is logged and leaves that field at its default while the other
	 * fields still fill. The message URI is the SMS content URI plus _id, so _id 42 gives that URI
	 * with "/42" appended.
	 */
	private static MessageItem fillSms(Cursor cursor)
	{
		MessageItem msgItem = new MessageItem();
        
        msgItem.mType = "sms";
        
        
        try
        {
        	msgItem.mMsgId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        	msgItem.mMessageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgItem.mMsgId);
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "_id column does not exist");
		}
        
        try
        {
        	msgItem.mThreadId = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "thread_id column does not exist");
		}
        
        try 
        {
        	msgItem.mAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        	// The display name comes from GlobalContactList by address and is paired with the
        	// address in a Contact.
        	String name = GlobalContactList.getInstance().getContactNameByMobile(msgItem.mAddress);
        	Contact contact = new Contact(name, msgItem.mAddress);
        	msgItem.setContact(contact);
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "address column does not exist");
		}
        
        try 
        {
        	// Only a stored 1 counts as read; every other value gives false.
        	msgItem.isRead = 1 == cursor.getInt(cursor.getColumnIndexOrThrow("read"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "address column does not exist");
		}
        
        
        try 
        {
					
            // The tests run in order, so 200 passes the >= 128 test and is FAILED, 100 fails it
            // and is PENDING, and 0 or any negative value other than -1 is RECEIVED.
            long stauts=cursor.getLong(cursor.getColumnIndexOrThrow("status"));
        	
            // -1: no status; 128 and above: failed; 64 and above: pending
            if (stauts == -1L) 
            {
            	msgItem.mDeliveryStatus = MessageItem.DeliveryStatus.NONE;
            } 
            else if (stauts >= 128L) 
            {
            	msgItem.mDeliveryStatus = MessageItem.DeliveryStatus.FAILED;
            } 
            else if (stauts >= 64L) 
            {
            	msgItem.mDeliveryStatus = MessageItem.DeliveryStatus.PENDING;
            } 
            else
            {
            	msgItem.mDeliveryStatus = MessageItem.DeliveryStatus.RECEIVED;
            }
        } 
        catch (IllegalArgumentException e) 
        {
	         Log.e(TAG, "status column does not exist");
	    }
        
        try 
        {
        	// For SMS the box id comes from the "type" column; fillMms reads it from "msg_box"
        	// instead.
        	msgItem.mBoxId = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "type column does not exist");
		}
        
        try 
        {
        	msgItem.mStubject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "subject column does not exist");
		}
        
        try 
        {
        	msgItem.mBody = cursor.getString(cursor.getColumnIndexOrThrow("body"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "body column does not exist");
		}

        try 
        {
        	// Only exactly 1 counts as locked here, while fillMms treats any nonzero value as
        	// locked.
        	msgItem.mLocked = 1==cursor.getInt(cursor.getColumnIndexOrThrow("locked"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.w(TAG, "body column does not exist");
		}
        
        try 
        {
        	msgItem.mErrorCode = cursor.getInt(cursor.getColumnIndexOrThrow("error_code"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.w(TAG, "error_code column does not exist");
		}
		
		try 
		{
			msgItem.mTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
		} 
		catch (IllegalArgumentException e) 
		{
			Log.e(TAG, "date column does not exist");
		}
		
		return msgItem;
	}
	
	/**
	 * Builds an MMS MessageItem from the row's columns, then loads the PDU at mMessageUri through
	 * PduPersister. An MmsException from load propagates, and the callers close their cursor. Type
	 * 130 takes its sender, content location, declared size and expiry time from the notification.
	 * Any other type builds a SlideshowModel from the PDU body and uses it for the attachment
	 * type, the text and the size. Type 132 is cast to RetrieveConf for the sender, and every
	 * other type is cast to SendReq with address "self".
	 */
	private static MessageItem fillMms(Context context,Cursor cursor) throws MmsException
	{
		MessageItem msgItem = new MessageItem();
		
		 msgItem.mType = "mms";
		 
		 try 
        {
			msgItem.mMsgId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			msgItem.mMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgItem.mMsgId);
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "_id column does not exist");
		}
        
		try 
        {
			msgItem.isRead = 1 == cursor.getInt(cursor.getColumnIndexOrThrow("read"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "read column does not exist");
		}

		try 
        {
			msgItem.mBoxId = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "box id column does not exist");
		}

		try 
        {
			msgItem.mMessageType = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.e(TAG, "type column does not exist");
		}
		
		try 
        {
			msgItem.mErrorType = cursor.getInt(cursor.getColumnIndexOrThrow("err_type"));
		} 
        catch (IllegalArgumentException e) 
        {
			Log.w(TAG, "error_type column does not exist");
		}

		try 
		{
			// Both columns share one try block, so if either is missing the subject is skipped. An
			// empty or null subject leaves mStubject unset. Otherwise the text is decoded with the
			// charset stored in sub_cs.
			String subject = cursor.getString(cursor.getColumnIndexOrThrow("sub"));
			int subjectCS = cursor.getInt(cursor.getColumnIndexOrThrow("sub_cs"));
			
			if (!TextUtils.isEmpty(subject)) {
				msgItem.mStubject = new EncodedStringValue(subjectCS, PduPersister.getBytes(subject)).getString();
			}
		} 
		catch (IllegalArgumentException e) 
		{
			Log.e(TAG, "subject or subject_cs column does not exist");
		}
		
		try 
		{
			msgItem.mLocked = 0 != cursor.getInt(cursor.getColumnIndexOrThrow("locked"));
		} 
		catch (IllegalArgumentException e) 
		{
			Log.e(TAG, "locked column does not exist");
		}
		
		PduPersister persister = PduPersister.getPduPersister(context);
		
		// Every branch below assigns timeStamp before it is stored at the end.
		long timeStamp;
		
		// 130: notification indication, 132: retrieved message
		if (130 == msgItem.mMessageType) 
		{
			msgItem.mDeliveryStatus = MessageItem.DeliveryStatus.NONE;
			NotificationInd notifInd = (NotificationInd) persister.load(msgItem.mMessageUri);
			msgItem.mAddress = notifInd.getFrom().getString();
			String name = GlobalContactList.getInstance().getContactNameByMobile(msgItem.mAddress);
			Contact contact = new Contact(name, msgItem.mAddress);
			msgItem.mContact = contact;
			msgItem.mBody = new String(notifInd.getContentLocation());
			msgItem.mMessageSize = (int) notifInd.getMessageSize();
			// PDU times are in seconds and are scaled to milliseconds, so an expiry of 1,000,000
			// becomes 1,000,000,000.
			timeStamp = notifInd.getExpiry() * 1000L;
		} 
		else 
		{
	            MultimediaMessagePdu msg = (MultimediaMessagePdu) persister.load(msgItem.mMessageUri);
	            msgItem.mSlideshow = SlideshowModel.createFromPduBody(context, msg.getBody());
	            msgItem.mAttachmentType = MessageUtils.getAttachmentType(msgItem.mSlideshow);
	            
	            if (msgItem.mMessageType == 132) 
	            {
	            	RetrieveConf retrieveConf = (RetrieveConf) msg;
	                
	                msgItem.mAddress = retrieveConf.getFrom().getString();
	                
	                String name = GlobalContactList.getInstance().getContactNameByMobile(msgItem.mAddress);
	            	Contact contact = new Contact(name, msgItem.mAddress);
	                msgItem.mContact = contact;
	                timeStamp = retrieveConf.getDate() * 1000L;
	            } 
	            else 
	            {
	            	msgItem.mAddress = "self";
	            	timeStamp = ((SendReq) msg).getDate() * 1000L;
	            }
	            
	           // Only the first slide supplies the body text and its content type. DRM-protected
	           // text is replaced with a fixed placeholder.
	           SlideModel slide = msgItem.mSlideshow.get(0);
	           if (slide != null && slide.hasText()) {
	               TextModel tm = slide.getText();
	               if (tm.isDrmProtected()) {
	                   msgItem.mBody = "DRM 保护";
	               } else {
	                   msgItem.mBody = tm.getText();
	               }
	               msgItem.mTextContentType = tm.getContentType();
	           }

	           // The size comes from the slideshow model, not from a column.
	           msgItem.mMessageSize = msgItem.mSlideshow.getCurrentMessageSize();

	        }
		msgItem.mTimeStamp = timeStamp;
		
		return msgItem;
	}
	/**
	 * Inserts into the caller's uri with read set to 1. An errorCode other than -1 adds type 5 and
	 * status 128, which fillSms later maps to FAILED because 128 >= 128. With -1 both columns are
	 * left to the provider. The errorCode value itself is not stored.
	 */
	public static Uri insertSms(Context context,Uri uri,String addr,String content,long threadId,int errorCode)
	{
		ContentValues values = new ContentValues();
		
		values.put("address", addr);
		values.put("body", content);
		values.put("read", 1);
		values.put("thread_id", threadId);
		
		// type 5 marks a failed outgoing message
		if(errorCode!=-1)
		{
			values.put("type", 5);
			values.put("status", 128);
			
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		Uri nUri =  contentResolver.insert(uri, values);
	
		return nUri;
	}
	
	 /**
	  * Runs the provider search with searchString as the pattern query parameter and collects the
	  * thread id of each result row, skipping ids of zero or less. Nothing is de-duplicated, so a
	  * thread id that appears in several rows appears that many times.
	  */
	 public static ArrayList<Long> searchSms(Context context,String searchString)
	 {
		 Uri uri = Telephony.MmsSms.SEARCH_URI.buildUpon().appendQueryParameter("pattern", searchString).build();
		 Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		 
		 ArrayList<Long> lstThreadId = new ArrayList<Long>();
		 
		 while(cursor.moveToNext()) 
		 {
			 
			 long threadId = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id"));
			 
			 if(threadId > 0)
				 lstThreadId.add(threadId);
		 }
		 
		 cursor.close();
		 
		 return lstThreadId;
	 }
	 
	 /**
	  * Resolves the search cursor's column indices once. -1 means the column is absent even after
	  * the fallback.
	  */
	 private static class SearchColumns {
	        int threadIndex;
	        int addrIndex;
	        int bodyIndex;
	        int dateIndex;

	        public SearchColumns(Cursor cursor) {
	            threadIndex = cursor.getColumnIndex("thread_id");

	            // Fall back to the search suggestion columns when the plain ones are missing
	            addrIndex = cursor.getColumnIndex("address");
	            if (addrIndex == -1) {
	                addrIndex = cursor.getColumnIndex("suggest_text_1");
	            }

	            bodyIndex = cursor.getColumnIndex("body");
	            if (bodyIndex == -1) {
	                bodyIndex = cursor.getColumnIndex("suggest_text_2");
	            }

	            dateIndex = cursor.getColumnIndex("date");
	            if (dateIndex == -1) {
	                dateIndex = cursor.getColumnIndex("normalized_date");
	            }
	        }
	    }
	
	/**
	 * Runs a search with a fixed pattern. When any of the four needed columns is missing after
	 * fallback, it returns an empty list. It keeps only rows with a positive thread id and an
	 * address starting with "106", copying thread id, address, body and date into MoSms records.
	 */
	public static ArrayList<MoSmsCache.MoSms> searchMomoSms(
			Context context) throws IllegalArgumentException {
		Uri uri = Telephony.MmsSms.SEARCH_URI
				.buildUpon()
				.appendQueryParameter("pattern", "http://m.messenger.example").build();

		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);

		final ArrayList<MoSmsCache.MoSms> searchConversaction = new ArrayList<MoSmsCache.MoSms>();

		// Column indices do not depend on the cursor position, so they are resolved before the
		// first moveToNext.
		SearchColumns columns = new SearchColumns(cursor);

		if (columns.threadIndex == -1 || columns.addrIndex == -1
				|| columns.bodyIndex == -1 || columns.dateIndex == -1) {
			cursor.close();
			return searchConversaction;
		}

		while (cursor.moveToNext()) {
			MoSmsCache.MoSms conv = new MoSmsCache.MoSms();

			long threadId = cursor.getLong(columns.threadIndex);
			String phoneNumber = cursor.getString(columns.addrIndex);
			String body = cursor.getString(columns.bodyIndex);
			long date = cursor.getLong(columns.dateIndex);

			// An address beginning with any other digits is dropped even when its thread id is
			// valid.
			if (threadId > 0 && phoneNumber.startsWith("106")) {
				conv.setThreadId(threadId);
				conv.setPhoneNumber(phoneNumber);
				conv.setBody(body);
				conv.setDate(date);
				searchConversaction.add(conv);
			}
		}
		cursor.close();
		return searchConversaction;
	}
}
