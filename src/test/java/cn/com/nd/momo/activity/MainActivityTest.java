/*
 * Checks that MainActivity's start-up either restores a persisted login or sends the user to
 * LoginActivity, and that GlobalUserInfo.logout removes both the in-memory and the persisted
 * login. setUp saves a login JSON through AutoLoginManager, then clears GlobalUserInfo's static
 * status and UID by reflection, so only the saved copy remains, as after a process restart. The
 * ShadowLocalActivityManager shadows let the tab host create its tab activities, so their types
 * and parent can be checked.
 */
package cn.com.nd.momo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.im.activity.ConversationListActivity;
import cn.com.nd.momo.manager.AutoLoginManager;
import example.ShadowLocalActivityManager;

/** The start restores a saved login or opens the login screen; logout clears it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalActivityManager.class, ShadowLocalActivityManager.RealTabHost.class,
        ShadowLocalActivityManager.RealTabSpec.class, ShadowLocalActivityManager.RealTabActivity.class})
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // GlobalUserInfo needs the application context before a saved login can be read back.
        GlobalUserInfo.setAppContext(app);
        AutoLoginManager.saveLogin(app, "{\"uid\":10001,\"oauth_key\":\"k\",\"oauth_secret\":\"s\","
                + "\"session_id\":\"sid\",\"ticket\":\"t\",\"name\":\"张三\",\"mobile\":\"13800000001\"}");
        // a new process: the in-memory login is gone, the saved one stays
        ReflectionHelpers.setStaticField(GlobalUserInfo.class, "mLoginStatus", GlobalUserInfo.LOGIN_STATUS_UNLOGIN);
        // Static fields outlive a single test in the same JVM, so resetting them keeps the tests
        // independent of run order.
        ReflectionHelpers.setStaticField(GlobalUserInfo.class, "mUID", "");
    }

    @Test
    public void startRestoresTheSavedLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(GlobalUserInfo.hasLogined());
        assertEquals("10001", GlobalUserInfo.getUID());
        assertEquals("sid", GlobalUserInfo.getSessionID());
        assertEquals(3, main.getTabWidget().getTabCount());
        assertTrue(main.getLocalActivityManager().getActivity(main.getString(R.string.tab_txt_contacts))
                instanceof ContactsListActivity);
        // The IM tab is selected before its activity is looked up, so the lookup happens after the
        // tab host has switched to it.
        main.getTabHost().setCurrentTabByTag(main.getString(R.string.tab_txt_im));
        android.app.Activity chats = main.getLocalActivityManager().getActivity(main.getString(R.string.tab_txt_im));
        assertTrue(chats instanceof ConversationListActivity);
        // The chat list must be hosted inside MainActivity, so its parent is the main activity
        // itself.
        assertEquals(main, chats.getParent());
        // Restoring the login also starts a service with the message-login action.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(main.getString(R.string.action_message_login), service.getAction());
    }

    @Test
    public void logoutClearsTheLoginAndTheNextStartAsksForIt() {
        // Loads the saved login into memory first, so logout has a login to clear.
        GlobalUserInfo.checkLoginStatus(app);
        assertTrue(GlobalUserInfo.logout(app));
        assertFalse(GlobalUserInfo.hasLogined());
        assertEquals("", GlobalUserInfo.getSessionID());
        assertEquals("", GlobalUserInfo.getOAuthKey());
        // The persisted OAuth key must be wiped as well as the in-memory one, or the next start
        // would restore it.
        assertEquals("", ConfigHelper.getInstance(app).loadKey("oauth_key"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved login, MainActivity finishes itself during setup and starts the login
        // screen.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
