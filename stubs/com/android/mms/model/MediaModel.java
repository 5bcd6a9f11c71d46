// Stand-in for the AOSP Mms app's com.android.mms.model.MediaModel: what the text, audio and video parts share.
package com.android.mms.model;

import android.net.Uri;

public class MediaModel {
    private final Uri mUri;
    private final String mContentType;

    MediaModel(Uri uri, String contentType) {
        mUri = uri;
        mContentType = contentType;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getContentType() {
        return mContentType;
    }

    public boolean isDrmProtected() {
        return mContentType != null && mContentType.toLowerCase().startsWith("application/vnd.oma.drm");
    }
}
