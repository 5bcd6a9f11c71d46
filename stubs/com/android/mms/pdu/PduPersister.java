// Stand-in for the AOSP Mms app's com.android.mms.pdu.PduPersister: only the members this app calls.
// load() builds the PDU from the mms provider's pdu, addr and part rows; no binary PDU is parsed.
package com.android.mms.pdu;

import java.io.UnsupportedEncodingException;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.mms.exception.MmsException;

public class PduPersister {
    private static final int TYPE_FROM = 137;
    private final ContentResolver mResolver;

    private PduPersister(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * A new persister is made on every call in this stub, unlike the Mms app, which keeps one
     * shared instance and replaces it only when the context differs.
     */
    public static PduPersister getPduPersister(Context context) {
        return new PduPersister(context);
    }

    /** The provider keeps raw PDU strings byte for byte as ISO-8859-1. */
    public static byte[] getBytes(String data) {
        try {
            return data.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }

    /** uri is content://mms/<id>. m_type 130 gives NotificationInd, 132 RetrieveConf, 128 SendReq. */
    public GenericPdu load(Uri uri) throws MmsException {
        Cursor c = uri == null ? null : mResolver.query(uri,
                new String[] { "m_type", "date", "ct_l", "m_size", "exp" }, null, null, null);
        if (c == null) {
            throw new MmsException("Bad uri: " + uri);
        }
        GenericPdu pdu;
        try {
            if (!c.moveToFirst()) {
                throw new MmsException("Bad uri: " + uri);
            }
            int type = c.getInt(0);
            if (type == 130) {
                NotificationInd ind = new NotificationInd();
                String location = c.getString(2);
                ind.mContentLocation = location == null ? new byte[0] : getBytes(location);
                ind.mMessageSize = c.getLong(3);
                ind.mExpiry = c.getLong(4);
                pdu = ind;
            } else if (type == 132 || type == 128) {
                MultimediaMessagePdu msg = type == 132 ? new RetrieveConf() : new SendReq();
                msg.mBody = loadBody(uri);
                pdu = msg;
            } else {
                // Delivery reports (134) and read reports (135, 136) also reach this throw in this
                // stub, whereas the Mms app's PduPersister loads them.
                throw new MmsException("Unsupported PDU type: " + type);
            }
            pdu.mDate = c.getLong(1);
        } finally {
            c.close();
        }
        pdu.mFrom = loadFrom(uri);
        return pdu;
    }

    /** The sender is the addr row of type 137; an empty value when there is none. */
    private EncodedStringValue loadFrom(Uri uri) {
        Cursor c = mResolver.query(Uri.withAppendedPath(uri, "addr"),
                new String[] { "address", "charset", "type" }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (c.getInt(2) == TYPE_FROM && c.getString(0) != null) {
                        return new EncodedStringValue(c.getInt(1), getBytes(c.getString(0)));
                    }
                }
            } finally {
                c.close();
            }
        }
        // With no sender row this stub gives an empty value, unlike the Mms app, where the PDU
        // then has no sender and getFrom returns null.
        return new EncodedStringValue(106, new byte[0]);
    }

    private PduBody loadBody(Uri uri) {
        PduBody body = new PduBody();
        Cursor c = mResolver.query(Uri.withAppendedPath(uri, "part"),
                new String[] { "_id", "ct", "text" }, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                body.mParts.add(new PduBody.Part(c.getString(1),
                        Uri.parse("content://mms/part/" + c.getLong(0)), c.getString(2)));
            }
            c.close();
        }
        return body;
    }
}
