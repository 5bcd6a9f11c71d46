package cn.com.nd.momo.util;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import cn.com.nd.momo.api.util.Log;

/**
 * Starts the camera and the gallery for a picture; the results come back to the activity with
 * request 111 (camera) and 222 (gallery).
 */
public class StartForResults {
	private static final String TAG = "StartForResults";
	private static final int REQUEST_CAMERA = 111;
	private static final int REQUEST_ALBUM = 222;

	/** A picture being uploaded. */
	public static class PickData {
		public int size;

		public PickData() {
		}
	}

	/** The camera writes the full picture to &lt;external storage&gt;/camera-t.jpg. */
	public static void getPicFromCamera(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(Environment.getExternalStorageDirectory(), "camera-t.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		start(activity, intent, REQUEST_CAMERA);
	}

	public static void getPicFromAlbum(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("vnd.android.cursor.dir/image");
		start(activity, intent, REQUEST_ALBUM);
	}

	/** Shows the picture file in the system's viewer. */
	public static void viewPicFromAlbum(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
		start(activity, intent, -1);
	}

	private static void start(Activity activity, Intent intent, int request) {
		try {
			activity.startActivityForResult(intent, request);
		} catch (Exception e) {
			Log.e(TAG, "cannot start " + intent.getAction() + ": " + e);
		}
	}
}
