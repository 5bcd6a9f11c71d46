// Stand-in for the AOSP Mms app's com.android.mms.model.SlideModel: only the members this app calls.
package com.android.mms.model;

/** One slide: at most one text, one image or video, and one audio. */
public class SlideModel {
    TextModel mText;
    ImageModel mImage;
    AudioModel mAudio;
    VideoModel mVideo;

    public boolean hasText() { return mText != null; }
    public boolean hasImage() { return mImage != null; }
    public boolean hasAudio() { return mAudio != null; }
    public boolean hasVideo() { return mVideo != null; }
    public TextModel getText() { return mText; }
    public ImageModel getImage() { return mImage; }
    public AudioModel getAudio() { return mAudio; }
    public VideoModel getVideo() { return mVideo; }
}
