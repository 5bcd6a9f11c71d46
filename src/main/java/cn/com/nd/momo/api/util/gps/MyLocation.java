package cn.com.nd.momo.api.util.gps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.util.Log;

/**
 * One-shot position through LocationManager: the first fix of the GPS or network provider is
 * reported once, on the main thread; after TIMEOUT without a fix the newest last known one (or null)
 * is reported instead.
 */
public class MyLocation {
	private static final String TAG = "MyLocation";
	private static final long TIMEOUT = 20000;

	/** Gets the fix twice: as the platform Location and as chat content (raw, not corrected). */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);

		public abstract void momoLocation(ChatContent.Location location);
	}

	private LocationManager mManager;
	private LocationResult mResult;
	private boolean mDone;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<LocationListener> mListeners = new ArrayList<LocationListener>();

	public boolean getLocation(Context context, LocationResult result) {
		return getLocation(context, result, false);
	}

	/**
	 * @param useLastKnown a last known fix, when there is one, answers at once
	 * @return false when no provider is enabled (null is then reported)
	 */
	public boolean getLocation(Context context, LocationResult result, boolean useLastKnown) {
		mResult = result;
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final List<String> providers = new ArrayList<String>();
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mManager != null && mManager.isProviderEnabled(p)) {
				providers.add(p);
			}
		}
		Location last = lastKnown(providers);
		if (providers.isEmpty() || (useLastKnown && last != null)) {
			Log.i(TAG, "no request, last known: " + last);
			report(last);
			return !providers.isEmpty();
		}
		for (String p : providers) {
			LocationListener l = new LocationListener() {
				public void onLocationChanged(Location location) {
					report(location);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			mListeners.add(l);
			mManager.requestSingleUpdate(p, l, Looper.getMainLooper());
		}
		mHandler.postDelayed(new Runnable() {
			public void run() {
				Log.w(TAG, "no fix in time");
				report(lastKnown(providers));
			}
		}, TIMEOUT);
		return true;
	}

	private Location lastKnown(List<String> providers) {
		Location best = null;
		for (String p : providers) {
			Location l = mManager.getLastKnownLocation(p);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	private synchronized void report(final Location location) {
		if (mDone) {
			return;
		}
		mDone = true;
		mHandler.removeCallbacksAndMessages(null);
		for (LocationListener l : mListeners) {
			mManager.removeUpdates(l);
		}
		mListeners.clear();
		ChatContent.Location momo = null;
		if (location != null) {
			momo = new ChatContent.Location();
			momo.setLatitude(location.getLatitude());
			momo.setLongitude(location.getLongitude());
			momo.setCorrect(false);
		}
		mResult.gotLocation(location);
		mResult.momoLocation(momo);
	}
}
