/*
 * Shows the slides of an MMS message, named by the launching Intent's data URI, as horizontally
 * draggable pages with a row of dots marking the current page. onCreate loads a SlideshowModel,
 * then builds one ScrollView page per slide inside the DragableSpace and one dot per slide in the
 * paging row, both in slide order. A listener on the DragableSpace swaps the dot images when the
 * screen changes, which relies on each dot's index equalling its page's index. If the message
 * cannot be loaded, the MmsException is printed and no pages are added.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.view.widget.DragableSpace;

import com.android.mms.exception.MmsException;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;

public class MMSGalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.mms_gallery_activity);
        Uri uri = getIntent().getData();
        try {
            SlideshowModel slides = SlideshowModel.createFromMessageUri(this, uri);

            final DragableSpace list = (DragableSpace) findViewById(R.id.slides);
            final LinearLayout paging = (LinearLayout) findViewById(R.id.paging);

            // False only while the first slide is handled. The first dot is drawn selected with no
            // left margin; each later dot is drawn unselected with a 10 dp gap.
            boolean isMarginCanceled = false;

            for (final SlideModel slide : slides) {

                View item;
                // Any audio, video or image content uses the image layout; only slides without
                // media get the text layout.
                if (slide.hasAudio() || slide.hasVideo() || slide.hasImage()) {
                    item = LayoutInflater.from(this).inflate(R.layout.conversation_mms_slideshow_item_image, null);
                    TextView textView = (TextView) item.findViewById(R.id.textView);
                    // The caption is set to GONE when the slide has no text, so it takes no space.
                    if (slide.hasText()) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(slide.getText().getText());
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                    ImageView imgView = (ImageView) item.findViewById(R.id.imageView);
                    // The null check keeps the code from failing if the inflated layout has no
                    // image view.
                    if (null != imgView) {
                        // When a slide has more than one kind of media, audio takes precedence
                        // over video and video over image; audio shows only a fixed icon.
                        if (slide.hasAudio()) {
                            imgView.setImageResource(R.drawable.default_audio);
                            imgView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // DRM-protected media is not played, so the tap then does
                                    // nothing.
                                    if (!slide.getAudio().isDrmProtected()) {
                                        IMUtil.playVideoOrAudio(MMSGalleryActivity.this, slide.getAudio().getUri());
                                    }
                                }
                            });
                        } else if (slide.hasVideo()) {
                            // The thumbnail is the frame that getFrameAtTime returns when no time
                            // is given; any runtime failure while reading the file falls back to
                            // the default video icon.
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(this, slide.getVideo().getUri());
                                imgView.setImageBitmap(retriever.getFrameAtTime());
                            } catch (RuntimeException ex) {
                                // Assume this is a corrupt video file.
                                imgView.setImageResource(R.drawable.default_video);
                            } finally {
                                try {
                                    // Releases the retriever after the thumbnail attempt whether
                                    // it succeeded or not, so its native resources are not kept.
                                    retriever.release();
                                } catch (Exception ex) {
                                    // Ignore failures while cleaning up.
                                }
                            }
                            imgView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (!slide.getVideo().isDrmProtected()) {
                                        IMUtil.playVideoOrAudio(MMSGalleryActivity.this, slide.getVideo().getUri());
                                    }
                                }
                            });
                        } else if (slide.hasImage()) {
                            imgView.setImageBitmap(slide.getImage().getBitmap());
                        } else {
                            imgView.setImageResource(R.drawable.default_unknown);
                        }
                    }

                } else {
                    // Text layout for slides without media; its text view stays empty when the
                    // slide has no text.
                    item = LayoutInflater.from(this).inflate(R.layout.conversation_mms_slideshow_item_text, null);
                    TextView textView = (TextView) item.findViewById(R.id.textView);
                    if (slide.hasText()) {
                        textView.setText(slide.getText().getText());
                    }
                }

                // Each page gets its own ScrollView, so long content scrolls vertically while
                // DragableSpace handles horizontal paging.
                ScrollView scroller = new ScrollView(this);
                scroller.addView(item);
                list.addView(scroller);
                // Layout params are read back after addView, once the parent has supplied
                // defaults, and then widened to fill the page. setFillViewport stretches short
                // content to the full height.
                ViewGroup.LayoutParams para = scroller.getLayoutParams();
                para.width = ViewGroup.LayoutParams.FILL_PARENT;
                para.height = ViewGroup.LayoutParams.FILL_PARENT;
                scroller.setFillViewport(true);
                scroller.setLayoutParams(para);

                ImageView pageView = new ImageView(this);
                LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // For example, three slides give dots selected, normal and normal, with left
                // margins of 0, 10 dp and 10 dp.
                if (!isMarginCanceled) {
                    isMarginCanceled = true;
                    pageView.setImageResource(R.drawable.point_choose);
                    margin.setMargins(0, 0, 0, 0);
                } else {
                    pageView.setImageResource(R.drawable.point_normal);
                    margin.setMargins(Utils.dipToPx(this, 10), 0, 0, 0);
                }
                paging.addView(pageView, margin);
            }

            // Screen indexes are used directly as child indexes of paging, which works because
            // exactly one dot was added per page, in the same order.
            list.setOnScreenChangedListener(new DragableSpace.OnScreenChangedListener() {

                @Override
                public void onScreenChanged(int curScreen, int preScreen) {
                    ((ImageView) paging.getChildAt(preScreen)).setImageResource(R.drawable.point_normal);
                    ((ImageView) paging.getChildAt(curScreen)).setImageResource(R.drawable.point_choose);
                }
            });

        } catch (MmsException e) {
            e.printStackTrace();
        }
    }
}
