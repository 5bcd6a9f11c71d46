package cn.com.nd.momo.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.im.activity.ConversationActivity;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.manager.AutoLoginManager;
import cn.com.nd.momo.manager.RobotManager;
import cn.com.nd.momo.service.ConversationMng;
import cn.com.nd.momo.service.IConversationService;
import cn.com.nd.momo.service.MQService;
import cn.com.nd.momo.service.MentionMng;
import cn.com.nd.momo.service.RabbitMQMng;
import cn.com.nd.momo.dynamic.DynamicDB;
import cn.com.nd.momo.mention.manager.MentionSlideManager;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.util.HttpToolkit;
import com.android.mms.data.Telephony;
import im.momo.service.pushable.PushService;
import im.momo.service.pushable.helpers.PushServiceBinder;
import stubprovider.SmsProvider;
import stubserver.StubServer;

/**
 * The host's part for the tests: a connected network, typing a login, waiting on the main looper;
 * for the chat tests also the server stand-in (on app.api's port), an account logged in
 * as LoginActivity does, MQService created and started with its login action as MainActivity does,
 * and bindService answered with its binder as Android would. end() is a process exit (the
 * process-wide singletons go) and stops the stand-in. As a @Rule it does start() and end() around each test.
 */
public class ChatRig extends org.junit.rules.ExternalResource {
    public static final String ME = "10001", PEER = "10002", THIRD = "10003";
    public static StubServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public MQService service;
    /** What bindService hands the screens (the service's binder for its bind action). */
    public IConversationService binder;

    /** A fresh stand-in on app.api's port. */
    public static StubServer startServer() throws Exception {
        return server = StubServer.start(URI.create(GlobalUserInfo.API).getPort());
    }

