/*
 * Exercises OptionActivity's settings rows after ChatRig.signIn has logged a user in against the
 * shared stub server, which tearDown stops after each test. The ring and vibrate toggles are
 * checked through their effect. notifyChat posts a chat notice through NotificationMng and reads
 * it back from the shadow NotificationManager, so the test sees the preferences the notice code
 * actually uses. The other rows are checked by the activity each one starts. The quit button is
 * checked by the login state it leaves for the next MainActivity start.
 */
package cn.com.nd.momo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.service.MQService;
import cn.com.nd.momo.service.NotificationMng;
import example.ShadowLocalActivityManager;

/** The settings rows: preferences read by the notices, the other settings screens, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalActivityManager.class, ShadowLocalActivityManager.RealTabHost.class,
        ShadowLocalActivityManager.RealTabSpec.class, ShadowLocalActivityManager.RealTabActivity.class})
public class OptionActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ChatRig.signIn("13800000001");
    }

    @After
    public void tearDown() {
        ChatRig.server.stop();
    }

    private Notification notifyChat() {
        // Resetting the static lastNotifyTime gives every call the same starting point, so a
        // second notice in one test is built like the first.
        ReflectionHelpers.setStaticField(NotificationMng.class, "lastNotifyTime", null);
        NotificationMng.showNotifyOnBarIM(app, "李四", "你好", "10002");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is read back from the MQService.NOTIFY_ID slot in the shadow manager.
        return shadowOf(nm).getNotification(MQService.NOTIFY_ID);
    }

    @Test
    public void ringOffSilencesTheNoticeAndVibrateOnShakes() {
        OptionActivity a = Robolectric.buildActivity(OptionActivity.class).setup().get();
        assertEquals("张三 13800000001", ChatRig.text(a, R.id.txt_option_login_user_info));
        Notification before = notifyChat();
        // Before any change the notice uses the default sound and sets no vibration pattern.
        assertTrue((before.defaults & Notification.DEFAULT_SOUND) != 0);
        assertNull(before.vibrate);

        // Each row is clicked once: ring turns off and vibrate turns on, as the checkbox states
        // then confirm.
        a.findViewById(R.id.btn_opt_msg_ring).performClick();
        a.findViewById(R.id.btn_opt_msg_vibrate).performClick();
        assertFalse(((CheckBox) a.findViewById(R.id.chk_option_ring)).isChecked());
        Notification after = notifyChat();
        assertEquals(0, after.defaults & Notification.DEFAULT_SOUND);
        // The notice is silent only when both the default-sound flag and an explicit sound are
        // absent.
        assertNull(after.sound);
        assertNotNull(after.vibrate);
        // a new screen shows what was saved
        OptionActivity again = Robolectric.buildActivity(OptionActivity.class).setup().get();
        // A fresh screen reading the same checkboxes shows the choices were persisted, not only
        // held by the first screen.
        assertFalse(((CheckBox) again.findViewById(R.id.chk_option_ring)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.chk_option_vibrator)).isChecked());
    }

    @Test
    public void rowsOpenTheirScreens() {
        OptionActivity a = Robolectric.buildActivity(OptionActivity.class).setup().get();
        // rows and screens are parallel arrays: the row at index i must start the screen at the
        // same index.
        int[] rows = {R.id.btn_opt_my_home_page, R.id.btn_opt_account, R.id.layout_sync_mode_check, R.id.btn_opt_sync_report};
        Class<?>[] screens = {MyHomePageActivity.class, AccountBindingActivity.class, OptionSyncActivity.class,
                SyncReportActivity.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            // getNextStartedActivity consumes the recorded intent, so each pass sees only the
            // start caused by its own click.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logoutLeadsTheNextStartToTheLoginScreen() {
        OptionActivity a = Robolectric.buildActivity(OptionActivity.class).setup().get();
        a.findViewById(R.id.btn_quit).performClick();
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(GlobalUserInfo.hasLogined());
        // a new process
        ReflectionHelpers.setStaticField(GlobalUserInfo.class, "mLoginStatus", GlobalUserInfo.LOGIN_STATUS_UNLOGIN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
