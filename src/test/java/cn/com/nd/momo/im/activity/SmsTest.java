package cn.com.nd.momo.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.buss.MessageItem;
import cn.com.nd.momo.im.buss.MessageManager;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.manager.AutoLoginManager;
import cn.com.nd.momo.service.IConversationService;
import cn.com.nd.momo.service.IMessageTransfer;
import cn.com.nd.momo.service.MQService;
import cn.com.nd.momo.service.RabbitSetting;
import cn.com.nd.momo.sms.activity.ComposeSMSActivity;

import com.android.mms.data.Telephony;

/** The phone's SMS and MMS, against the provider stand-in and the radio's shadow. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private static final String ZHAO = "13900000006", STRANGER = "13900000008";
    private static final String POPUP_DATA = "cn.com.nd.momo.sms.data", MSMIDS = "cn.com.nd.momo.sms.msmids";
    @Rule
    public final ChatRig rig = new ChatRig();
    private IConversationService binder;

    @Before
    public void setUp() throws Exception {
        ChatRig.smsProvider();
        binder = rig.binder;
        GlobalUserInfo.appAlive = GlobalUserInfo.inFront = false;
        // the phone's SIM: the default SmsManager sends on subscription 1 (without one it asks a telephony service)
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        ChatRig.addContact(7, 0, "赵六", ZHAO);
    }

    /** A GSM SMS-DELIVER PDU as the radio hands it up: no SMSC, the sender, UCS-2 text. */
    private static byte[] pdu(String from, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0x00, 0x04, (byte) from.length(), (byte) 0x81 });
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        byte[] ud = text.getBytes("UTF-16BE");
        out.write(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00, (byte) ud.length });
        out.write(ud);
        return out.toByteArray();
    }

    /** An SMS arrives: the platform stores it in the inbox and broadcasts SMS_RECEIVED; the service start it leads to, and its worker. */
    private Uri receive(String from, String text) throws Exception {
        Uri stored = rig.smsIn(from, text);
        rig.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu(from, text) }).putExtra("format", "3gpp"));
        runStarted(rig.app.getString(R.string.action_message_popup));
        ChatRig.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(MQService.class.getName() + "$")));
        return stored;
    }

    /** Runs the next MQService start with this action, as Android would (receivers start it from their threads). */
    private Intent runStarted(String action) throws Exception {
        AtomicReference<Intent> found = new AtomicReference<Intent>();
        ChatRig.waitFor(() -> {
            for (Intent i; found.get() == null && (i = shadowOf(rig.app).getNextStartedService()) != null;) {
                found.set(action.equals(i.getAction()) ? i : null);
            }
            return found.get() != null;
        });
        rig.service.onStartCommand(found.get(), 0, 2);
        return found.get();
    }

    /** The radio's answer to the last SMS sent: the sent PendingIntent fired with this result, then the service's start. */
    private void radioAnswers(int result) throws Exception {
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        sent.getSentIntents().get(0).send(rig.app, result, null);
        ChatRig.idle();
        runStarted("momo.sms.action.send");
    }

    /** The sent SMS rows of the phone to this number: {body, type}. */
    private ArrayList<String[]> sentTo(String number) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        Cursor c = rig.app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] { "body", "type" },
                "address = ? AND type IN (2, 5)", new String[] { number }, null);
        while (c.moveToNext()) {
            rows.add(new String[] { c.getString(0), c.getString(1) });
        }
        c.close();
        return rows;
    }

    private Intent popupShown() {
        Intent shown = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(MOMOSmsActivity.class.getName(), shown.getComponent().getClassName());
        return shown;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private NotificationManager notifications() {
        return (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** An SMS from a contact reaches the service, which opens the pop-up with the contact's name and notifies. */
    @Test
    public void incomingSmsFromAContactOpensThePopupAndIsNotified() throws Exception {
        Uri stored = receive(ZHAO, "今晚一起吃饭");
        Intent shown = popupShown();
        assertEquals(ContentUris.parseId(stored), ContentUris.parseId(shown.getData()));
        assertEquals(ContentUris.parseId(stored), shown.getLongExtra(MSMIDS, -1));
        assertEquals("赵六", new JSONObject(shown.getStringExtra(POPUP_DATA)).getJSONObject("sender").getString("name"));
        Notification n = shadowOf(notifications()).getNotification(MQService.NOTIFY_ID);
        assertNotNull(n);
        assertEquals(ContentUris.parseId(stored), shadowOf(n.contentIntent).getSavedIntent().getLongExtra(MSMIDS, -1));
    }

    /** An SMS of the thread open on a chat page is marked read there, not notified. */
    @Test
    public void smsOfTheOpenThreadIsMarkedReadNotNotified() throws Exception {
        Uri first = rig.smsIn(ZHAO, "第一条");
        long thread = MessageManager.getMmsSms(rig.app, first).getThreadId();
        binder.setCurrentConv("", thread);
        Uri stored = receive(ZHAO, "第二条");
        assertNull(shadowOf(notifications()).getNotification(MQService.NOTIFY_ID));
        assertTrue(MessageManager.getMmsSms(rig.app, stored).isRead());
    }

    /** The pop-up pages through two SMS and, offline, replies by SMS, which lands in the sent box. */
    @Test
    public void popupPagesAndRepliesBySmsWhenOffline() throws Exception {
        receive(ZHAO, "在吗");
        Intent first = popupShown();
        receive(ZHAO, "回个话");
        Intent second = popupShown();
        shadowOf((ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MOMOSmsActivity popup = Robolectric.buildActivity(MOMOSmsActivity.class, first).setup().get();
        assertTrue(shows(popup.findViewById(R.id.sms_view_pager), "赵六"));
        // the second start reaches the open pop-up (singleTop), as its onNewIntent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, rig.app.getPackageManager()
                .getActivityInfo(new ComponentName(rig.app, MOMOSmsActivity.class), 0).launchMode);
        popup.onNewIntent(second);
        assertEquals("(1/2)", ChatRig.text(popup, R.id.sms_index));
        popup.findViewById(R.id.sms_next).performClick();
        assertEquals("(2/2)", ChatRig.text(popup, R.id.sms_index));
        assertEquals(popup.getString(R.string.sms_tip_send_by_users), ChatRig.text(popup, R.id.sms_tip));
        ((EditText) popup.findViewById(R.id.sms_text_reply)).setText("马上到");
        popup.findViewById(R.id.sms_text_send).performClick();
        radioAnswers(Activity.RESULT_OK);
        assertEquals("马上到", sentTo(ZHAO).get(0)[0]);
        assertEquals("2", sentTo(ZHAO).get(0)[1]);
    }

    /** From the notification: "more" calls back or opens the SMS settings; delete removes the SMS by its msmids. */
    @Test
    public void popupFromTheNotificationCallsBackAndDeletesTheSms() throws Exception {
        Uri stored = receive(ZHAO, "删掉我");
        Intent fromNotification = shadowOf(shadowOf(notifications()).getNotification(MQService.NOTIFY_ID).contentIntent).getSavedIntent();
        MOMOSmsActivity popup = Robolectric.buildActivity(MOMOSmsActivity.class, fromNotification).setup().get();
        popup.findViewById(R.id.sms_more_setting).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ZHAO, call.getData().toString());
        popup.findViewById(R.id.sms_more_setting).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(SmsSettingActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        popup.findViewById(R.id.sms_delete).performClick();
        assertTrue(popup.isFinishing());
        assertNull(MessageManager.getMmsSms(rig.app, stored));
    }

    /** An SMS arriving while logged out logs in with the stored ticket; the pop-up knows it. */
    @Test
    public void smsWhileLoggedOutLogsInAgain() throws Exception {
        // a new process: the in-memory login (and the auto-login of an earlier one) is gone, the saved ticket stays
        ReflectionHelpers.setStaticField(GlobalUserInfo.class, "mLoginStatus", GlobalUserInfo.LOGIN_STATUS_UNLOGIN);
        ReflectionHelpers.setStaticField(AutoLoginManager.class, "mInstance", null);
        receive(STRANGER, "你好");
        assertTrue(GlobalUserInfo.hasLogined());
        assertTrue(popupShown().getBooleanExtra("cn.com.nd.momo.sms.islogin", false));
    }

    /** An SMS carrying a chat's link shows as that chat, fetched from the server; online, the reply is a chat (to a member by his mobile). */
    @Test
    public void smsLinkingAChatShowsThatChatAndIsAnsweredByChat() throws Exception {
        String id = ChatRig.sendAs("13800000002", "看短信", ChatRig.ME).getString("id");
        receive("10600000000000001", "李四给你发了消息 http://t.momo.im/" + id);
        Intent shown = popupShown();
        JSONObject chat = new JSONObject(shown.getStringExtra(POPUP_DATA));
        assertEquals(ChatRig.PEER, chat.getJSONObject("sender").getString("id"));
        assertEquals("看短信", chat.getJSONObject("content").getString("text"));
        MOMOSmsActivity popup = Robolectric.buildActivity(MOMOSmsActivity.class, shown).setup().get();
        assertEquals(popup.getString(R.string.sms_tip_send_by_momo), ChatRig.text(popup, R.id.sms_tip));
        popup.findViewById(R.id.sms_text_audio_switcher).performClick();
        ((EditText) popup.findViewById(R.id.sms_text_reply)).setText("收到了");
        popup.findViewById(R.id.sms_text_send).performClick();
        ChatRig.waitOn(() -> "收到了".equals(ChatRig.history("13800000002", ChatRig.ME).getJSONObject(0)
                .getJSONObject("content").getString("text")));
        popup.onActionAlbum();
        ChatRig.answerWithPicture(popup);
        ChatRig.waitOn(() -> ChatRig.history("13800000002", ChatRig.ME).getJSONObject(0).getJSONObject("content").has("url"));
        // a plain SMS from a member in the phone's book: the chat reply, addressed by mobile, reaches his account
        ChatRig.addContact(8, 0, "王五", "13800000003");
        receive("13800000003", "今晚有空吗");
        MOMOSmsActivity member = Robolectric.buildActivity(MOMOSmsActivity.class, popupShown()).setup().get();
        member.findViewById(R.id.sms_text_audio_switcher).performClick();
        ((EditText) member.findViewById(R.id.sms_text_reply)).setText("有空");
        member.findViewById(R.id.sms_text_send).performClick();
        ChatRig.waitOn(() -> {
            JSONArray got = ChatRig.history("13800000003", ChatRig.ME);
            return got.length() == 1 && "有空".equals(got.getJSONObject(0).getJSONObject("content").getString("text"));
        });
    }

    /** In a chat with a non-member the text goes out by SMS; the radio's OK stores it as sent. */
    @Test
    public void chatWithANonMemberSendsBySms() throws Exception {
        ContactFragmentActivity cfa = ChatRig.openPager(ContactFragmentActivity.ACTION_IM,
                new JSONObject().put("id", "").put("name", STRANGER).put("mobile", STRANGER));
        ((EditText) cfa.findViewById(R.id.message_content)).setText("我换号了");
        cfa.findViewById(R.id.btn_message).performClick();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(STRANGER, sent.getDestinationAddress());
        assertEquals("我换号了", sent.getParts().get(0));
        // a second SMS goes out before the radio answers the first: each answer stores its own
        MessageManager.sendSMs(rig.app, ZHAO, "周末见", 0, null);
        radioAnswers(Activity.RESULT_OK);
        sent.getSentIntents().get(0).send(rig.app, Activity.RESULT_OK, null);
        ChatRig.idle();
        runStarted("momo.sms.action.send");
        assertEquals("我换号了", sentTo(STRANGER).get(0)[0]);
        assertEquals("2", sentTo(STRANGER).get(0)[1]);
        assertEquals("周末见", sentTo(ZHAO).get(0)[0]);
    }

    /** A send the radio fails is stored as failed (type 5) and reported with state 6; an unknown result stores nothing. */
    @Test
    public void failedSendIsStoredAsFailedWithState6() throws Exception {
        AtomicReference<String> status = new AtomicReference<String>();
        binder.registerCallback(new Transfer() {
            @Override
            public void onSmsSendStatus(String chat, String uri, long thread) {
                status.set(chat);
            }
        }, false);
        User to = new User();
        to.setMobile(STRANGER);
        MessageManager.sendSMs(rig.app, STRANGER, "发不出去", 0, new ChatSender(UserList.createSingle(to)).createText("发不出去"));
        radioAnswers(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("5", sentTo(STRANGER).get(0)[1]);
        assertEquals(6, new ChatParser().parse(new JSONObject(status.get())).getState());
        MessageManager.sendSMs(rig.app, STRANGER, "不明", 0, null);
        radioAnswers(12345);
        assertEquals(1, sentTo(STRANGER).size());
    }

    /** An MMS with a picture and two texts shows as two slides in the list and in the gallery. */
    @Test
    public void mmsShowsItsSlides() throws Exception {
        ContentValues v = new ContentValues();
        v.put("m_type", 132);
        v.put("read", 0);
        Uri mms = rig.app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, v);
        v = new ContentValues();
        v.put("address", ZHAO);
        v.put("type", 137);
        rig.app.getContentResolver().insert(Uri.withAppendedPath(mms, "addr"), v);
        part(mms, "text/plain", "看照片");
        Uri image = part(mms, "image/png", null);
        // left open: closing a descriptor fails under Robolectric on Java 17 (java.io is not opened to it)
        OutputStream out = rig.app.getContentResolver().openOutputStream(image);
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        part(mms, "text/plain", "第二页");
        MessageItem item = MessageManager.getMmsSms(rig.app, mms);
        assertEquals("看照片", item.getBody());
        assertEquals(MessageManager.getMmsSms(rig.app, rig.smsIn(ZHAO, "同一个人")).getThreadId(), item.getThreadId());
        Intent show = new Intent().setData(mms);
        MMSSlideShowActivity list = Robolectric.buildActivity(MMSSlideShowActivity.class, show).setup().get();
        ListView slides = (ListView) list.findViewById(R.id.slides);
        assertEquals(2, slides.getAdapter().getCount());
        View picture = slides.getAdapter().getView(0, null, slides);
        assertNotNull(((BitmapDrawable) ((ImageView) picture.findViewById(R.id.imageView)).getDrawable()).getBitmap());
        assertEquals("看照片", ((TextView) picture.findViewById(R.id.textView)).getText().toString());
        assertTrue(shows(slides.getAdapter().getView(1, null, slides), "第二页"));
        MMSGalleryActivity gallery = Robolectric.buildActivity(MMSGalleryActivity.class, show).setup().get();
        assertEquals(2, ((ViewGroup) gallery.findViewById(R.id.slides)).getChildCount());
        assertEquals(2, ((ViewGroup) gallery.findViewById(R.id.paging)).getChildCount());
    }

    private Uri part(Uri mms, String type, String text) {
        ContentValues v = new ContentValues();
        v.put("ct", type);
        v.put("text", text);
        return rig.app.getContentResolver().insert(Uri.withAppendedPath(mms, "part"), v);
    }

    /** One text to several numbers, each sent by the radio; its OK is told in a toast. */
    @Test
    public void composeSendsOneTextToEveryNumber() throws Exception {
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        Intent i = new Intent(rig.app, ComposeSMSActivity.class).putExtra("name", "赵六, 路人")
                .putStringArrayListExtra("phoneList", new ArrayList<String>(Arrays.asList(ZHAO, STRANGER)))
                .putStringArrayListExtra("nameList", new ArrayList<String>(Arrays.asList("赵六", "路人")));
        ComposeSMSActivity compose = Robolectric.buildActivity(ComposeSMSActivity.class, i).setup().get();
        ((EditText) compose.findViewById(R.id.txtMessage)).setText("周末聚会");
        compose.findViewById(R.id.btnSendSMS).performClick();
        ChatRig.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null
                && STRANGER.equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()));
        PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        sent.send(rig.app, Activity.RESULT_OK, null);
        ChatRig.waitFor(() -> "短信已发送成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Invitation SMS from service numbers become chats only where RabbitSetting.needSms says so. */
    @Test
    public void invitationSmsAreCollectedOnlyWithNeedSms() throws Exception {
        String id = ChatRig.sendAs("13800000002", "来试试", ChatRig.ME).getString("id");
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null);
        RabbitDB.instance().deleteTalk(ChatRig.PEER);
        Uri sms = rig.smsIn("10600000000000001", "李四邀请你 http://m.messenger.example/" + id);
        long thread = MessageManager.getMmsSms(rig.app, sms).getThreadId();
        Intent launch = new Intent(rig.app.getString(R.string.action_message_launch));
        rig.service.onStartCommand(launch, 0, 2);
        Thread.sleep(1000);
        assertNull(RabbitDB.instance().getTalk(id));
        RabbitSetting.needSms = true;
        try {
            rig.service.onStartCommand(launch, 0, 3);
            ChatRig.waitFor(() -> RabbitDB.instance().getMomoSmsMap().containsKey(thread));
            assertEquals(1, RabbitDB.instance().getTalk(id).getState());
        } finally {
            RabbitSetting.needSms = false;
        }
    }

    /** A service callback that only records what a test overrides. */
    private static class Transfer extends IMessageTransfer.Stub {
        public void onConvRefresh() {
        }

        public void onMsgReceive(String json) {
        }

        public void onRoger(String json) {
        }

        public void onConvRead(String oid) {
        }

        public void onConvChange(String json) {
        }

        public void onConvDel(String oid, long thread) {
        }

        public void onSmsSendStatus(String chat, String uri, long thread) {
        }

        public void onSmsMms(String uri) {
        }

        public void setUserInfo(boolean debug, String api, String uid, String name, String sid, int logined) {
        }
    }

    /** The compose screen for these numbers (the SIM ready), with the text typed. */
    private ActivityController<ComposeSMSActivity> compose(String text, String... numbers) {
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        Intent i = new Intent(rig.app, ComposeSMSActivity.class)
                .putStringArrayListExtra("phoneList", new ArrayList<String>(Arrays.asList(numbers)))
                .putStringArrayListExtra("nameList", new ArrayList<String>(Arrays.asList(numbers)));
        ActivityController<ComposeSMSActivity> screen = Robolectric.buildActivity(ComposeSMSActivity.class, i).setup();
        ((EditText) screen.get().findViewById(R.id.txtMessage)).setText(text);
        return screen;
    }

    private static boolean lastSent(String number, String text) {
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return last != null && number.equals(last.getDestinationAddress()) && text.equals(last.getText());
    }

    /** Each send's OK is told once, however often the user sent; the closed screen listens no more. */
    @Test
    public void composeTellsEachResultOnceAndStopsListeningWhenClosed() throws Exception {
        ActivityController<ComposeSMSActivity> screen = compose("第一条", ZHAO);
        for (String text : new String[] { "第一条", "第二条" }) {
            ((EditText) screen.get().findViewById(R.id.txtMessage)).setText(text);
            screen.get().findViewById(R.id.btnSendSMS).performClick();
            ChatRig.waitFor(() -> lastSent(ZHAO, text));
            int told = ShadowToast.shownToastCount();
            shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(rig.app, Activity.RESULT_OK, null);
            ChatRig.waitFor(() -> ShadowToast.shownToastCount() > told);
            ChatRig.idle();
            assertEquals(told + 1, ShadowToast.shownToastCount());
        }
        screen.pause().stop().destroy();
        assertFalse(shadowOf(rig.app).hasReceiverForIntent(new Intent("SMS_SENT")));
    }

    /** A send cancelled on the progress dialog does not keep the next tap from sending. */
    @Test
    public void composeSendsAgainAfterACancel() throws Exception {
        ComposeSMSActivity compose = compose("第一条", ZHAO).get();
        compose.findViewById(R.id.btnSendSMS).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatRig.idle();
        assertEquals(compose.getString(R.string.sms_result_deliver_canceled), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.txtMessage)).setText("第二条");
        compose.findViewById(R.id.btnSendSMS).performClick();
        ChatRig.waitFor(() -> lastSent(ZHAO, "第二条"));
    }

    /** To several numbers: the first OK, told before the next number is sent, does not stop the rest. */
    @Test
    public void composeSendsToTheRestAfterTheFirstResult() throws Exception {
        ComposeSMSActivity compose = compose("周末聚会", ZHAO, STRANGER).get();
        // the radio is busy with the first number until the OK is told
        synchronized (ReflectionHelpers.getField(compose, "lock")) {
            compose.findViewById(R.id.btnSendSMS).performClick();
            ReflectionHelpers.<PendingIntent>getField(compose, "sentPI").send(rig.app, Activity.RESULT_OK, null);
            ChatRig.waitFor(() -> "短信已发送成功".equals(ShadowToast.getTextOfLatestToast()));
        }
        ChatRig.waitFor(() -> lastSent(STRANGER, "周末聚会"));
    }

    /** The chat an SMS links to is looked up off the main thread, where Android allows no network. */
    @Test
    public void smsLinkIsLookedUpOffTheMainThread() throws Exception {
        String id = ChatRig.sendAs("13800000002", "看短信", ChatRig.ME).getString("id");
        ProxySelector proxies = ProxySelector.getDefault();
        List<Thread> lookups = new CopyOnWriteArrayList<Thread>();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if ("/im/sms.json".equals(uri.getPath())) {
                    lookups.add(Thread.currentThread());
                }
                return proxies.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            receive("10600000000000001", "李四给你发了消息 http://t.momo.im/" + id);
        } finally {
            ProxySelector.setDefault(proxies);
        }
        assertEquals(ChatRig.PEER, new JSONObject(popupShown().getStringExtra(POPUP_DATA)).getJSONObject("sender").getString("id"));
        assertEquals(1, lookups.size());
        assertTrue(lookups.get(0) != Looper.getMainLooper().getThread());
    }
}
