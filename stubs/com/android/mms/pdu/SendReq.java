// Stand-in for the AOSP Mms app's com.android.mms.pdu.SendReq: only the members this app calls.
package com.android.mms.pdu;

/** An outgoing MMS (sent, outbox or draft), m_type 128. */
public class SendReq extends MultimediaMessagePdu {
    /** Seconds since the epoch. */
    public long getDate() {
        return mDate;
    }
}
