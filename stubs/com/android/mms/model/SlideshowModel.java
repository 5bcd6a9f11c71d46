// Stand-in for the AOSP Mms app's com.android.mms.model.SlideshowModel: only the members this app calls.
// Slides are formed from the part order (no SMIL layout is read): a part starts a new slide when
// the current slide already holds that kind of media.
package com.android.mms.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import android.content.Context;
import android.net.Uri;

import com.android.mms.exception.MmsException;
import com.android.mms.pdu.GenericPdu;
import com.android.mms.pdu.MultimediaMessagePdu;
import com.android.mms.pdu.PduBody;
import com.android.mms.pdu.PduPersister;

/**
 * Only Iterable here, with size, get and iterator; the Mms app's SlideshowModel implements
 * List<SlideModel>, so list methods such as add, remove or indexOf are not available from this
 * stub.
 */
public class SlideshowModel implements Iterable<SlideModel> {
    private final List<SlideModel> mSlides = new ArrayList<SlideModel>();
    private int mSize;

    private SlideshowModel() {
    }

    /** uri is an MMS message uri (content://mms/<id>). */
    public static SlideshowModel createFromMessageUri(Context context, Uri uri) throws MmsException {
        GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
        if (!(pdu instanceof MultimediaMessagePdu)) {
            throw new MmsException("Not a multimedia message: " + uri);
        }
        return createFromPduBody(context, ((MultimediaMessagePdu) pdu).getBody());
    }

    public static SlideshowModel createFromPduBody(Context context, PduBody body) throws MmsException {
        if (body == null) {
            throw new MmsException("No message body");
        }
        SlideshowModel show = new SlideshowModel();
        SlideModel slide = null;
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduBody.Part part = body.getPart(i);
            String type = part.contentType == null ? "" : part.contentType.toLowerCase();
            if (type.equals("application/smil")) {
                continue;
            }
            boolean text = type.startsWith("text/");
            boolean visual = type.startsWith("image/") || type.startsWith("video/");
            boolean audio = type.startsWith("audio/");
            if (!text && !visual && !audio) {
                continue;
            }
            if (slide == null || (text && slide.hasText()) || (audio && slide.hasAudio())
                    || (visual && (slide.hasImage() || slide.hasVideo()))) {
                slide = new SlideModel();
                show.mSlides.add(slide);
            }
            if (text) {
                String s = part.text != null ? part.text : readText(context, part.dataUri);
                slide.mText = new TextModel(part.dataUri, part.contentType, s);
                show.mSize += s.getBytes().length;
            } else {
                show.mSize += dataSize(context, part.dataUri);
                if (audio) {
                    slide.mAudio = new AudioModel(part.dataUri, part.contentType);
                } else if (type.startsWith("image/")) {
                    slide.mImage = new ImageModel(context, part.dataUri);
                } else {
                    slide.mVideo = new VideoModel(part.dataUri, part.contentType);
                }
            }
        }
        return show;
    }

    public int size() {
        return mSlides.size();
    }

    /** null when there is no slide at that position. */
    public SlideModel get(int location) {
        // An index out of range gives null in this stub, unlike the Mms app's SlideshowModel,
        // which hands it to its list and so throws IndexOutOfBoundsException.
        return location >= 0 && location < mSlides.size() ? mSlides.get(location) : null;
    }

    /** Total bytes of all parts. */
    public int getCurrentMessageSize() {
        return mSize;
    }

    public Iterator<SlideModel> iterator() {
        return mSlides.iterator();
    }

    private static String readText(Context context, Uri uri) {
        byte[] data = readAll(context, uri);
        try {
            return data == null ? "" : new String(data, "utf-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    private static int dataSize(Context context, Uri uri) {
        byte[] data = readAll(context, uri);
        return data == null ? 0 : data.length;
    }

    private static byte[] readAll(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
