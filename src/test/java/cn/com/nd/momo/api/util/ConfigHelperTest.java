/*
 * Checks that ConfigHelper and the classes around it share one key-value store. Keys saved through
 * one ConfigHelper instance are read by GlobalUserInfo, by SyncManager and by fresh instances,
 * including one built from the application context. setUp hands GlobalUserInfo the test
 * application before its login check or token setter is called.
 */
package cn.com.nd.momo.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.sync.manager.SyncManager;

/** The settings are one store: what one code generation writes, the other reads. */
@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		GlobalUserInfo.setAppContext(app);
	}

	@Test
	public void loginKeysCrossBetweenGenerations() {
		ConfigHelper config = ConfigHelper.getInstance(app);
		// An unset key loads as the empty string, not null.
		assertEquals("", config.loadKey("realname"));
		// written as the user card screen does (no commit), read by GlobalUserInfo's login check
		config.saveKey("login_status", "1");
		config.saveKey("realname", "王五");
		// With login_status "1" saved, the check loads realname into GlobalUserInfo, even though
		// no commit followed the saves.
		GlobalUserInfo.checkLoginStatus(app);
		assertEquals("王五", GlobalUserInfo.getName());
		// written by GlobalUserInfo, read through a fresh instance
		GlobalUserInfo.setOAuthToken("42", "key-1", "secret-1");
		assertEquals("key-1", ConfigHelper.getInstance(app).loadKey("oauth_key"));
		assertEquals("42", ConfigHelper.getInstance(app).loadKey("uid"));
	}

	@Test
	public void syncModeWrittenByContactsScreenDrivesSyncManager() {
		// no network: sync() only reloads the mode
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		ConfigHelper config = ConfigHelper.getInstance(app);
		config.saveKey("sync_mode", "2");
		config.commit();
		SyncManager sync = SyncManager.getInstance();
		sync.sync();
		// Mode "2" turns syncing to local on and syncing to server off.
		assertTrue(sync.needSyncToLocal());
		assertFalse(sync.needSyncToServer());
		// The mode changes again without a commit, and the next sync() still picks up mode "1".
		config.saveKey("sync_mode", "1");
		sync.sync();
		assertTrue(sync.needSyncToServer());
	}

	@Test
	public void typedKeysAndRemoval() {
		ConfigHelper config = ConfigHelper.getInstance(app);
		// An unset boolean returns the default passed in.
		assertTrue(config.loadBooleanKey("im_auto_play", true));
		config.saveBooleanKey("import_accounts", true);
		config.saveIntKey("im_last_editor", 3);
		config.saveKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME, "mobile");
		config.removeKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME);
		config.commit();
		// A second instance from the application context reads the committed values, and the
		// removed key loads as empty.
		ConfigHelper other = ConfigHelper.getInstance(app.getApplicationContext());
		assertTrue(other.loadBooleanKey("import_accounts", false));
		assertEquals(3, other.loadIntKey("im_last_editor", 0));
		assertEquals("", other.loadKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME));
	}
}
