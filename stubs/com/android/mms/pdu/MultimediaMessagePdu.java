// Stand-in for the AOSP Mms app's com.android.mms.pdu.MultimediaMessagePdu: only the members this app calls.
package com.android.mms.pdu;

/** A PDU that carries a message body. */
public class MultimediaMessagePdu extends GenericPdu {
    PduBody mBody;

    public PduBody getBody() {
        return mBody;
    }
}
