/*
 * Robolectric tests for the chat page, ContactFragmentActivity, and for the group page. Each test
 * gets a new ChatRig, started in setUp and ended in tearDown; ChatRig opens chats, sends messages
 * as other accounts and reads the server's history. The tests check the stored talks in RabbitDB,
 * their states (1, 3, 4 and 5 are the ones checked), and the intents that taps start.
 * ChatRig.server is a static field, so any change a test makes to it is undone in a finally block.
 */
package cn.com.nd.momo.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.CardSelectActivity;
import cn.com.nd.momo.activity.ChangeMobileActivity;
import cn.com.nd.momo.activity.ContactDetailsActivity;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.activity.SelectorActivity;
import cn.com.nd.momo.activity.UserCardActivity;
import cn.com.nd.momo.activity.UserStatusesView;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.buss.TalkHistoryAdapter;
import cn.com.nd.momo.activity.WebViewActivity;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;

/** A chat page sends through the conversation service and the push channel. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    /**
     * A new rig for each test, created in setUp and ended in tearDown.
     */
    private ChatRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ChatRig().start();
    }

    @After
    public void tearDown() {
        rig.end();
    }

    @Test
    public void textFromTheChatPageComesBackAsOwnEchoWithState3() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ((EditText) cfa.findViewById(R.id.message_content)).setText("你好");
        cfa.findViewById(R.id.btn_message).performClick();
        // The sent talk counts as done only when the latest PEER talk in RabbitDB has state 3; the
        // test name calls this the sender's own echo.
        ChatRig.waitFor(() -> RabbitDB.instance().getLatestTalk(ChatRig.PEER) != null
                && RabbitDB.instance().getLatestTalk(ChatRig.PEER).getState() == 3);
        ChatLocal sent = RabbitDB.instance().getLatestTalk(ChatRig.PEER);
        assertNotNull(sent);
    }

    @Test
    public void messageFromAnotherAccountShowsInTheOpenChatAndGetsItsReadReceipt() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ListView list = (ListView) cfa.findViewById(R.id.talk_history);
        String id = ChatRig.sendAs("13800000002", "在吗", ChatRig.ME).getString("id");
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null);
        // An incoming message is stored with state 1. The server's history for the sender then has
        // to reach state 5, the read receipt for the open chat.
        assertEquals(1, RabbitDB.instance().getTalk(id).getState());
        ChatRig.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()
                && id.equals(((ChatLocal) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getId()));
        ChatRig.waitOn(() -> ChatRig.history("13800000002", ChatRig.ME).getJSONObject(0).optInt("state") == 5);
    }

    @Test
    public void pictureFromTheAlbumIsUploadedSentAndServedBack() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        // Starts the album action; answerWithPicture supplies the picked picture, and the latest
        // PEER talk with state 3 must carry an http URL that downloads a non-empty body.
        ChatRig.chatPage(cfa).onActionAlbum();
        ChatRig.answerWithPicture(cfa);
        ChatContent.Picture sent = (ChatContent.Picture) ChatRig.latestWithState(ChatRig.PEER, 3).getContent();
        assertTrue(sent.getUrl().startsWith("http://"));
        assertTrue(new HttpToolkit(sent.getUrl()).DownLoadBytes().length > 0);
        ListView list = (ListView) cfa.findViewById(R.id.talk_history);
        ChatRig.waitFor(() -> list.getChildCount() > 1);
        // Tapping the picture in the last laid-out row must show a dialog.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.conv_imageview).performClick();
        ChatRig.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ownCardChosenOnTheCardScreenIsRecordedAndSent() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ChatRig.chatPage(cfa).onActionCard();
        // onActionCard starts the card screen for a result; that screen is built from the intent
        // the page asked for.
        Intent asked = shadowOf(cfa).peekNextStartedActivityForResult().intent;
        CardSelectActivity cards = Robolectric.buildActivity(CardSelectActivity.class, asked).setup().get();
        ListView list = (ListView) cards.findViewById(R.id.card_list_view);
        ChatRig.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        // The first item after the headers is chosen; the result code and intent of that screen
        // are then fed back to the chat page, and a confirmation dialog is accepted before
        // sending.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ChatRig.answer(cfa, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatContent.Card card = (ChatContent.Card) ChatRig.latestWithState(ChatRig.PEER, 3).getContent();
        assertEquals(ChatRig.ME, card.getUid());
        // The server counts cards by sender and receiver: one card from 10001 to PEER.
        assertEquals(1, (int) ChatRig.server.cardsSent.get(10001L).get(ChatRig.PEER));
    }

    @Test
    public void pushWithoutEchoFallsBackToHttpAfterTheTimeOut() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        // With push delivery off, the message gets no echo; the finally block turns delivery back
        // on because the server object is static and shared.
        ChatRig.server.push.delivering = false;
        try {
            ((EditText) cfa.findViewById(R.id.message_content)).setText("丢了吗");
            cfa.findViewById(R.id.btn_message).performClick();
            // Waits 8 seconds, long enough for the push timeout. The talk is then expected in
            // state 4 with nothing yet in the server history, until the HTTP fallback puts it in
            // state 3 with the same id on the server.
            Thread.sleep(8000);
            assertEquals(4, RabbitDB.instance().getLatestTalk(ChatRig.PEER).getState());
            assertEquals(0, ChatRig.history("13800000002", ChatRig.ME).length());
            ChatLocal sent = ChatRig.latestWithState(ChatRig.PEER, 3);
            assertEquals(sent.getId(), ChatRig.history("13800000002", ChatRig.ME).getJSONObject(0).getString("id"));
        } finally {
            ChatRig.server.push.delivering = true;
        }
    }

    @Test
    public void phoneContactSharedFromTheCardScreenArrivesAndOpensItsDetails() throws Exception {
        // A phone contact that the card screen lists after the first entry, which is why the test
        // waits for more than one item and taps the second.
        ChatRig.addContact(7, 0, "赵六", "13900000006");
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ChatRig.chatPage(cfa).onActionCard();
        Intent asked = shadowOf(cfa).peekNextStartedActivityForResult().intent;
        CardSelectActivity cards = Robolectric.buildActivity(CardSelectActivity.class, asked).setup().get();
        ListView list = (ListView) cards.findViewById(R.id.card_list_view);
        ChatRig.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + 1);
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        ChatRig.answer(cfa, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        ChatLocal sent = ChatRig.latestWithState(ChatRig.PEER, 3);
        assertEquals("赵六", ((ChatContent.Contact) sent.getContent()).getFormattedName());
        // Tapping the sent contact must open ContactDetailsActivity with the contact's number in
        // its "contact" extra.
        ChatRig.chatPage(cfa).onItemClick(sent);
        Intent details = shadowOf(cfa).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getStringExtra("contact").contains("13900000006"));
    }

    @Test
    public void tapOnALocationOrAMobileChangeOpensItsScreen() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ListView list = (ListView) cfa.findViewById(R.id.talk_history);
        // A location message arrives; tapping its picture must open WebMapActivity with the whole
        // chat, address included, in the "chat" extra.
        ChatRig.sendAs("13800000002", new JSONObject("{\"type\":\"location\",\"latitude\":31.2,\"longitude\":121.5,"
                + "\"address\":\"外滩\",\"correct\":true}"), ChatRig.ME);
        ChatRig.waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.conv_imageview).performClick();
        Intent map = shadowOf(cfa).getNextStartedActivity();
        assertEquals(WebMapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getStringExtra("chat").contains("外滩"));
        ChatRig.sendAs("13800000002", new JSONObject("{\"type\":\"mobile_modify\",\"text\":\"13900000009\"}"), ChatRig.ME);
        ChatRig.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 1); // the map row may fill the list
        // getView inflates the last row from the adapter, so the tap works whether or not that row
        // is laid out.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.main_content).performClick();
        Intent change = shadowOf(cfa).getNextStartedActivity();
        assertEquals(ChangeMobileActivity.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getStringExtra("mobile_exchange").contains("13900000009"));
    }

    @Test
    public void refreshReloadsTheChatFromTheServerAndClearEmptiesIt() throws Exception {
        // The message is stored and then deleted locally, so the refresh menu item (Menu.FIRST)
        // can only bring it back from the server.
        String id = ChatRig.sendAs("13800000002", "旧消息", ChatRig.ME).getString("id");
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null);
        RabbitDB.instance().deleteTalk(ChatRig.PEER);
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        shadowOf(cfa).clickMenuItem(Menu.FIRST);
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null);
        assertEquals(1, RabbitDB.instance().getTalk(id).getState());
        // The next menu item (Menu.FIRST + 1) clears the chat, leaving no PEER talks in RabbitDB.
        shadowOf(cfa).clickMenuItem(Menu.FIRST + 1);
        ChatRig.waitFor(() -> RabbitDB.instance().getTalkList(ChatRig.PEER).isEmpty());
    }

    @Test
    public void historyButtonOpensTheChatHistoryPageWithTheToken() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        cfa.findViewById(R.id.btn_history).performClick();
        Intent page = shadowOf(cfa).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The history URL ends with the peer id 10002 and the current OAuth key.
        assertEquals("https://m.chat-app.example/t/chats/10002?token=" + GlobalUserInfo.getOAuthKey(),
                page.getStringExtra(WebViewActivity.EXTARS_WEBVIEW_URL));
    }

    @Test
    public void chatWithSeveralPeopleReachesEachOfThem() throws Exception {
        // The receivers extra is a JSON array of id and name pairs; the sent talk is then stored
        // under the key "10002,10003".
        Intent i = new Intent(rig.app, ConversationGroupActivity.class).putExtra("receivers",
                "[{\"id\":\"10002\",\"name\":\"李四\"},{\"id\":\"10003\",\"name\":\"王五\"}]");
        Activity group = Robolectric.buildActivity(ConversationGroupActivity.class, i).setup().get();
        ((EditText) group.findViewById(R.id.message_content)).setText("大家好");
        group.findViewById(R.id.btn_message).performClick();
        ChatRig.latestWithState("10002,10003", 3);
        // From 13800000003's side, the same group message is kept under the other two members,
        // "10001,10002".
        assertEquals("大家好", ChatRig.history("13800000003", "10001,10002").getJSONObject(0)
                .getJSONObject("content").getString("text"));
        ConversationListActivity chats = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        ListView rows = (ListView) chats.findViewById(R.id.conversations);
        ChatRig.waitFor(() -> rows.getAdapter().getCount() > rows.getHeaderViewsCount());
        int row = rows.getHeaderViewsCount();
        // Skips one-to-one rows until a row whose other party has at least two users, the group
        // row.
        while (((ChatLocal) rows.getAdapter().getItem(row)).getOther().size() < 2) {
            row++;
        }
        rows.performItemClick(null, row, 0);
        Intent next = shadowOf(chats).getNextStartedActivity();
        assertEquals(ConversationGroupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("receivers").contains("10003"));
    }

    @Test
    public void personsPagerStepsFromTheChatToTheCardAndThePosts() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ViewPager pager = (ViewPager) cfa.findViewById(R.id.contact_pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("李四", ((TextView) cfa.findViewById(R.id.txt_user_name)).getText().toString());
        // Each tap on layout_right moves the pager one page; idle lets the change take effect
        // before the index is read, from 0 to 1 to 2.
        cfa.findViewById(R.id.layout_right).performClick();
        ChatRig.idle();
        assertEquals(1, pager.getCurrentItem());
        cfa.findViewById(R.id.layout_right).performClick();
        ChatRig.idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(ChatRig.find(pager, UserStatusesView.class) != null && ChatRig.find(pager, UserCardActivity.class) != null);
    }

    @Test
    public void ownPageOpensOnTheCardWithTheSmsSentForOfflineReceivers() throws Exception {
        User wang = new User();
        wang.setId(ChatRig.THIRD);
        // A text to THIRD is posted straight over HTTP, which gives the own page one sent SMS to
        // count.
        ChatLocal chat = new ChatSender(UserList.createSingle(wang)).createText("王五不在线");
        MoMoHttpApi.postIMSendMessage(chat.getChat());
        Intent own = new Intent(rig.app, ContactFragmentActivity.class).putExtra(ContactFragmentActivity.EXTRA_USER,
                "{\"id\":\"10001\",\"name\":\"张三\"}");
        // Opening the chat page for the user's own id (10001) starts on page 1, the user's own
        // card, titled txt_my_user_card.
        ContactFragmentActivity cfa = Robolectric.buildActivity(ContactFragmentActivity.class, own).setup().get();
        assertEquals(1, ((ViewPager) cfa.findViewById(R.id.contact_pager)).getCurrentItem());
        assertEquals(rig.app.getString(R.string.txt_my_user_card),
                ((TextView) cfa.findViewById(R.id.txt_user_name)).getText().toString());
        ChatRig.waitFor(() -> cfa.findViewById(R.id.txt_mine_sms_count) != null
                && "已发送短信1条".equals(((TextView) cfa.findViewById(R.id.txt_mine_sms_count)).getText().toString()));
    }

    @Test
    public void longPressForwardsAMessageToAPickedUserAndDeletesIt() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ListView list = (ListView) cfa.findViewById(R.id.talk_history);
        String id = ChatRig.sendAs("13800000002", "转给王五", ChatRig.ME).getString("id");
        ChatRig.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        // The dialog's items are in the order the trailing comment gives, so index 0 forwards and
        // index 2 deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // FORWARD, COPY, DELETE
        assertEquals(SelectorActivity.class.getName(),
                shadowOf(cfa).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The selector's answer names THIRD as receiver; the forwarded copy must reach state 3
        // under THIRD with the same text.
        ChatRig.answer(cfa, Activity.RESULT_OK, new Intent().putExtra("receivers", "[{\"id\":\"10003\",\"name\":\"王五\"}]"));
        assertEquals("转给王五", ((ChatContent.Text) ChatRig.latestWithState(ChatRig.THIRD, 3).getContent()).getText());
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) == null);
    }

    @Test
    public void robotChatSendsItsAutoCommandWithTheCurrentLocation() throws Exception {
        // Marks 20001 as a robot and sets the current location. Opening its chat must send a
        // Location, without any tap, whose latitude matches 39.9 to within 1e-6.
        rig.robots(20001);
        rig.locate(39.9, 116.4);
        rig.openChat("20001", "天气预报");
        ChatRig.waitFor(() -> RabbitDB.instance().getLatestTalk("20001") != null
                && RabbitDB.instance().getLatestTalk("20001").getState() == 3);
        ChatContent.Location sent = (ChatContent.Location) RabbitDB.instance().getLatestTalk("20001").getContent();
        assertEquals(39.9, sent.getLatitude(), 1e-6);
    }

    @Test
    public void userPickedForAChatOpensThePersonsPagerOnItsChat() throws Exception {
        ConversationListActivity chats = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
        // The result carries no intent, so the pick is placed in SelectorActivity's static editing
        // list, which is cleared first so that picks left by earlier tests don't leak in.
        SelectorActivity.getEditingUserArray().clear();
        SelectorActivity.addUser(10002, "李四");
        SelectorActivity.getEditingUserArray().get(0).setAvatar(new Avatar(0, "", null));
        // Request code 2000 with RESULT_OK must start ContactFragmentActivity with ACTION_IM, and
        // the page built from that intent must open on its chat rather than finish.
        chats.onActivityResult(2000, Activity.RESULT_OK, null);
        Intent next = shadowOf(chats).getNextStartedActivity();
        assertEquals(ContactFragmentActivity.ACTION_IM, next.getAction());
        ContactFragmentActivity cfa = Robolectric.buildActivity(ContactFragmentActivity.class, next).setup().get();
        assertTrue(ChatRig.chatPage(cfa) != null && !cfa.isFinishing());
    }

    @Test
    public void receiptMarksOnlyTheMessagesSentUpToItsTimeReceived() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ((EditText) cfa.findViewById(R.id.message_content)).setText("收到了吗");
        cfa.findViewById(R.id.btn_message).performClick();
        ListView list = (ListView) cfa.findViewById(R.id.talk_history);
        // Unwraps the header adapter so that indexes and getItem refer to the talks themselves,
        // with no header offset.
        TalkHistoryAdapter adapter = (TalkHistoryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        ChatRig.waitFor(() -> adapter.getCount() > 0 && last(adapter).getState() == 3);
        long sentAt = last(adapter).getTimestamp();
        // The boundary is inclusive: with sentAt = 1000, a receipt time of 999 leaves state 3 and
        // a time of 1000 sets state 5.
        adapter.refreshStateIfOthersReceived(sentAt - 1);
        assertEquals(3, last(adapter).getState());
        adapter.refreshStateIfOthersReceived(sentAt);
        assertEquals(5, last(adapter).getState());
    }

    /**
     * The newest talk is the adapter's last item.
     */
    private static ChatLocal last(TalkHistoryAdapter adapter) {
        return (ChatLocal) adapter.getItem(adapter.getCount() - 1);
    }

    @Test
    public void cardForNoneOrSeveralReceiversFailsItsPreparation() throws Exception {
        User wang = new User();
        wang.setId(ChatRig.THIRD);
        User li = new User();
        li.setId(ChatRig.PEER);
        UserList two = UserList.createSingle(wang);
        two.add(li);
        // An empty receiver list and a two-user list must both fail a card's preparation.
        for (UserList to : new UserList[] { new UserList(), two }) {
            // A one-element array lets the anonymous listener record its result: 0 if neither
            // callback ran, 1 for success, -1 for failure.
            int[] outcome = { 0 };
            ChatSender.prepareChat(new ChatSender(to).createCard(), new ChatSender.OnPreparedListener() {
                public void onSuccess(ChatLocal chat) {
                    outcome[0] = 1;
                }

                public void onFail(ChatLocal chat, int msgCode) {
                    outcome[0] = -1;
                }
            });
            // Checked right after prepareChat returns, so onFail has to have been called before
            // the call returns.
            assertEquals(-1, outcome[0]);
        }
    }
}
