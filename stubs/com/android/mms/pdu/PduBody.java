// Stand-in for the AOSP Mms app's com.android.mms.pdu.PduBody: the parts of a message as the mms provider lists them.
package com.android.mms.pdu;

import java.util.ArrayList;
import java.util.List;

import android.net.Uri;

public class PduBody {
    /** One row of the provider's part table; data is read through dataUri, text parts carry text. */
    public static class Part {
        public final String contentType;
        public final Uri dataUri;
        public final String text;

        Part(String contentType, Uri dataUri, String text) {
            this.contentType = contentType;
            this.dataUri = dataUri;
            this.text = text;
        }
    }

    final List<Part> mParts = new ArrayList<Part>();

    public int getPartsNum() {
        return mParts.size();
    }

    public Part getPart(int index) {
        return mParts.get(index);
    }
}
