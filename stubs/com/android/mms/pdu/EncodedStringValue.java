// Stand-in for the AOSP Mms app's com.android.mms.pdu.EncodedStringValue: only the members this app calls.
package com.android.mms.pdu;

import java.io.UnsupportedEncodingException;

/** Bytes with their MIBenum charset (as stored in the mms provider's *_cs columns). */
public class EncodedStringValue {
    private final int mCharset;
    private final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharset = charset;
        mData = data == null ? new byte[0] : data;
    }

    public String getString() {
        try {
            return new String(mData, charsetName(mCharset));
        } catch (UnsupportedEncodingException e) {
            try {
                return new String(mData, "iso-8859-1");
            } catch (UnsupportedEncodingException impossible) {
                return new String(mData);
            }
        }
    }

    private static String charsetName(int mib) {
        switch (mib) {
        case 0: return "iso-8859-1"; // any charset: the raw bytes
        case 3: return "us-ascii";
        case 4: return "iso-8859-1";
        case 17: return "Shift_JIS";
        case 113: return "GBK";
        case 1000: return "UTF-16BE"; // ISO-10646-UCS-2
        case 1015: return "UTF-16";
        case 2025: return "GB2312";
        case 2026: return "Big5";
        default: return "utf-8"; // 106 and anything unknown
        }
    }
}
