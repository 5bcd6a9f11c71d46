/*
 * Drives the conversation service through its binder and through messages the test server pushes
 * to this account, with no chat page open. Each test gets its own ChatRig, started in setUp and
 * ended in tearDown. It then checks one or more of these: the talk state stored in RabbitDB, the
 * unread count given to a global callback, the notification, and the state the server records for
 * the chat. Outgoing chats are built with ChatSender and handed to the binder as JSON. Receipts
 * are pushed as raw roger messages. The last two tests cover a contact pushed from another client
 * and the app-state broadcast forwarded to the service.
 */
package cn.com.nd.momo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.sync.manager.SyncManager;
import stubprovider.ContactsProvider;

/** The conversation service with no chat page open. */
@RunWith(RobolectricTestRunner.class)
public class MQServiceTest {
    /**
     * Gives each test the app, the started service and its binder.
     */
    private ChatRig rig;
    private IConversationService binder;

    @Before
    public void setUp() throws Exception {
        rig = new ChatRig().start();
        binder = rig.binder;
    }

    @After
    public void tearDown() {
        rig.end();
    }

    /**
     * Uses the rig's application context so that shadowOf inspects the same manager the service
     * posts to.
     */
    private NotificationManager notifications() {
        return (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Unread, notified, inboxed receipt; read through the binder, read receipt, count 0. */
    @Test
    public void incomingChatIsNotifiedInboxedThenReadThroughTheBinder() throws Exception {
        // Starts at -1 so a callback that never fired can be told apart from a real count of 0.
        AtomicInteger unread = new AtomicInteger(-1);
        binder.registerGlobalCallback(new IMessageGlobal.Stub() {
            @Override
            public void onConvUnreadCount(int count) {
                unread.set(count);
            }
        });
        // Sends the chat from the peer's account to this account; the id from the server's reply
        // is the key to the stored talk.
        String id = ChatRig.sendAs("13800000002", "晚上好", ChatRig.ME).getString("id");
        // The talk and the unread count come through separate paths, so both must hold before the
        // asserts run.
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null && unread.get() == 1);
        assertEquals(0, RabbitDB.instance().getTalk(id).getState());
        assertNotNull(shadowOf(notifications()).getNotification(MQService.NOTIFY_ID));
        ChatRig.waitOn(() -> state(id) == 7);
        // Marking the peer's conversation read is what moves the stored state from 0 to 1, clears
        // the count and cancels the notification, as the next asserts check.
        binder.notifyMsgRead(ChatRig.PEER);
        assertEquals(1, RabbitDB.instance().getTalk(id).getState());
        assertEquals(0, unread.get());
        assertNull(shadowOf(notifications()).getNotification(MQService.NOTIFY_ID));
        ChatRig.waitOn(() -> state(id) == 5);
    }

    /** The state the stand-in keeps for a chat 10002 got from this account or sent to it. */
    private static int state(String id) throws Exception {
        // Reads the first history entry between the two accounts and gives -1 while it is some
        // other chat, so waitOn keeps polling until this chat's state shows.
        JSONObject c = ChatRig.history("13800000002", ChatRig.ME).getJSONObject(0);
        return id.equals(c.getString("id")) ? c.optInt("state") : -1;
    }

    /** Sends a text to the peer through the binder, as the chat page does. */
    private ChatLocal sendText(String text) throws Exception {
        User peer = new User();
        peer.setId(ChatRig.PEER);
        // A one-member user list makes a single-recipient chat; the ChatLocal keeps the local id
        // that receipts refer to.
        ChatLocal chat = new ChatSender(UserList.createSingle(peer)).createText(text);
        binder.sendMsg(new ChatParser().toJSONObject(chat.getChat()).toString());
        return chat;
    }

    /** Receipts from the peer move a sent chat to 7 (in the inbox), then 5 (read). */
    @Test
    public void receiptsOfThePeerMoveTheSentChatTo7Then5() throws Exception {
        ChatLocal chat = sendText("收到请回复");
        // Waits for state 3 so the receipts arrive only after the send has been recorded.
        ChatRig.latestWithState(ChatRig.PEER, 3);
        // The %d slot takes the receipt type and the chat id is spliced in before formatting;
        // sender and receiver are the reverse of the send.
        String roger = "{\"kind\":\"roger\",\"sender\":\"10002\",\"receiver\":\"10001\",\"client_id\":2,"
                + "\"status\":{\"type\":%d,\"id\":\"" + chat.getId() + "\"}}";
        // Type 3 is the receipt that moves the chat to 7; type 4 below moves it to 5.
        ChatRig.server.push.deliver(ChatRig.ME, "{\"business_id\":\"momo_im\",\"noack\":1}",
                String.format(roger, 3).getBytes("UTF-8"));
        ChatRig.latestWithState(ChatRig.PEER, 7);
        ChatRig.server.push.deliver(ChatRig.ME, "{\"business_id\":\"momo_im\",\"noack\":1}",
                String.format(roger, 4).getBytes("UTF-8"));
        ChatRig.latestWithState(ChatRig.PEER, 5);
    }

    /** Without a push connection a send fails at once (state 6) and goes nowhere. */
    @Test
    public void sendWithoutPushConnectionFailsWith6() throws Exception {
        ChatRig.server.push.stop();
        // Gives the service time to see the push connection drop before the send is attempted.
        Thread.sleep(1000);
        sendText("在线吗");
        ChatRig.latestWithState(ChatRig.PEER, 6);
        // An empty history shows the failed chat never reached the server.
        assertEquals(0, ChatRig.history("13800000002", ChatRig.ME).length());
    }

    /** A contact added from another client of this account reaches the app's contacts. */
    @Test
    public void contactAddedElsewhereIsPushedAndFetched() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ConfigHelper.getInstance(rig.app).saveKey("sync_mode", "1");
        // Clears the SyncManager singleton so the next instance is built after sync_mode is set.
        ReflectionHelpers.setStaticField(SyncManager.class, "instance", null);
        // Creates the contact on the server as this account's other client; the reply's "k" key
        // carries the new contact id.
        long id = ChatRig.postAs("13800000001", "/contact/create_batch.json", new JSONObject("{\"data\":{\"k\":{"
                + "\"family_name\":\"钱\",\"given_name\":\"七\",\"tels\":[{\"type\":\"cell\",\"value\":\"13900000007\"}]}}}"))
                .getJSONObject("k").getLong("id");
        ChatRig.waitFor(() -> MoMoContactsManager.getInstance().getContactById(id) != null);
        assertEquals("13900000007", MoMoContactsManager.getInstance().getContactById(id).getPhoneList().get(0));
    }

    /** App state and read notices sent as broadcasts reach the service's start. */
    @Test
    public void appStateBroadcastReachesTheService() throws Exception {
        rig.app.sendBroadcast(new Intent(rig.app.getString(R.string.action_app_status))
                .putExtra("appAlive", true).putExtra("inFront", true));
        ChatRig.idle();
        // Keeps the last started-service intent with the app-status action, or null if none was
        // started.
        Intent forwarded = null;
        for (Intent i : shadowOf(rig.app).getAllStartedServices()) {
            forwarded = rig.app.getString(R.string.action_app_status).equals(i.getAction()) ? i : forwarded;
        }
        assertEquals(MQService.class.getName(), forwarded.getComponent().getClassName());
        // Robolectric only records started services, so the test delivers the forwarded intent to
        // onStartCommand itself.
        rig.service.onStartCommand(forwarded, 0, 2);
        assertTrue(MQService.appAlive && MQService.inFront);
        // The flags are static, so they are reset to keep later tests from seeing them set.
        MQService.appAlive = MQService.inFront = false;
    }
}
