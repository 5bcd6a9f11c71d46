// Stand-in for the AOSP Mms app's com.android.mms.pdu.NotificationInd: only the members this app calls.
package com.android.mms.pdu;

/** An MMS that is announced but not downloaded yet, m_type 130. */
public class NotificationInd extends GenericPdu {
    byte[] mContentLocation;
    long mMessageSize;
    long mExpiry;

    public EncodedStringValue getFrom() {
        return mFrom;
    }

    public byte[] getContentLocation() {
        return mContentLocation;
    }

    public long getMessageSize() {
        return mMessageSize;
    }

    /** Seconds since the epoch. */
    public long getExpiry() {
        return mExpiry;
    }
}
