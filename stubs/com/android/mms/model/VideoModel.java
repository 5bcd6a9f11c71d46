// Stand-in for the AOSP Mms app's com.android.mms.model.VideoModel: only the members this app calls.
package com.android.mms.model;

import android.net.Uri;

public class VideoModel extends MediaModel {
    VideoModel(Uri uri, String contentType) {
        super(uri, contentType);
    }
}
