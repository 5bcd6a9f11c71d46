/*
 * Plays one whole session in a single test and prints each screen's visible text. It starts
 * StubServer on the port taken from the app.api property and installs the contacts and SMS
 * providers. If MainActivity finishes at once, it logs in through the screen it started and
 * rebuilds MainActivity. It then turns on the sync setting, presses the contacts tab's sync
 * button, and waits for the sync thread. Finally it runs MQService by hand, then sends a text, a
 * picture and the user's card to the other test account. It receives one reply, printing the
 * stored chat rows and the chat screen.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.CardSelectActivity;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.activity.MainActivity;
import cn.com.nd.momo.activity.OptionSyncActivity;
import cn.com.nd.momo.api.parsers.json.ChatContentParser;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.service.MQService;
import stubprovider.ContactsProvider;
import stubprovider.SmsProvider;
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
    // The account can be overridden with -Dstart.mobile and -Dstart.password; otherwise the first
    // test account is used.
    static final String MOBILE = System.getProperty("start.mobile", "13800000001");
    static final String PASSWORD = System.getProperty("start.password", "123456");

    @Test
    public void start() throws Exception {
        // Only the port is taken from the app.api URI. The property has no default, so it must be
        // set.
        StubServer server = StubServer.start(java.net.URI.create(System.getProperty("app.api")).getPort());
        // the device: a connected Wi-Fi network and the contacts, SMS and MMS provider stand-ins
        ChatRig.connectWifi(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, "sms;mms;mms-sms");
        try {
            // MainActivity finishing and starting another activity means no account is signed in
            // yet. That started activity is then treated as the login screen.
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (main.isFinishing() && next != null) {
                Activity login = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                print("login screen", login);
                ChatRig.typeLogin(login, MOBILE, PASSWORD);
                ChatRig.waitFor(login::isFinishing);
                main = Robolectric.buildActivity(MainActivity.class).setup().get();
            }
            print("main screen", main);

            // the contacts tab: two-way sync turned on in the sync settings, then the tab's sync button
            Activity settings = Robolectric.buildActivity(OptionSyncActivity.class).setup().get();
            // Clicking the row toggles the sync-mode check in the sync settings before the
            // contacts tab's button is pressed.
            settings.findViewById(R.id.layout_sync_mode_check).performClick();
            settings.finish();
            // The tab's child activity is found by its id, which is the tab's label string.
            Activity contacts = ((MainActivity) main).getLocalActivityManager().getActivity(main.getString(R.string.tab_txt_contacts));
            contacts.findViewById(R.id.btn_contact_sync).performClick();
            Thread sync = ReflectionHelpers.getStaticField(GlobalUserInfo.class, "mSyncThread");
            // Waits at most 200 rounds of 50 ms, about 10 s, and at least 20 rounds, about 1 s.
            // Each round runs pending main-thread work through ChatRig.idle so that the sync's UI
            // callbacks can happen.
            for (int i = 0; i < 200 && (sync == null || sync.isAlive() || i < 20); i++) {
                Thread.sleep(50);
                ChatRig.idle();
            }
            print("contacts tab after the sync", main);
            chat(server);
        } finally {
            server.stop();
        }
    }

    static void print(String title, Activity a) {
        System.out.println("==== " + title + " (" + a.getClass().getSimpleName() + ") ====");
        dump(a.getWindow().getDecorView(), "");
    }

    // Walks the view tree depth first and stops at any view that is not VISIBLE, which also hides
    // that view's children. It prints a view only if it has text or is the TabWidget, but it
    // descends into every visible group.
    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = "";
        if (v instanceof EditText) {
            // An EditText prints even when empty, together with its hint, so that empty input
            // fields still appear.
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

    /**
     * The chat: MQService run as Android runs the service MainActivity started, a contact's chat
     * page, a text, a picture and the own card sent, and a message the other account sends.
     */
    static void chat(StubServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = null;
        // Keeps the last MQService intent among the started services, which is the one
        // MainActivity sent most recently.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            start = MQService.class.getName().equals(i.getComponent().getClassName()) ? i : start;
        }
        // startCommand(0, 1) delivers the intent as start id 1 with no flags, as the system would.
        MQService service = Robolectric.buildService(MQService.class, start).create().startCommand(0, 1).get();
        // Binding to MQService now returns this service's binder, so components that bind reach
        // the instance built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MQService.class),
                service.onBind(new Intent(app.getString(R.string.action_message_bind))));
        // Messages can only flow once the push server holds a subscription for the signed-in user.
        ChatRig.waitFor(() -> server.push.isSubscribed(GlobalUserInfo.getUID()));
        // The peer is whichever of the two test accounts is not signed in: 10002 for any other
        // user, 10001 when 10002 is.
        boolean first = !"10002".equals(GlobalUserInfo.getUID());
        String peer = first ? "10002" : "10001", peerMobile = first ? "13800000002" : "13800000001";
        // The EXTRA_USER JSON carries the peer's id and the name the server has on record for it.
        ContactFragmentActivity cfa = Robolectric.buildActivity(ContactFragmentActivity.class,
                new Intent(app, ContactFragmentActivity.class).setAction(ContactFragmentActivity.ACTION_IM)
                        .putExtra(ContactFragmentActivity.EXTRA_USER, "{\"id\":\"" + peer + "\",\"name\":\"" + server.accounts.get(Long.valueOf(peer)).name + "\"}"))
                .setup().get();
        ((EditText) cfa.findViewById(R.id.message_content)).setText("晚上一起吃饭吗？");
        cfa.findViewById(R.id.btn_message).performClick();
        // A 320×240 JPEG in the cache directory serves as the picture that the album pick returns.
        java.io.File jpeg = new java.io.File(app.getCacheDir(), "photo.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpeg)) {
            android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        ChatRig.chatPage(cfa).onActionAlbum();
        ChatRig.answer(cfa, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(jpeg)));
        ChatRig.chatPage(cfa).onActionCard();
        Activity cards = Robolectric.buildActivity(CardSelectActivity.class,
                shadowOf(cfa).peekNextStartedActivityForResult().intent).setup().get();
        ListView list = (ListView) cards.findViewById(R.id.card_list_view);
        ChatRig.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ChatRig.answer(cfa, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        // Sending the card asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three settled rows are expected: the text, the picture and the card, each confirmed by
        // the server.
        ChatRig.waitFor(() -> settled(peer) == 3);
        ChatRig.sendAs(peerMobile, "好的，七点见", GlobalUserInfo.getUID());
        // The peer's reply is received, which raises the count to 4.
        ChatRig.waitFor(() -> settled(peer) == 4);
        Group<ChatLocal> talk = RabbitDB.instance().getTalkList(peer);
        // Sorts the rows by ChatLocal's own ordering before printing.
        java.util.Collections.sort(talk);
        for (ChatLocal c : talk) {
            System.out.println("stored: " + (c.isOut() ? "sent, state " : "received, state ") + c.getState() + ": "
                    + new ChatContentParser().toJSONObject(c.getContent()));
        }
        // The short sleep and idle let the chat screen show the last message before it is printed.
        Thread.sleep(300);
        ChatRig.idle();
        print("chat screen", cfa);
        service.onDestroy();
    }

    /** Stored chats with the peer that are received, or sent and confirmed (state 3). */
    static int settled(String peer) {
        // A row counts when it was received, or when it was sent and has reached state 3. With the
        // text, picture and card confirmed and one reply received, the count is 4.
        int done = 0;
        for (ChatLocal c : RabbitDB.instance().getTalkList(peer)) {
            done += c.getState() == 3 || !c.isOut() ? 1 : 0;
        }
        return done;
    }
}
