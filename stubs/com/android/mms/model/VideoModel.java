// Stand-in for the AOSP Mms app's com.android.mms.model.VideoModel: only the members this app calls.
package com.android.mms.model;

import android.net.Uri;

public class VideoModel {
    private final Uri mUri;
    private final String mContentType;

    VideoModel(Uri uri, String contentType) {
        mUri = uri;
        mContentType = contentType;
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean isDrmProtected() {
        return SlideshowModel.isDrm(mContentType);
    }
}
