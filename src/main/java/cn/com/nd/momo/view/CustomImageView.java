package cn.com.nd.momo.view;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import cn.com.nd.momo.R;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;

/**
 * An ImageView that shows an avatar: the default avatar at once, then the picture loaded on a
 * worker thread from its url (cached on the card by BitmapToolkit) or from the avatar bytes of
 * the app's contact database. A cache map given by a list keeps loaded bitmaps by uid, mobile or
 * contact id; while the list scrolls only cached bitmaps are shown and nothing is loaded (the
 * list binds its rows again when it stops).
 */
public class CustomImageView extends ImageView {
	private static final String TAG = "CustomImageView";
	private static final ExecutorService sWorkers = Executors.newFixedThreadPool(3);
	private static final Handler sMain = new Handler(Looper.getMainLooper());

	public interface OnAvatarListener {
		void onAvatarDownload();
	}

	/** What the view shows or waits for; a result for another key is dropped. */
	private String mKey;
	private Future<?> mTask;

	public CustomImageView(Context context) {
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCustomImage(long uid, String url) {
		setCustomImage(uid, url, null, false);
	}

	public void setCustomImage(long uid, String url, ConcurrentHashMap<Long, Bitmap> cache) {
		setCustomImage(uid, url, cache, false);
	}

	/** By url; without one, the avatar stored for the contact with this uid. */
	public void setCustomImage(final long uid, final String url, ConcurrentHashMap<Long, Bitmap> cache,
			boolean scrolling) {
		load("uid:" + uid + ":" + url, cache, uid, scrolling, new Callable<Bitmap>() {
			public Bitmap call() {
				return isEmpty(url) ? fromAvatar(MoMoContactsManager.getInstance().getAvatarByUId(uid)) : fromUrl(url);
			}
		});
	}

	/** The avatar of the contact that has this phone number. */
	public void setCustomImageByMobile(final String mobile, ConcurrentHashMap<String, Bitmap> cache, boolean scrolling) {
		load("mobile:" + mobile, cache, mobile, scrolling, new Callable<Bitmap>() {
			public Bitmap call() {
				Contact contact = MoMoContactsManager.getInstance().getContactByPhoneNumber(mobile);
				return contact == null ? null : fromAvatar(contact.getAvatar());
			}
		});
	}

	/** The avatar stored for this contact id in the app's contact database. */
	public void setCustomImageByContactId(final long contactId, ConcurrentHashMap<Long, Bitmap> cache, boolean scrolling) {
		load("contact:" + contactId, cache, contactId, scrolling, new Callable<Bitmap>() {
			public Bitmap call() {
				return fromAvatar(MoMoContactsManager.getInstance().getAvatarByContactId(contactId));
			}
		});
	}

	/** A robot's avatar: only its url (robots are not contacts). */
	public void setCustomImageByRobotId(long uid, final String url, ConcurrentHashMap<Long, Bitmap> cache, boolean scrolling) {
		load("robot:" + uid + ":" + url, cache, uid, scrolling, new Callable<Bitmap>() {
			public Bitmap call() {
				return fromUrl(url);
			}
		});
	}

	/** The full-size picture of an avatar url. */
	public void setCustomOriginalBigImage(String url) {
		setBitmapUri(url);
	}

	/** The picture of a url or local path, not cached in memory. */
	public void setBitmapUri(final String url) {
		load("url:" + url, null, null, false, new Callable<Bitmap>() {
			public Bitmap call() {
				return fromUrl(url);
			}
		});
	}

	/** Drops the pending load: its result, when it comes, is not shown (it still fills the cache). */
	public void cancelLoadAvatar() {
		if (mTask != null) {
			mTask.cancel(false);
		}
		mTask = null;
		mKey = null;
	}

	private <K> void load(final String key, final ConcurrentHashMap<K, Bitmap> cache, final K cacheKey,
			boolean scrolling, final Callable<Bitmap> source) {
		Bitmap cached = cache == null || cacheKey == null ? null : cache.get(cacheKey);
		boolean same = key.equals(mKey);
		if (cached == null && same && mTask != null && !mTask.isDone()) {
			return; // already loading this one
		}
		cancelLoadAvatar();
		mKey = key;
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		if (!same) {
			setImageResource(R.drawable.common_avatar);
		}
		if (scrolling) {
			return;
		}
		mTask = sWorkers.submit(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = source.call();
				} catch (Throwable e) {
					Log.e(TAG, key + ": " + e);
				}
				if (bitmap == null) {
					return;
				}
				if (cache != null && cacheKey != null) {
					cache.put(cacheKey, bitmap);
				}
				final Bitmap shown = bitmap;
				sMain.post(new Runnable() {
					public void run() {
						if (key.equals(mKey)) {
							setImageBitmap(shown);
						}
					}
				});
			}
		});
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0 || "null".equals(s);
	}

	private static Bitmap fromUrl(String url) {
		if (isEmpty(url)) {
			return null;
		}
		return new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, url, "", BitmapToolkit.getSuffix(url)).loadBitmapNetOrLocal();
	}

	/** The stored picture bytes, else the avatar's server url. */
	private static Bitmap fromAvatar(Avatar avatar) {
		if (avatar == null) {
			return null;
		}
		byte[] bytes = avatar.getMomoAvatarImage();
		if (bytes != null && bytes.length > 0) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap != null) {
				return bitmap;
			}
		}
		return fromUrl(avatar.getServerAvatarURL());
	}
}
