/*
 * Holds one SMS or MMS message as read from a combined message query, plus display state such as
 * cached formatted text and highlight pattern. PROJECTION names the queried columns, the COLUMN_
 * constants are positions within it, and ColumnsMap carries the same positions as mutable
 * defaults. isOutgoingMessage derives direction from mType and mBoxId. MSConvManager reads this
 * direction and the box id to build chat items.
 */
package cn.com.nd.momo.im.buss;

import android.net.Uri;

import com.android.mms.data.Contact;
import com.android.mms.model.SlideshowModel;

import java.util.regex.Pattern;

public class MessageItem {
    /**
     * "date", "read" and "locked" each appear twice. The SMS constants point at the first
     * occurrence, and COLUMN_MMS_DATE, COLUMN_MMS_READ and COLUMN_MMS_LOCKED point at the second,
     * so reordering entries shifts every index below.
     */
    static final String[] PROJECTION = new String[]{
            "transport_type", "_id",
            "thread_id", "address", "body", "date", "read",
            "type", "status", "locked", "error_code",
            "sub", "sub_cs", "date", "read", "m_type",
            "msg_box", "d_rpt", "rr",
            "err_type", "locked"
    };
    static final int COLUMN_MSG_TYPE = 0;
    static final int COLUMN_ID = 1;
    static final int COLUMN_THREAD_ID = 2;
    // These indices are dependent on PROJECTION being defined above.
    static final int COLUMN_SMS_ADDRESS = 3;
    static final int COLUMN_SMS_BODY = 4;
    static final int COLUMN_SMS_DATE = 5;
    static final int COLUMN_SMS_READ = 6;
    static final int COLUMN_SMS_TYPE = 7;
    static final int COLUMN_SMS_STATUS = 8;
    static final int COLUMN_SMS_LOCKED = 9;
    static final int COLUMN_SMS_ERROR_CODE = 10;
    static final int COLUMN_MMS_SUBJECT = 11;
    static final int COLUMN_MMS_SUBJECT_CHARSET = 12;
    static final int COLUMN_MMS_DATE = 13;
    static final int COLUMN_MMS_READ = 14;
    static final int COLUMN_MMS_MESSAGE_TYPE = 15;
    static final int COLUMN_MMS_MESSAGE_BOX = 16;
    static final int COLUMN_MMS_DELIVERY_REPORT = 17;
    static final int COLUMN_MMS_READ_REPORT = 18;
    static final int COLUMN_MMS_ERROR_TYPE = 19;
    static final int COLUMN_MMS_LOCKED = 20;

    /**
     * Must be "sms" or "mms" for isSms, isMms and isOutgoingMessage to give a meaningful answer,
     * and must be non-null before they are called.
     */
    String mType;
    long mMsgId;
    long mThreadId;
    long mTimeStamp;
    /**
     * Mailbox number read by isOutgoingMessage. MSConvManager also treats box 5 on an outgoing
     * message as a failed send.
     */
    int mBoxId;


    public DeliveryStatus getDeliveryStatus() {
        return mDeliveryStatus;
    }

    public void setDeliveryStatus(DeliveryStatus mDeliveryStatus) {
        this.mDeliveryStatus = mDeliveryStatus;
    }

    /**
     * Stays null until setDeliveryStatus is called, since neither constructor sets it.
     */
    DeliveryStatus mDeliveryStatus;


    boolean mReadReport;
    boolean isRead;
    boolean mLocked;

    String mAddress;
    Contact mContact;
    String mBody;

    String mTextContentType;
    Pattern Highlight = null;
    /**
     * Filled by callers through setCacheFormattedMessage; nothing here invalidates it when mBody
     * changes.
     */
    CharSequence mCacheFormattedMessage;    // Formatted message text cache
    int mLastSendingState;

    Uri mMessageUri;
    int mMessageType;
    int mAttachmentType;
    String mStubject;
    SlideshowModel mSlideshow;
    int mMessageSize;
    int mErrorType;
    int mErrorCode;

    /**
     * Sets only the id, and every other field keeps its Java default until set.
     */
    public MessageItem(long msgId) {
        this.mMsgId = msgId;
    }

    public MessageItem() {

    }

    public long getThreadId() {
        return mThreadId;
    }

