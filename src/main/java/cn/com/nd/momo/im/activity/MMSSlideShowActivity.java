/*
 * Shows the slides of an MMS message, named by the Intent's data URI, as a vertical list. onCreate
 * loads a SlideshowModel and hands it to MMSAdapter. For each slide the adapter picks one of two
 * row layouts through SlideViewType and fills in a caption plus either a media preview or plain
 * text. Tapping a row plays its audio or video. If loading throws MmsException, the error is
 * printed and the list gets no adapter.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.im.buss.IMUtil;

import com.android.mms.exception.MmsException;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;

public class MMSSlideShowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.conversation_mms_slideshow);
        Uri uri = getIntent().getData();
        try {
            SlideshowModel slides = SlideshowModel.createFromMessageUri(this, uri);
            ListView listView = (ListView) findViewById(R.id.slides);
            MMSAdapter adapter = new MMSAdapter(this, slides);
            listView.setAdapter(adapter);
        } catch (MmsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter over a SlideshowModel; the given Context is used to inflate rows, read video
     * thumbnails and start playback.
     */
    public static class MMSAdapter extends BaseAdapter {

        Context mContext;

        protected LayoutInflater mInflater;

        private SlideshowModel slides;

        public MMSAdapter(Context context, SlideshowModel slides) {
            super();
            this.mContext = context;
            this.slides = slides;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null slideshow counts as empty, so the list shows nothing instead of failing.
            return null == slides ? 0 : slides.size();
        }

        @Override
        public SlideModel getItem(int position) {
            return slides.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, one per SlideViewType value, so ListView only hands back a recycled view
            // built from the same layout.
            return SlideViewType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            SlideModel item = getItem(position);
            // Any media makes the row an IMAGE row; a slide with only text, or with nothing,
            // becomes a TEXT row.
            return (item.hasAudio() || item.hasVideo() || item.hasImage()) ? SlideViewType.IMAGE.ordinal()
                    : SlideViewType.TEXT.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SlideModel item = getItem(position);
            if (null == convertView) {
                // A recycled view already matches this position's layout, because getItemViewType
                // keeps the two kinds apart.
                convertView = mInflater.inflate(SlideViewType.getLayout(getItemViewType(position)), null);
            }

            // The layout is recognised by whether it contains an image view, not by checking the
            // view type again.
            View view = convertView.findViewById(R.id.imageView);
            if (null != view) {
                final ImageView imageView = (ImageView) view;
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                if (item.hasText()) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(item.getText().getText());
                } else {
                    textView.setVisibility(View.GONE);
                }
                // The order here is audio, then image, then video, so a slide that has both an
                // image and a video shows the picture.
                if (item.hasAudio()) {
                    imageView.setImageResource(R.drawable.default_audio);
                } else if (item.hasImage()) {
                    imageView.setImageBitmap(item.getImage().getBitmap());
                } else if (item.hasVideo()) {
                    // The video thumbnail is read synchronously while the row is bound. A
                    // RuntimeException from a corrupt file falls back to the default video icon,
                    // and the retriever is released either way.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(mContext, item.getVideo().getUri());
                        imageView.setImageBitmap(retriever.getFrameAtTime());
                    } catch (RuntimeException ex) {
                        // Assume this is a corrupt video file.
                        imageView.setImageResource(R.drawable.default_video);
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception ex) {
                            // Ignore failures while cleaning up.
                        }
                    }
                } else {
                    imageView.setImageResource(R.drawable.default_unknown);
                }
            } else {
                view = convertView.findViewById(R.id.textView);
                if (null != view) {
                    TextView textView = (TextView) view;
                    if (item.hasText()) {
                        textView.setText(item.getText().getText());
                    } else {
                        // Clears text left over from a recycled row when this slide has none.
                        textView.setText("");
                    }
                }
            }

            // Set again on every bind, replacing the listener of the row's previous item so a
            // recycled row plays the current slide's media.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Audio is tried first. Image-only rows, text rows and DRM-protected media do
                    // nothing when tapped.
                    if (item.hasAudio() && !item.getAudio().isDrmProtected()) {
                        IMUtil.playVideoOrAudio(mContext, item.getAudio().getUri());
                    } else if (item.hasVideo() && !item.getVideo().isDrmProtected()) {
                        IMUtil.playVideoOrAudio(mContext, item.getVideo().getUri());
                    }
                }
            });

            return convertView;
        }

        public enum SlideViewType {
            IMAGE, TEXT;

            /**
             * Any type other than TEXT's ordinal maps to the image layout: 0 (IMAGE) gives the
             * image layout and 1 (TEXT) gives the text layout.
             */
            public static int getLayout(int type) {
                return (type == TEXT.ordinal()) ? R.layout.conversation_mms_slideshow_item_text
                        : R.layout.conversation_mms_slideshow_item_image;
            }
        }
    }
}
