package cn.com.nd.momo.api.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: one SharedPreferences store for every screen and manager. A saved value
 * can be read back at once; commit() writes the store to disk.
 */
public class ConfigHelper {
	public static final String CONFIG_KEY_BINDED_ACCOUNT_NAME = "binded_account_name";
	public static final String CONFIG_KEY_BINDED_ACCOUNT_TYPE = "binded_account_type";
	private static final String PREFS_NAME = "config";

	private final SharedPreferences mPrefs;

	private ConfigHelper(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The platform keeps one store per name, so every instance reads and writes the same one. */
	public static ConfigHelper getInstance(Context context) {
		return new ConfigHelper(context);
	}

	/** The stored text, "" when the key is absent. */
	public String loadKey(String key) {
		return mPrefs.getString(key, "");
	}

	public void saveKey(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}

	public void removeKey(String key) {
		mPrefs.edit().remove(key).apply();
	}

	public boolean loadBooleanKey(String key, boolean def) {
		return mPrefs.getBoolean(key, def);
	}

	public void saveBooleanKey(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).apply();
	}

	public int loadIntKey(String key, int def) {
		return mPrefs.getInt(key, def);
	}

	public void saveIntKey(String key, int value) {
		mPrefs.edit().putInt(key, value).apply();
	}

	public void commit() {
		mPrefs.edit().commit();
	}
}
