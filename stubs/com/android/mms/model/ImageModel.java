// Stand-in for the AOSP Mms app's com.android.mms.model.ImageModel: only the members this app calls.
package com.android.mms.model;

import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class ImageModel {
    private final Context mContext;
    private final Uri mUri;
    private Bitmap mBitmap;

    ImageModel(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    /** Decoded from the part's data on first use; null when it cannot be read. */
    public Bitmap getBitmap() {
        if (mBitmap == null) {
            try {
                InputStream in = mContext.getContentResolver().openInputStream(mUri);
                if (in != null) {
                    try {
                        mBitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("ImageModel", "decode " + mUri + ": " + e);
            }
        }
        return mBitmap;
    }
}
