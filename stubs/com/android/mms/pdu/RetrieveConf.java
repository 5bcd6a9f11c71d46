// Stand-in for the AOSP Mms app's com.android.mms.pdu.RetrieveConf: only the members this app calls.
package com.android.mms.pdu;

/** A received (downloaded) MMS, m_type 132. */
public class RetrieveConf extends MultimediaMessagePdu {
    public EncodedStringValue getFrom() {
        return mFrom;
    }

    /** Seconds since the epoch. */
    public long getDate() {
        return mDate;
    }
}