    public void setThreadId(long mThreadId) {
        this.mThreadId = mThreadId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public long getMsgId() {
        return mMsgId;
    }

    public void setMsgId(long mMsgId) {
        this.mMsgId = mMsgId;
    }

    public int getBoxId() {
        return mBoxId;
    }

    public void setBoxId(int mBoxId) {
        this.mBoxId = mBoxId;
    }

    /**
     * Returns mReadReport, the flag stored by setReadReport.
     */
    public boolean ismReadReport() {
        return mReadReport;
    }

    public void setReadReport(boolean mReadReport) {
        this.mReadReport = mReadReport;
    }

    /**
     * MSConvManager uses this to set state 0 for unread and 1 for read incoming messages.
     */
    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setLocked(boolean mLocked) {
        this.mLocked = mLocked;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public Contact getContact() {
        return mContact;
    }

    public void setContact(Contact mContact) {
        this.mContact = mContact;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public String getTextContentType() {
        return mTextContentType;
    }

    public void setTextContentType(String mTextContentType) {
        this.mTextContentType = mTextContentType;
    }

    public Pattern getHighlight() {
        return Highlight;
    }

    public void setHighlight(Pattern highlight) {
        Highlight = highlight;
    }

    public CharSequence getCacheFormattedMessage() {
        return mCacheFormattedMessage;
    }

    public void setCacheFormattedMessage(CharSequence mCacheFormattedMessage) {
        this.mCacheFormattedMessage = mCacheFormattedMessage;
    }

    public int getLastSendingState() {
        return mLastSendingState;
    }

    public void setLastSendingState(int mLastSendingState) {
        this.mLastSendingState = mLastSendingState;
    }

    public Uri getMessageUri() {
        return mMessageUri;
    }

    public void setMessageUri(Uri mMessageUri) {
        this.mMessageUri = mMessageUri;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(int mMessageType) {
        this.mMessageType = mMessageType;
    }

    public int getAttachmentType() {
        return mAttachmentType;
    }

    public void setAttachmentType(int mAttachmentType) {
        this.mAttachmentType = mAttachmentType;
    }

    public String getStubject() {
        return mStubject;
    }

    public void setStubject(String mStubject) {
        this.mStubject = mStubject;
    }

    public SlideshowModel getSlideshow() {
        return mSlideshow;
    }

    public void setSlideshow(SlideshowModel mSlideshow) {
        this.mSlideshow = mSlideshow;
    }

    public int getMessageSize() {
        return mMessageSize;
    }

    public void setMessageSize(int mMessageSize) {
        this.mMessageSize = mMessageSize;
    }

    public int getErrorType() {
        return mErrorType;
    }

    public void setErrorType(int mErrorType) {
        this.mErrorType = mErrorType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int mErrorCode) {
        this.mErrorCode = mErrorCode;
    }

    /**
     * For MMS, any box but 1 counts as outgoing. For SMS, only boxes 2, 4, 5 and 6 do. Any other
     * type yields false. For example, box 3 is outgoing for MMS but not for SMS. The SMS check
     * runs second, but the two type tests cannot both hold.
     */
    public boolean isOutgoingMessage() {
        boolean res = false;
        if (isMms()) {
            // box 1 is the inbox
            if (mBoxId == 1) {
                res = false;
            } else {
                res = true;
            }
        }

        if (isSms()) {
            if (mBoxId == 2 ||
                    mBoxId == 4 ||
                    mBoxId == 5 ||
                    mBoxId == 6) {
                res = true;
            } else {
                res = false;
            }
        }

        return res;
    }

    public boolean isMms() {
        // Case-sensitive, so "MMS" does not match, and a null mType throws NullPointerException.
        return mType.equals("mms");
    }

    public boolean isSms() {
        return mType.equals("sms");
    }



    /**
     * Defaults mirror the COLUMN_ constants. Every field starts at its matching COLUMN_ index
     * until assigned.
     */
    public static class ColumnsMap {
        public int mColumnMsgType = COLUMN_MSG_TYPE;
        public int mColumnMsgId = COLUMN_ID;
        public int mColumnSmsAddress = COLUMN_SMS_ADDRESS;
        public int mColumnSmsBody = COLUMN_SMS_BODY;
        public int mColumnSmsDate = COLUMN_SMS_DATE;
        public int mColumnSmsRead = COLUMN_SMS_READ;
        public int mColumnSmsType = COLUMN_SMS_TYPE;
        public int mColumnSmsStatus = COLUMN_SMS_STATUS;
        public int mColumnSmsLocked = COLUMN_SMS_LOCKED;
        public int mColumnSmsErrorCode = COLUMN_SMS_ERROR_CODE;
        public int mColumnMmsSubject = COLUMN_MMS_SUBJECT;
        public int mColumnMmsSubjectCharset = COLUMN_MMS_SUBJECT_CHARSET;
        public int mColumnMmsDate = COLUMN_MMS_DATE;
        public int mColumnMmsRead = COLUMN_MMS_READ;
        public int mColumnMmsMessageType = COLUMN_MMS_MESSAGE_TYPE;
        public int mColumnMmsMessageBox = COLUMN_MMS_MESSAGE_BOX;
        public int mColumnMmsDeliveryReport = COLUMN_MMS_DELIVERY_REPORT;
        public int mColumnMmsReadReport = COLUMN_MMS_READ_REPORT;
        public int mColumnMmsErrorType = COLUMN_MMS_ERROR_TYPE;
        public int mColumnMmsLocked = COLUMN_MMS_LOCKED;
    }

    /**
     * Delivery status of a sent message.
     */
    public enum DeliveryStatus {
        NONE,           // nothing received
        INFO,
        FAILED,         // message could not be delivered
        PENDING,        // waiting for delivery confirmation
        RECEIVED        // received a delivery report
    }
}
