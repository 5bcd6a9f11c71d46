// Stand-in for the AOSP Mms app's com.android.mms.pdu.GenericPdu: only the members this app calls.
// No binary PDU is parsed here: PduPersister fills the PDUs from the mms provider's rows.
package com.android.mms.pdu;

/** Base of the MMS PDUs: the sender and the date (seconds) every loaded PDU carries. */
public class GenericPdu {
    EncodedStringValue mFrom;
    long mDate;
}
