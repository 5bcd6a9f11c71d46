// Stand-in for the AOSP Mms app's com.android.mms.model.TextModel: only the members this app calls.
package com.android.mms.model;

public class TextModel {
    private final String mContentType;
    private final String mText;

    TextModel(String contentType, String text) {
        mContentType = contentType;
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public String getContentType() {
        return mContentType;
    }

    public boolean isDrmProtected() {
        return SlideshowModel.isDrm(mContentType);
    }
}
