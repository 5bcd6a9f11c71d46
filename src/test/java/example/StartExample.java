package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.activity.MainActivity;
import cn.com.nd.momo.activity.OptionSyncActivity;
import stubprovider.ContactsProvider;
import stubserver.StubServer;

/**
 * The start: starts the server stand-in, runs MainActivity under Robolectric (the host), logs in
 * with an account the stand-in knows and prints what each screen shows. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = {ShadowLocalActivityManager.class, ShadowLocalActivityManager.RealTabHost.class,
        ShadowLocalActivityManager.RealTabSpec.class, ShadowLocalActivityManager.RealTabActivity.class})
public class StartExample {
    static final String MOBILE = System.getProperty("start.mobile", "13800000001");
    static final String PASSWORD = System.getProperty("start.password", "123456");

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(java.net.URI.create(System.getProperty("app.api")).getPort());
        // the device: a connected Wi-Fi network (the shadow leaves its type name unset) and the
        // contacts provider stand-in
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (main.isFinishing() && next != null) {
                Activity login = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                print("login screen", login);
                ((EditText) login.findViewById(R.id.txt_mobile)).setText(MOBILE);
                ((EditText) login.findViewById(R.id.txt_pwd)).setText(PASSWORD);
                login.findViewById(R.id.btn_login).performClick();
                for (int i = 0; i < 200 && !login.isFinishing(); i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                main = Robolectric.buildActivity(MainActivity.class).setup().get();
            }
            print("main screen", main);

            // the contacts tab: two-way sync turned on in the sync settings, then the tab's sync button
            Activity settings = Robolectric.buildActivity(OptionSyncActivity.class).setup().get();
            settings.findViewById(R.id.layout_sync_mode_check).performClick();
            settings.finish();
            Activity contacts = ((MainActivity) main).getLocalActivityManager().getActivity(main.getString(R.string.tab_txt_contacts));
            contacts.findViewById(R.id.btn_contact_sync).performClick();
            Thread sync = ReflectionHelpers.getStaticField(GlobalUserInfo.class, "mSyncThread");
            for (int i = 0; i < 200 && (sync == null || sync.isAlive() || i < 20); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print("contacts tab after the sync", main);
        } finally {
            server.stop();
        }
    }

    static void print(String title, Activity a) {
        System.out.println("==== " + title + " (" + a.getClass().getSimpleName() + ") ====");
        dump(a.getWindow().getDecorView(), "");
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = "";
        if (v instanceof EditText) {
            text = " [" + ((EditText) v).getText() + "] hint: " + ((EditText) v).getHint();
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            text = " \"" + ((TextView) v).getText() + "\"";
        }
        if (text.length() > 0 || v instanceof TabWidget) {
            System.out.println(indent + v.getClass().getSimpleName() + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
