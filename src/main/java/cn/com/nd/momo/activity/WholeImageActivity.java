package cn.com.nd.momo.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;

import cn.com.nd.momo.dynamic.DynamicItemInfo;

import java.util.ArrayList;

/**
 * Full-screen viewer of network images: DynamicImageActivity (action ACION_VIEW_NET) over the URLs
 * of EXTRAL_IMAGES instead of the held status's, opened on EXTRAL_INDEX.
 */
public class WholeImageActivity extends DynamicImageActivity {
	public static final String EXTRAL_IMAGES = "images";
	public static final String EXTRAL_INDEX = "index";

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// DynamicImageActivity reads its images from the held status at its start; the held one
		// is put back after, for the screens that still show it
		DynamicItemInfo held = DynamicActivity.mDynamicItemInfo;
		DynamicItemInfo shown = new DynamicItemInfo();
		shown.images = (ArrayList<String>) getIntent().getSerializableExtra(EXTRAL_IMAGES);
		DynamicActivity.mDynamicItemInfo = shown;
		super.onCreate(savedInstanceState);
		DynamicActivity.mDynamicItemInfo = held;
		onItemSelected(null, null, getIntent().getIntExtra(EXTRAL_INDEX, 0), 0);
	}

	/** DynamicImageActivity's thumbnails, with the forms the status page calls. */
	public static class Thumbnail extends DynamicImageActivity.Thumbnail {
		/** Up to four thumbnails of urls into group; isNet: fetch them now when cache is empty. */
		public static boolean loadImages(Activity activity, ViewGroup group, ArrayList<String> urls,
				ArrayList<Bitmap> cache, int size, boolean isNet) {
			return loadImages(activity, group, urls, cache, isNet);
		}

		/** Opens the viewer on urls at index, from the Activity of the last loadImages. */
		public static void ViewNetImages(ArrayList<String> urls, int index) {
			navToImageActivity(urls, index);
		}
	}
}
