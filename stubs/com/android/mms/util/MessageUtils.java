// Stand-in for the AOSP Mms app's com.android.mms.util.MessageUtils: only the members this app calls.
package com.android.mms.util;

import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.pdu.EncodedStringValue;
import com.android.mms.pdu.PduPersister;

public class MessageUtils {
    private static final int TEXT = 0;
    private static final int IMAGE = 1;
    private static final int VIDEO = 2;
    private static final int AUDIO = 3;
    private static final int SLIDESHOW = 4;

    private MessageUtils() {
    }

    /** SLIDESHOW for several slides, else the kind of the single slide's media (TEXT if none). */
    public static int getAttachmentType(SlideshowModel model) {
        if (model == null || model.size() == 0) {
            return TEXT;
        }
        if (model.size() > 1) {
            return SLIDESHOW;
        }
        SlideModel slide = model.get(0);
        return slide.hasImage() ? IMAGE : slide.hasVideo() ? VIDEO : slide.hasAudio() ? AUDIO : TEXT;
    }

    /** Decodes a provider string stored as raw bytes with its MIBenum charset; 0 leaves it as is. */
    public static String extractEncStr(String str, int charset) {
        if (str == null || str.length() == 0 || charset == 0) {
            return str;
        }
        return new EncodedStringValue(charset, PduPersister.getBytes(str)).getString();
    }
}
