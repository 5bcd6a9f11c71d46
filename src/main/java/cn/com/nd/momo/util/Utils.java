package cn.com.nd.momo.util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.DateFormater;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.model.MyAccount;

/**
 * Static helpers shared by the screens: toasts and dialogs, network state, phone intents, the
 * address-book account contacts are bound to, text and dates.
 */
public class Utils {
	private static final String TAG = "Utils";
	private static final String ACCOUNT_MOBILE_TYPE = "mobile";
	private static ProgressDialog sWaitDialog;

	// ---- context, toasts, dialogs, keyboard

	/** The application context. */
	public static Context getContext() {
		if (GlobalUserInfo.mAppContext != null) {
			return GlobalUserInfo.mAppContext;
		}
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			Log.e(TAG, "no application context: " + e);
			return null;
		}
	}

	/** Shows a toast; may be called from any thread. */
	public static void displayToast(final Context context, final String msg, final int duration) {
		Runnable show = new Runnable() {
			public void run() {
				Toast.makeText(context.getApplicationContext(), msg, duration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static void displayToast(String msg, int duration) {
		displayToast(getContext(), msg, duration);
	}

	public static void displayToast(String msg) {
		displayToast(getContext(), msg, Toast.LENGTH_SHORT);
	}

	/** Tells that no network is available and offers the system's network settings. */
	public static void DialogNetWork(final Context context) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage("网络不可用，请检查网络连接")
				.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, "no network settings screen");
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/** A question whose OK button starts the target activity. */
	public static void AlertDialogIntent(final Context context, String msg, String ok, String cancel,
			final Class<?> target) {
		new AlertDialog.Builder(context).setMessage(msg)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, target));
					}
				}).setNegativeButton(cancel, null).show();
	}

	public static void showWaitDialog(String msg, Context context) {
		hideWaitDialog();
		sWaitDialog = ProgressDialog.show(context, null, msg, true, false);
	}

	public static void hideWaitDialog() {
		if (sWaitDialog != null) {
			try {
				sWaitDialog.dismiss();
			} catch (Exception e) {
				Log.w(TAG, "wait dialog: " + e);
			}
			sWaitDialog = null;
		}
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	// ---- network

	/** The type name of the connected network ("WIFI", "MOBILE"), null when offline. */
	public static String getActiveNetWorkName(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? null : info.getTypeName();
	}

	public static boolean isWifiEnable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}

	// ---- phone

	public static void placeCall(String number, Context context) {
		Uri uri = Uri.parse("tel:" + number);
		try {
			context.startActivity(new Intent(Intent.ACTION_CALL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			// no permission to call: let the dialer place it
			context.startActivity(new Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/** Opens the SMS composer for the number. */
	public static void sendMsg(String phone) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	// ---- accounts: the address-book account contacts are synced with

	/** The phone's own contacts first, then the accounts of the device. */
	public static List<MyAccount> getAccounts() {
		List<MyAccount> list = new ArrayList<MyAccount>();
		list.add(new MyAccount(MyAccount.ACCOUNT_MOBILE_NAME, ACCOUNT_MOBILE_TYPE));
		for (Account a : AccountManager.get(getContext()).getAccounts()) {
			list.add(new MyAccount(a.name, a.type));
		}
		return list;
	}

	public static void saveCurrentAccount(MyAccount account) {
		ConfigHelper config = ConfigHelper.getInstance(getContext());
		config.saveKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME, account.name);
		config.saveKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_TYPE, account.type);
		config.commit();
	}

	/** The bound account, null when none is bound. */
	public static MyAccount getCurrentAccount() {
		ConfigHelper config = ConfigHelper.getInstance(getContext());
		String name = config.loadKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME);
		String type = config.loadKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_TYPE);
		return isEmpty(name) || isEmpty(type) ? null : new MyAccount(name, type);
	}

	/** Whether the account is still among getAccounts(). */
	public static boolean isBindedAccountExist(MyAccount account) {
		if (account == null) {
			return false;
		}
		for (MyAccount a : getAccounts()) {
			if (a.equals(account)) {
				return true;
			}
		}
		return false;
	}

	public static void resetAccount(Context context) {
		ConfigHelper config = ConfigHelper.getInstance(context);
		config.removeKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME);
		config.removeKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_TYPE);
		config.commit();
	}

	// ---- text and data

	public static String setStringToBlankIfNull(String s) {
		return s == null ? "" : s;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Lower-case hex MD5 of the bytes. */
	public static String getMD5OfBytes(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String stringToMD5(String s) {
		try {
			return getMD5OfBytes(setStringToBlankIfNull(s).getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int dipToPx(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The picture at path, scaled so that its longer side is at most size. */
	public static Bitmap getLocalBitmap(String path, int size) {
		return BitmapToolkit.loadLocalBitmapExactScaled(path, size);
	}

	/** An easy-to-read time; takes seconds or milliseconds. */
	public static String formateDateToEasyReadForSecUse(long time) {
		return DateFormater.getTime(time < 100000000000L ? time * 1000 : time);
	}

	/** As formateDateToEasyReadForSecUse, for a time written as a number; "" when it is none. */
	public static String formateDateToEasyReadForIMUse(String time) {
		try {
			return formateDateToEasyReadForSecUse(Long.parseLong(time.trim()));
		} catch (Exception e) {
			return "";
		}
	}
}
