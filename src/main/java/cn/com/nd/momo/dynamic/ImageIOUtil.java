/*
 * Saves, loads and reshapes bitmaps kept in a "momo/" folder on external storage. Files are named
 * either from a numeric id plus a size (getFullPath) or from the MD5 of a URL (calculateMd5). Save
 * methods check free space, create the folder, then write JPEG at quality 80. Load methods decode
 * through FlushedInputStream and return null when the file is missing or decoding fails. A load
 * finds a saved file only when it uses the same folder, naming scheme and flags as the save, and
 * BitmapMemoryMgr gathers bitmaps so they can be recycled together.
 */
package cn.com.nd.momo.dynamic;

import org.apache.commons.io.FileUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.com.nd.momo.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageIOUtil {
	public static final String DIR_AVATAR = "avatar/";
	public static final String DIR_BIGAVATAR = "bigAvatar/";
	private static final String DIR_DEFAULT = "photo/";
	private static final String TAG = "ImageIOUtil";
	/**
	 * Computed once when the class loads, so every path in the class shares this root. Folder
	 * names are appended directly to it and to file names, which is why each folder constant ends
	 * with a slash.
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/momo/";

	private static String getPath(long pid, String dir) {
		return ALBUM_PATH + dir;
	}

	/**
	 * Sizes below 100 get ".cache" and larger ones ".jpg": pid 42 with size 80 gives
	 * "42_80.cache", and size 480 gives "42_480.jpg". The content is JPEG either way.
	 */
	private static String getName(long pid, int size) {
		String format = size < 100 ? ".cache" : ".jpg";
		return String.valueOf(pid) + "_" + String.valueOf(size) + format;
	}

	private static String getFullPath(long pid, int size, String dir) {
		return getPath(pid, dir) + getName(pid, size);
	}

	/**
	 * The threshold is 1048576 bytes (1 MiB). Unmounted storage reports 0 bytes, so it also counts
	 * as full and every save is refused.
	 */
	public static boolean isFullStorage() {
		return (getAvailaSize() < (long) 1048576);
	}

	public static boolean isExist(long pid, int size) {
		return isExist(pid, size, DIR_DEFAULT);
	}

	/**
	 * A file of length zero counts as absent, so an empty leftover file is treated as a cache
	 * miss.
	 */
	public static boolean isExist(long pid, int size, String dir) {
		File dirFile = new File(getFullPath(pid, size, dir));
		boolean isExit = dirFile.exists() && dirFile.length() > 0;
		Log.i(TAG, "isExit:" + dirFile.length() + "----" + pid + isExit
				+ dirFile.getAbsolutePath());
		return isExit;
	}

	public static boolean saveBitmap(Bitmap bmp, long pid, int size) {
		return saveBitmap(bmp, pid, size, DIR_DEFAULT);
	}

	/**
	 * Every density, listed in the switch or not, yields 480.
	 */
	public static int getBigImageDpi(Context cxt) {
		int w = 480;
		DisplayMetrics dm = cxt.getResources().getDisplayMetrics();
		int dpi = dm.densityDpi;

		switch (dpi) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_HIGH:
		case DisplayMetrics.DENSITY_MEDIUM:
			w = 480;
			break;
		}
		return w;
	}

	private static String calculateMd5(String url) {
		return calculateMd5(url, false);
	}

	/**
	 * A null or empty url gives "", which saveBitmapMd5 treats as failure. The flag appends
	 * ".jpg", so one URL saved with the flag and without it lands in two different files, and a
	 * load must pass the same flag to find it.
	 */
	private static String calculateMd5(String url, boolean visibleInAlbum) {
		String fileName = "";
		if (url == null || url.length() == 0) {
			return fileName;
		} else {
			Log.i(TAG, "Md5" + url + "  " + Utils.getMD5OfBytes(url.getBytes()));
			fileName = Utils.getMD5OfBytes(url.getBytes())
					+ (visibleInAlbum ? ".jpg" : "");
			return fileName;
		}
	}

	public static Bitmap loadBitampMd5(String url, String dir,
			boolean visibleInAlbum) {
		String filePath = ALBUM_PATH + dir + calculateMd5(url, visibleInAlbum);
		return loadBitmap(filePath);
	}

	public static Bitmap loadBitampMd5(String url, String dir) {
		String filePath = ALBUM_PATH + dir + calculateMd5(url);
		return loadBitmap(filePath);
	}

	public static Bitmap loadBitampMd5(String url, boolean visibleInAlbum) {
		String filePath = ALBUM_PATH + DIR_DEFAULT
				+ calculateMd5(url, visibleInAlbum);
		return loadBitmap(filePath);
	}

	public static boolean saveBitmapMd5(Bitmap bmp, String url,
			boolean visibleInAlbum) {
		return saveBitmapMd5(bmp, url, DIR_DEFAULT, visibleInAlbum);
	}

	/**
	 * Checks run in order: null bitmap, storage space, usable name. Only then is the folder
	 * created. The mkdirs result is not checked; if the folder is still missing, the
	 * FileOutputStream constructor throws, the exception is caught, and the method returns false.
	 * The inner finally closes the stream even when compress throws.
	 */
	public static boolean saveBitmapMd5(Bitmap bmp, String url, String dir,
			boolean visibleInAlbum) {
		if (bmp == null)
			return false;
		if (isFullStorage())
			return false;
		String fileName = calculateMd5(url, visibleInAlbum);
		if (fileName.length() == 0)
			return false;

		File dirFile = new File(ALBUM_PATH + dir);
		if (!dirFile.exists())
			dirFile.mkdirs();

		try {
			File myCaptureFile = new File(ALBUM_PATH + dir + fileName);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile), 8192);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
			} finally {
				bos.close();
			}

			Log.i(TAG, "saveBitmap create" + ALBUM_PATH + dir + fileName);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "saveBitmap" + e.toString());
			return false;
		}
	}

	/**
	 * Same steps as saveBitmapMd5, but the file name comes from pid and size through getFullPath.
	 */
	public static boolean saveBitmap(Bitmap bmp, long pid, int size, String dir) {
		if (bmp == null)
			return false;
		if (isFullStorage())
			return false;
		File dirFile = new File(getPath(pid, dir));
		if (!dirFile.exists())
			dirFile.mkdirs();

		try {
			File myCaptureFile = new File(getFullPath(pid, size, dir));
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile), 8192);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
			} finally {
				bos.close();
			}
			Log.i(TAG, "saveBitmap create" + getFullPath(pid, size, dir));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "saveBitmap" + e.toString());
			return false;
		}
	}

	public static void deletePic(long pid, int pixel) {
		deletePic(pid, pixel, DIR_DEFAULT);
	}

	/**
	 * A file that does not exist is skipped silently; only an attempted delete is logged.
	 */
	public static void deletePic(long pid, int pixel, String dir) {
		File dirFile = new File(getFullPath(pid, pixel, dir));
		if (dirFile.exists()) {
			boolean result = dirFile.delete();
			Log.i(TAG, "deletePic" + getFullPath(pid, pixel, dir) + "result:"
					+ result);
		}

	}

	/**
	 * Recursively removes the whole momo root, including the avatar and bigAvatar folders. A
	 * failure is logged, and the final log line runs whether or not deletion succeeded.
	 */
	public static void deleteAll() {
		File dirFile = new File(ALBUM_PATH);
		if (dirFile.isDirectory()) {
			try {
				FileUtils.forceDelete(dirFile);
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
			Log.i(TAG, "deletePic all pic!!" + " result:");
		}
	}

	public static Bitmap loadBitmap(long pid, int size) {
		return loadBitmap(pid, size, DIR_DEFAULT);
	}

	public static Bitmap loadBitmap(long pid, int size, String dir) {
		return loadBitmap(getFullPath(pid, size, dir));
	}

	public static Bitmap loadBitmap(long pid, int size, int orientation) {
		return loadBitmap(pid, size, orientation, DIR_DEFAULT);
	}

	/**
	 * The file is decoded first and then passed to rotateBitmap, which returns null unchanged when
	 * the file was missing.
	 */
	public static Bitmap loadBitmap(long pid, int size, int orientation,
			String dir) {
		Bitmap bitmap = loadBitmap(getFullPath(pid, size, dir));

		return rotateBitmap(bitmap, orientation);
	}

	/**
	 * On success the source bitmap is recycled, so callers must use only the returned one. If
	 * creating the rotated copy runs out of memory, the original is returned unrotated and still
	 * usable.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int orientationDegree) {
		if (orientationDegree != 0 && bitmap != null) {// 图片角度不为0 进行旋转
			Matrix m = new Matrix();
			m.postRotate(orientationDegree);
			try {
				Bitmap bmp2 = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), m, true);
				bitmap.recycle(); // 此处内存吃紧，及时清空
				return bmp2;
			} catch (OutOfMemoryError e) {
				return bitmap;
			}
		}
		return bitmap;
	}

	public static Bitmap loadBitmap(String filePath) {
		try {
			Bitmap bmp = null;
			File dirFile = new File(filePath);
			if (!dirFile.exists()) {
				Log.i(TAG, "loadBitmap not exit");
			} else {
				InputStream fis = new FileInputStream(filePath);
				bmp = BitmapFactory.decodeStream(new FlushedInputStream(fis));
				Log.i(TAG, "loadBitmap " + filePath);
				fis.close();
			}
			return bmp;

		} catch (Exception e) {
			Log.e(TAG, "loadBitmap" + e.toString());
			return null;
		}
	}

	/**
	 * Files over the limit (20 KiB when small, 114400 bytes otherwise) are subsampled by file
	 * length divided by the limit. For example, a 300000-byte file that is not small gives
	 * inSampleSize 2. Any exception leaves bmp null.
	 */
	public static Bitmap getFileBitmap(String path, boolean small) {
		Bitmap bmp = null;
		int limitedSize = small ? 20 * 1024 : 114400;
		File file = new File(path);
		if (file.length() > limitedSize) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = (int) file.length() / limitedSize;
				InputStream fis = new FileInputStream(path);
				bmp = BitmapFactory.decodeStream(
						new FlushedInputStream(fis), null, opts);
				fis.close();
			} catch (Exception e) {
			}
		} else
			bmp = BitmapFactory.decodeFile(path);
		// Here "vertical" is true when the bitmap is wider than tall. The short side becomes w and
		// the long side keeps the ratio. For example, 1600x1200 with small false gives ratio
		// 1.333, dstW 640 and dstH 480. When small is true, the bitmap is always rescaled, even if
		// it is already smaller.
		if (bmp != null && (small || bmp.getWidth() > 1024 || bmp.getHeight() > 1024)) {
			boolean vertical = bmp.getWidth() > bmp.getHeight();
			float ratio = ((float) bmp.getWidth()) / bmp.getHeight();
			int w = small ? 160 : 480;
			int dstW = (int) (vertical ? w * ratio : w);
			int dstH = (int) (vertical ? w : w / ratio);
			bmp = Bitmap.createScaledBitmap(bmp, dstW, dstH, true);
		}
		if (bmp != null) {
			Log.i(TAG, "width " + bmp.getWidth() + " height " + bmp.getHeight());
		}
		return bmp;
	}

	public static Bitmap bmpCompress(Bitmap bitmap, int maxSize, int degree) {
		int sourceMax = 0, sourceMin = 0, destWidth = 0, destHeight = 0;

		if (bitmap.getWidth() > bitmap.getHeight())
			sourceMax = bitmap.getWidth();
		else
			sourceMax = bitmap.getHeight();

		if (bitmap.getWidth() < bitmap.getHeight())
			sourceMin = bitmap.getWidth();
		else
			sourceMin = bitmap.getHeight();

		// The short side is rescaled to match a long side of maxSize: 2000x1000 with maxSize 800
		// gives 800*1000/2000 = 400, so the result is 800x400.
		sourceMin = maxSize * sourceMin / sourceMax;

		// Scaling and rotation happen only when the long side reaches maxSize. Smaller bitmaps
		// come back unchanged and unrotated. A null bitmap throws at the first getWidth call.
		if (sourceMax >= maxSize) {
			destHeight = maxSize;
			destWidth = sourceMin;

			if (bitmap.getWidth() > bitmap.getHeight()) {
				bitmap = Bitmap.createScaledBitmap(bitmap, destHeight,
						destWidth, true);
			} else {
				bitmap = Bitmap.createScaledBitmap(bitmap, destWidth,
						destHeight, true);
			}
			
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}

		return bitmap;
	}

	public static Bitmap getLocalBitmap(String url, int reqH) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outHeight = reqH;
		options.inJustDecodeBounds = true; // 只读取图片尺寸
		// This first pass only fills outHeight; no pixels are decoded, so the value set just above
		// is replaced by the file's real height.
		BitmapFactory.decodeFile(url, options);

		options.inJustDecodeBounds = false; // 关闭尺寸读取，开始decode
		// Rounds outHeight/reqH up using tenths. For outHeight 1000 and reqH 160: 1000/16 = 62,
		// then 62+10 = 72, then 72/10 = 7, so inSampleSize is 7. A reqH below 10 makes reqH/10
		// zero and the division throws.
		int newValue = options.outHeight / (reqH / 10);
		if (newValue % 10 != 0)
			newValue += 10;
		newValue /= 10;
		options.inSampleSize = newValue > 0 ? newValue : 1;

		Bitmap bm = BitmapFactory.decodeFile(url, options);
		if (bm != null) {
			Log.i(TAG, "getLocalBitmap width " + bm.getWidth() + " height "
					+ bm.getHeight());
		}
		return bm;
	}

	/**
	 * Intended call order: pass these options to a bounds-only decode, hand them to getBmOptions,
	 * then decode again with the result.
	 */
	public static BitmapFactory.Options createBmOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		return options;
	}

	public static BitmapFactory.Options getBmOptions(BitmapFactory.Options options, int bm_size) {
		options.inJustDecodeBounds = false;
		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;

		// The scale grows by one per halving, not by doubling. For 1000x800 with bm_size 200:
		// 500x400 gives scale 2, 250x200 gives scale 3, and the next halving (125) is below 200,
		// so inSampleSize is 3.
		while (true) {
			if (width_tmp / 2 >= bm_size && height_tmp / 2 >= bm_size) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale++;
			} else {
				break;
			}
		}

		options.inSampleSize = scale;

		return options;
	}

	public static Bitmap cornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xFF424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// An opaque rounded rectangle with a radius of 12 is drawn first. SRC_IN then keeps the
		// bitmap's pixels only where that shape is, leaving the ARGB_8888 corners transparent. The
		// input bitmap is not recycled.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static Bitmap getFileBitmapSmall(String path) {
		return getLocalBitmap(path, 160);
	}

	public static Bitmap getFileBitmapLarge(String path) {
		return getLocalBitmap(path, 480);
	}

	public static boolean available() {
		String status = Environment.getExternalStorageState();
		// Only a read-write mount counts; read-only media is reported as unavailable.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/*
	 * 获取外部存储可用空间
	 */
	public static long getAvailaSize() {
		if (!available()) {
			return 0;
		} else {
			File path = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(path.getPath());
			long nBlocSize = statfs.getBlockSize();
			long nAvailaBlock = statfs.getAvailableBlocks();
			// Both StatFs values are widened to long before multiplying, so large volumes do not
			// overflow int.
			return nBlocSize * nAvailaBlock;
		}
	}

	/**
	 * Collects bitmaps so a screen can free them in one call. The list is created in an instance
	 * initializer, so it exists before any add.
	 */
	public static class BitmapMemoryMgr {
		private ArrayList<Bitmap> mBitmapArray;

		{
			mBitmapArray = new ArrayList<Bitmap>();
		}

		public void addBitmap(Bitmap bitmap) {
			mBitmapArray.add(bitmap);
		}

		public void releaseAllMemory() {
			if (mBitmapArray != null) {
				for (Bitmap bmp : mBitmapArray) {
					// Only non-null immutable bitmaps are recycled. Mutable ones are skipped but
					// are still dropped from the list by clear below.
					if(bmp != null && !bmp.isMutable()) {
						bmp.recycle();
					}
				}
				Log.i(TAG, "releaseAllMemory : "+mBitmapArray.size());
				mBitmapArray.clear();
			}
		}
	}
}
