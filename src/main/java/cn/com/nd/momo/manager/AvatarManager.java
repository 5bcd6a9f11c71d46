package cn.com.nd.momo.manager;

import android.graphics.Bitmap;
import cn.com.nd.momo.api.util.BitmapToolkit;

/** Users' avatars from their urls, kept in the photo cache directory (BitmapToolkit). */
public class AvatarManager {

	/** The card avatar (at most 130 px), from the cache or downloaded; null when it cannot be had. */
	public static Bitmap getAvaterBitmap(long uid, String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		return BitmapToolkit.compress(new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, url, "", ".avatar")
				.loadBitmapNetOrLocal(), 130);
	}

	/**
	 * The big avatar (at most 780 px), downloaded into the file the user card looks for first
	 * (suffix ".big.avatar"); null when it cannot be had.
	 */
	public static Bitmap getBigAvaterBitmapOrigin(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, url, "", ".big.avatar");
		return bt.loadBitmapNetOrLocal() == null ? null : BitmapToolkit.loadLocalBitmapRoughScaled(bt.getAbsolutePath(), 780);
	}
}
