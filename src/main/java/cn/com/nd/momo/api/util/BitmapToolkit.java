package cn.com.nd.momo.api.util;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

/**
 * One remote file (picture, map, audio) and its copy in a local cache directory, plus static
 * helpers for scaling bitmaps. The cache file is named by the given name, else by the MD5 of
 * the url, followed by the suffix; the directory is created with the object.
 */
public class BitmapToolkit {
	private static final String TAG = "BitmapToolkit";
	public static final String DIR_MOMO_PHOTO = Environment.getExternalStorageDirectory().getPath()
			+ GlobalUserInfo.APP_SDCARD_DIR + "photo";

	private final String mDir;
	private final String mUrl;
	private final File mFile;
	private String mSid;

	public BitmapToolkit(String dir, String url, String name, String suffix) {
		mDir = dir;
		mUrl = url == null ? "" : url;
		String base = name != null && name.length() > 0 ? name : Utils.stringToMD5(mUrl);
		mFile = new File(dir, base + (suffix == null ? "" : suffix));
		mkdirsIfNotExist(); // callers create or move files to getAbsolutePath() directly
	}

	public boolean isExist() {
		return mFile.exists() && mFile.length() > 0;
	}

	public String getAbsolutePath() {
		return mFile.getAbsolutePath();
	}

	public void mkdirsIfNotExist() {
		new File(mDir).mkdirs();
	}

	/** Session id added to the url's query when the file is downloaded. */
	public void setSid(String sid) {
		mSid = sid;
	}

	/** The cached picture, downloaded first when missing; null when it cannot be had. */
	public Bitmap loadBitmapNetOrLocal() {
		String path = fetch();
		if (path == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			return loadLocalBitmapRoughScaled(path, 780);
		}
	}

	/** A static map image: fetched and cached the same way. */
	public Bitmap loadMapBitmapNetOrLocal() {
		return loadBitmapNetOrLocal();
	}

	/** Blocking: the local path of the audio file, "" when it cannot be had. */
	public String loadAudioFileNetOrLocal() {
		String path = fetch();
		return path == null ? "" : path;
	}

	/**
	 * The path of a local copy: the cache file, or the url itself when it names a local file;
	 * else the url is downloaded into the cache. Null when neither works.
	 */
	private String fetch() {
		if (isExist()) {
			return getAbsolutePath();
		}
		if (!mUrl.startsWith("http")) {
			String local = stripFileScheme(mUrl);
			return local.length() > 0 && new File(local).isFile() ? local : null;
		}
		String url = mUrl;
		if (mSid != null && mSid.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + "sid=" + mSid;
		}
		byte[] bytes = new HttpToolkit(url).DownLoadBytes();
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		mkdirsIfNotExist();
		File tmp = new File(mDir, mFile.getName() + ".tmp");
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			return tmp.renameTo(mFile) ? getAbsolutePath() : null;
		} catch (Exception e) {
			Log.e(TAG, "cache " + mUrl + ": " + e);
			tmp.delete();
			return null;
		}
	}

	private static String stripFileScheme(String path) {
		return path.startsWith("file://") ? path.substring(7) : path;
	}

	/** Decodes with a power-of-two sample size so that the longer side is about max or less. */
	public static Bitmap loadLocalBitmapRoughScaled(String path, int max) {
		if (path == null) {
			return null;
		}
		path = stripFileScheme(path);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		if (longer <= 0) {
			return null;
		}
		int sample = 1;
		while (longer / (sample * 2) >= max) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "out of memory decoding " + path);
			return null;
		}
	}

	/** Decodes and scales so that the longer side is exactly size (smaller pictures are kept). */
	public static Bitmap loadLocalBitmapExactScaled(String path, int size) {
		Bitmap rough = loadLocalBitmapRoughScaled(path, size);
		try {
			return compress(rough, size);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "out of memory scaling " + path);
			return null;
		}
	}

	/** Scales down so that the longer side is at most size. */
	public static Bitmap compress(Bitmap bitmap, int size) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int longer = Math.max(w, h);
		if (longer <= size) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, w * size / longer), Math.max(1, h * size / longer), true);
	}

	/** A copy with rounded corners of the given radius. */
	public static Bitmap cornerBitmap(Bitmap bitmap, float radius) {
		if (bitmap == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return out;
	}

	/** The file extension of the url's path (".jpg"), "" when there is none. */
	public static String getSuffix(String url) {
		if (url == null) {
			return "";
		}
		int end = url.indexOf('?');
		String path = end < 0 ? url : url.substring(0, end);
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
	}
}