    /** POST /login for an account of users.json; the reply has session_id, oauth_key, uid. */
    public static JSONObject login(String mobile) throws Exception {
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + "/login");
        http.DoPost(new JSONObject().put("mobile", mobile).put("password", "123456"));
        return new JSONObject(http.GetResponse());
    }

    /** A request to the stand-in as another account (a GET when body is null); its answer, which must be a 200. */
    public static String as(String mobile, String path, JSONObject body) throws Exception {
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + path + (path.contains("?") ? "&" : "?") + "sid="
                + login(mobile).getString("session_id"));
        if ((body == null ? http.DoGet() : http.DoPost(body)) != 200) {
            throw new IllegalStateException(http.GetResponse());
        }
        return http.GetResponse();
    }

    /** A POST as another account; the stand-in's JSON answer. */
    public static JSONObject postAs(String mobile, String path, JSONObject body) throws Exception {
        return new JSONObject(as(mobile, path, body));
    }

    /**
     * A new process (the sync engine's and the group manager's singletons go), a fresh stand-in and
     * the device (Wi-Fi, the contacts provider) with the app logged in as this account.
     */
    public static Application signIn(String mobile) throws Exception {
        for (Class<?> c : new Class<?>[] {cn.com.nd.momo.sync.manager.SyncManager.class,
                cn.com.nd.momo.sync.manager.ContactSyncManager.class, cn.com.nd.momo.sync.manager.CategorySyncManager.class,
                cn.com.nd.momo.manager.GroupContactManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(stubprovider.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        loggedIn(app, mobile);
        return app;
    }

    /** A fresh stand-in, the device's Wi-Fi and the app logged in as this account, as LoginActivity saves it; the login reply. */
    private static JSONObject loggedIn(Application app, String mobile) throws Exception {
        startServer();
        GlobalUserInfo.setAppContext(app);
        connectWifi(app);
        JSONObject me = login(mobile);
        AutoLoginManager.saveLogin(app, me.toString());
        return me;
    }

    /** The device's connected Wi-Fi network (the shadow leaves its type name unset; sync and the screens need one). */
    public static void connectWifi(Context app) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /** Waits (at most 20 s) for the sync thread GlobalUserInfo started last and runs what it posted; that thread. */
    public static Thread joinSync() throws InterruptedException {
        Thread sync = ReflectionHelpers.getStaticField(GlobalUserInfo.class, "mSyncThread");
        sync.join(20000);
        idle();
        return sync;
    }

    /** Types the account into LoginActivity's fields and taps login; its worker thread answers later. */
    public static <A extends Activity> A typeLogin(A login, String mobile, String password) {
        ((EditText) login.findViewById(R.id.txt_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.txt_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs the app in as 13800000001 with a connected network, starts MQService and waits for its subscription. */
    public ChatRig start() throws Exception {
        return start("13800000001");
    }

    /** The same for another account of users.json. */
    public ChatRig start(String mobile) throws Exception {
        JSONObject me = loggedIn(app, mobile);
        service = Robolectric.buildService(MQService.class,
                new Intent(app.getString(R.string.action_message_login))).create().startCommand(0, 1).get();
        IBinder bound = service.onBind(new Intent(app.getString(R.string.action_message_bind)));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MQService.class), bound);
        binder = IConversationService.Stub.asInterface(bound);
        waitFor(() -> server.push.isSubscribed(me.optString("uid")));
        return this;
    }

    /** As a test's @Rule: start() before each test, end() after it. */
    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        end();
    }

    public void end() {
        service.onDestroy();
        PushService.get(app).onDestroy();
        ReflectionHelpers.setStaticField(PushServiceBinder.class, "sInstance", null);
        // the send time-outs still pending die with the process (else they post into the next test's stand-in)
        ConversationMng mng = ReflectionHelpers.getStaticField(ConversationMng.class, "_instance");
        if (mng != null) {
            for (Timer t : ReflectionHelpers.<Map<String, Timer>>getField(mng, "mMsgSendingFailTimers").values()) {
                t.cancel();
            }
        }
        ReflectionHelpers.setStaticField(ConversationMng.class, "_instance", null);
        RabbitDB.instance().close();
        server.stop();
        ReflectionHelpers.setStaticField(RabbitDB.class, "_mInstance", null);
        ReflectionHelpers.setStaticField(RabbitMQMng.class, "_instance", null);
        ReflectionHelpers.setStaticField(MentionMng.class, "_instance", null);
        ReflectionHelpers.setStaticField(MentionSlideManager.class, "instance", null);
        DynamicDB.instance().close();
        ReflectionHelpers.setStaticField(DynamicDB.class, "_mInstance", null);
    }

    /** The phone's SMS and MMS provider (the stand-in, one instance for its three authorities). */
    public static void smsProvider() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms;mms;mms-sms");
    }

    /** An SMS the phone got, as the platform stores it: unread in the inbox. */
    public Uri smsIn(String from, String body) {
        ContentValues v = new ContentValues();
        v.put("address", from);
        v.put("body", body);
        v.put("read", 0);
        return app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }

    /** CFA(IM): the person's pager on the chat page. */
    public ContactFragmentActivity openChat(String uid, String name) throws Exception {
        return openPager(ContactFragmentActivity.ACTION_IM, new JSONObject().put("id", uid).put("name", name));
    }

    /** The person's pager for this user (EXTRA_USER), with ACTION_IM on the chat page, with no action as the contacts tab opens it. */
    public static ContactFragmentActivity openPager(String action, JSONObject user) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ContactFragmentActivity.class).setAction(action)
                .putExtra(ContactFragmentActivity.EXTRA_USER, user.toString());
        ContactFragmentActivity a = Robolectric.buildActivity(ContactFragmentActivity.class, i).setup().get();
        idle();
        return a;
    }

    /** Starts the activity the screen asked for, as the system would. */
    public static <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A person of the app's address book as the sync stores him (uid 0: no member). */
    public static void addContact(long id, long uid, String name, String mobile) {
        Contact c = new Contact();
        c.setContactId(id);
        c.setUid(uid);
        c.setFormatName(name);
        c.setLastName(name.substring(0, 1));
        c.setFirstName(name.substring(1));
        c.getPhoneList().add(mobile);
        c.getPhoneLabelList().add("cell");
        MoMoContactsManager.getInstance().batchAddContacts(new ArrayList<Contact>(Arrays.asList(c)));
    }

    /** The device's GPS fix. */
    public void locate(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** The robot list fetched by a new RobotManager (as in a new process), once it holds this robot. */
    public void robots(long id) throws InterruptedException {
        ReflectionHelpers.setStaticField(RobotManager.class, "sInstance", null);
        RobotManager.getInstance(app).getRobotList();
        waitFor(() -> RobotManager.getInstance(app).checkIsCacheRobot(id));
    }

    /** A JPEG picture of this size. */
    public static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the activity's album request with a picture file, as the gallery would. */
    public static void answerWithPicture(Activity a) throws Exception {
        File picture = new File(a.getCacheDir(), "album.jpg");
        Files.write(picture.toPath(), jpeg(64, 48));
        answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** The camera's picture where the app asked for it ("camera-t.jpg" on external storage), and the camera's OK. */
    public static void answerWithCameraShot(Activity a) throws Exception {
        File shot = new File(Environment.getExternalStorageDirectory(), "camera-t.jpg");
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), jpeg(640, 640));
        answer(a, Activity.RESULT_OK, new Intent());
    }

    /** Another account uploads its avatar (square pictures of these sizes), as its phone does. */
    public static void avatarAs(String mobile, int small, int big) throws Exception {
        new HttpToolkit(GlobalUserInfo.API + "/photo/avatar.json?sid=" + login(mobile).getString("session_id")).uploadMyAvatar(
                Bitmap.createBitmap(small, small, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(big, big, Bitmap.Config.ARGB_8888));
    }

    /** The chat page (pager page 0) of a person's pager. */
    public static ConversationActivity chatPage(Activity a) {
        View v = a.findViewById(R.id.talk_history);
        while (!(v instanceof ConversationActivity)) {
            v = (View) v.getParent();
        }
        return (ConversationActivity) v;
    }

    /** The text of a TextView of the screen. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view of this type in the tree, or null. */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Answers the activity's last startActivityForResult as the started screen would. */
    public static void answer(Activity a, int result, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, result, data);
        idle();
    }

    /** The newest stored chat with the peer once it has this state. */
    public static ChatLocal latestWithState(String other, int state) throws InterruptedException {
        waitFor(() -> RabbitDB.instance().getLatestTalk(other) != null
                && RabbitDB.instance().getLatestTalk(other).getState() == state);
        return RabbitDB.instance().getLatestTalk(other);
    }

    /** Another account sends a text to the receivers over HTTP; the stand-in delivers it by push. */
    public static JSONObject sendAs(String mobile, String text, String... to) throws Exception {
        return sendAs(mobile, new JSONObject().put("type", "text").put("text", text), to);
    }

    /** The same with any content (ChatContentParser JSON). */
    public static JSONObject sendAs(String mobile, JSONObject content, String... to) throws Exception {
        JSONArray receivers = new JSONArray();
        for (String uid : to) {
            receivers.put(new JSONObject().put("id", uid));
        }
        JSONObject chat = new JSONObject().put("kind", to.length > 1 ? "group_sms" : "sms")
                .put("id", java.util.UUID.randomUUID().toString()).put("receiver", receivers)
                .put("content", content).put("clientid", 2);
        return postAs(mobile, "/im/send.json", chat);
    }

    /** GET /im/history.json as another account: its chats with these users, newest first. */
    public static JSONArray history(String mobile, String uids) throws Exception {
        return new JSONArray(as(mobile, "/im/history.json?uid=" + uids, null));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done (workers post their answers there), at most 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** A condition that asks the stand-in (may throw). */
    public interface Check {
        boolean done() throws Exception;
    }

    /** waitFor for such conditions; what they throw fails the test. */
    public static void waitOn(Check check) throws InterruptedException {
        waitFor(() -> {
            try {
                return check.done();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
