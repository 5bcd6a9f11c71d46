// Stand-in for the AOSP Mms app's com.android.mms.model.AudioModel: only the members this app calls.
package com.android.mms.model;

import android.net.Uri;

public class AudioModel extends MediaModel {
    AudioModel(Uri uri, String contentType) {
        super(uri, contentType);
    }
}
