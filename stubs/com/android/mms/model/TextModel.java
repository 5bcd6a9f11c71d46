// Stand-in for the AOSP Mms app's com.android.mms.model.TextModel: only the members this app calls.
package com.android.mms.model;

import android.net.Uri;

public class TextModel extends MediaModel {
    private final String mText;

    TextModel(Uri uri, String contentType, String text) {
        super(uri, contentType);
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
