/*
 * Robolectric tests that drive the conversation list as the chats tab inside MainActivity. The
 * phone's SMS provider holds the SMS thread and ChatRig supplies the service chats; the tests then
 * check rows, started intents, the SMS provider, RabbitDB and the notification. openTab fills the
 * page and rows fields that every row helper reads, so the helpers work only after it has run.
 * Rows are found by what they hold rather than by index, so the tests do not rely on the order the
 * adapter uses.
 */
package cn.com.nd.momo.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.activity.MainActivity;
import cn.com.nd.momo.activity.SelectorActivity;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.im.buss.MessageManager;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.service.MQService;
import example.ShadowLocalActivityManager;

/** The chats tab as MainActivity hosts it, with the phone's SMS threads and the chats of the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalActivityManager.class, ShadowLocalActivityManager.RealTabHost.class,
        ShadowLocalActivityManager.RealTabSpec.class, ShadowLocalActivityManager.RealTabActivity.class})
public class ChatsTabTest {
    // The stranger's number: smsRow matches SMS rows by it as the other party's mobile, and the
    // deletion test queries the provider with it as the address.
    private static final String STRANGER = "13900000008";
    // As a JUnit rule, this ChatRig wraps every test without explicit start and end calls.
    @Rule
    public final ChatRig rig = new ChatRig();
    // Assigned by openTab and null before it, so row, menuItem and showsUnread fail if a test
    // calls them before opening the tab.
    private ConversationListActivity page;
    private ListView rows;

    // Runs before each test, so the provider exists before smsIn writes to it or any
    // Sms.CONTENT_URI query runs.
    @Before
    public void setUp() throws Exception {
        ChatRig.smsProvider();
    }

    // The same string, tab_txt_im, is the tab's tag and the key under which the local activity
    // manager keeps the hosted page, so one lookup serves both the switch and the fetch.
    private void openTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getTabHost().setCurrentTabByTag(main.getString(R.string.tab_txt_im));
        page = (ConversationListActivity) main.getLocalActivityManager().getActivity(main.getString(R.string.tab_txt_im));
        rows = (ListView) page.findViewById(R.id.conversations);
    }

    /** The list position of the first row that fits, or -1. */
    private int row(Predicate<ChatLocal> fits) {
        // Walks every adapter position; the instanceof check skips any position whose item is not
        // a ChatLocal, such as a header.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) instanceof ChatLocal && fits.test((ChatLocal) rows.getAdapter().getItem(i))) {
                return i;
            }
        }
        // The not-found value; tests compare against it with < 0 to wait for a row to disappear.
        return -1;
    }

    private int chatRow(String uid) {
        // Service chats are matched by the other party's user id.
        return row(c -> uid.equals(c.getOther().getId()));
    }

    private int smsRow() {
        // A positive threadID marks a row that comes from a phone SMS thread; the mobile check
        // then picks the stranger's thread among them.
        return row(c -> c.threadID > 0 && STRANGER.equals(c.getOther().getMobile()));
    }

    // Inflates a fresh view for the position (no convertView) so the result reflects the adapter's
    // current data, not a recycled row.
    private boolean showsUnread(int position) {
        return rows.getAdapter().getView(position, null, rows).findViewById(R.id.unread).getVisibility() == View.VISIBLE;
    }

    /** An unread SMS from a stranger in the phone and an unread chat from 李四, then the tab with both rows. */
    private void smsAndChat() throws Exception {
        // Two unread sources: smsIn puts the stranger's SMS into the provider, and sendAs sends as
        // 13800000002 to ME, returning JSON whose id names the stored talk.
        rig.smsIn(STRANGER, "周末聚餐吗");
        String id = ChatRig.sendAs("13800000002", "在吗", ChatRig.ME).getString("id");
        // Waits for the chat to be in RabbitDB before the tab opens, so it is already stored when
        // the list first loads.
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null);
        openTab();
        ChatRig.waitFor(() -> chatRow(ChatRig.PEER) >= 0 && smsRow() >= 0);
    }

    // The page builds its menu in onPrepareOptionsMenu, so a RoboMenu is filled that way and the
    // item is matched by its title text; a missing title fails the test with that title in the
    // message.
    private MenuItem menuItem(int title) {
        RoboMenu menu = new RoboMenu(page);
        page.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (page.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + page.getString(title));
    }

    /** An SMS thread and a chat are two unread rows; a chat arriving while the tab is open adds its row. */
    @Test
    public void smsThreadAndChatAreUnreadRowsAndNewChatsComeLive() throws Exception {
        smsAndChat();
        assertTrue(showsUnread(chatRow(ChatRig.PEER)) && showsUnread(smsRow()));
        TextView snippet = rows.getAdapter().getView(smsRow(), null, rows).findViewById(R.id.message);
        assertTrue(snippet.getText().toString().contains("周末聚餐吗"));
        // Saves a draft on the stranger's SMS thread; the row is inflated again so the snippet
        // shows the draft prefix instead of the last message.
        MessageManager.createSmsDraftItem(rig.app, ((ChatLocal) rows.getAdapter().getItem(smsRow())).threadID, "好的");
        snippet = rows.getAdapter().getView(smsRow(), null, rows).findViewById(R.id.message);
        assertTrue(snippet.getText().toString().startsWith(page.getString(R.string.imu_draft)));
        // A chat from a third user arrives while the tab is already open, and its row must appear
        // without reopening the tab.
        ChatRig.sendAs("13800000003", "我是王五", ChatRig.ME);
        ChatRig.waitFor(() -> chatRow(ChatRig.THIRD) >= 0);
        // Tapping the SMS row starts ContactFragmentActivity; its EXTRA_USER carries the
        // stranger's number, and the page built from that intent must end its history with the SMS
        // text.
        rows.performItemClick(null, smsRow(), 0);
        Intent open = shadowOf(rig.app).getNextStartedActivity();
        assertTrue(open.getStringExtra(ContactFragmentActivity.EXTRA_USER).contains(STRANGER));
        ContactFragmentActivity chat = Robolectric.buildActivity(ContactFragmentActivity.class, open).setup().get();
        ListView history = (ListView) chat.findViewById(R.id.talk_history);
        ChatRig.waitFor(() -> history.getAdapter().getCount() > history.getHeaderViewsCount()
                && "周末聚餐吗".equals(((ChatContent.Text) ((ChatLocal) history.getAdapter()
                        .getItem(history.getAdapter().getCount() - 1)).getContent()).getText()));
    }

    /** Mark all read clears the SMS (provider) and the chat (RabbitDB), their rows and the notification. */
    @Test
    public void markAllReadClearsSmsAndChat() throws Exception {
        smsAndChat();
        NotificationManager nm = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification must exist first, so its absence at the end shows that mark-read
        // removed it.
        assertNotNull(shadowOf(nm).getNotification(MQService.NOTIFY_ID));
        page.onOptionsItemSelected(menuItem(R.string.txt_menu_conversation_mark_read));
        ChatRig.waitFor(() -> !showsUnread(chatRow(ChatRig.PEER)) && !showsUnread(smsRow()));
        // Counts provider rows still unread (read = 0); zero means every SMS was marked read, not
        // just the visible one.
        Cursor c = rig.app.getContentResolver().query(com.android.mms.data.Telephony.Sms.CONTENT_URI,
                new String[] { "read" }, "read = 0", null, null);
        assertEquals(0, c.getCount());
        c.close();
        // Mark-read is expected to leave the latest chat from PEER in RabbitDB with state 1.
        assertEquals(1, RabbitDB.instance().getLatestTalk(ChatRig.PEER).getState());
        assertNull(shadowOf(nm).getNotification(MQService.NOTIFY_ID));
    }

    /** Long-press deletes the SMS thread from the phone; edit mode (Back leaves it) deletes the chat from RabbitDB. */
    @Test
    public void deletedConversationsLeaveTheProviderAndRabbitDB() throws Exception {
        smsAndChat();
        // The long-click listener is called directly, and the confirmation dialog's positive
        // button then deletes the thread.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, smsRow(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatRig.waitFor(() -> smsRow() < 0);
        Cursor c = rig.app.getContentResolver().query(com.android.mms.data.Telephony.Sms.CONTENT_URI,
                null, "address = ?", new String[] { STRANGER }, null);
        assertEquals(0, c.getCount());
        c.close();
        // Edit mode is entered and then left with Back through onKeyUp, which must bring back the
        // viewing layout before edit mode is entered again for the chat deletion.
        page.findViewById(R.id.edit_or_cancel).performClick();
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, page.findViewById(R.id.conv_viewing).getVisibility());
        page.findViewById(R.id.edit_or_cancel).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.conv_editing).getVisibility());
        // In edit mode a tap marks the chat row, and btn_delete plus the confirmation then remove
        // it.
        rows.performItemClick(null, chatRow(ChatRig.PEER), 0);
        page.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatRig.waitFor(() -> chatRow(ChatRig.PEER) < 0);
        assertTrue(RabbitDB.instance().getTalkList(ChatRig.PEER).isEmpty());
    }

    /** The refresh button, and a pull on the list, fetch the chats the server has and this phone lost. */
    @Test
    public void refreshButtonAndPullBringBackTheServersChats() throws Exception {
        // The chat reaches RabbitDB and is then deleted locally, so only the server still holds it
        // when the tab opens.
        String id = ChatRig.sendAs("13800000002", "服务器上的", ChatRig.ME).getString("id");
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null);
        RabbitDB.instance().deleteTalk(ChatRig.PEER);
        openTab();
        // Waits until the list has loaded anything, so the missing PEER row is checked after
        // loading rather than before it.
        ChatRig.waitFor(() -> chatRow(ChatRig.ME) >= 0 || rows.getAdapter().getCount() > 0);
        assertEquals(-1, chatRow(ChatRig.PEER));
        page.findViewById(R.id.refresh).performClick();
        ChatRig.waitFor(() -> chatRow(ChatRig.PEER) >= 0);
        assertTrue(showsUnread(chatRow(ChatRig.PEER)));
        RabbitDB.instance().deleteTalk(ChatRig.PEER);
        // A second route to the same refetch: the service gets the message-refresh action directly
        // (start id 2). The test then waits for the PEER row to vanish after the second local
        // delete, before the pull gesture brings it back.
        rig.service.onStartCommand(new Intent(rig.app.getString(R.string.action_message_refresh)), 0, 2);
        ChatRig.waitFor(() -> chatRow(ChatRig.PEER) < 0);
        // One downTime for all three events: a drag from y=10 to y=800 over 200 ms, delivered
        // straight to the list as a pull-down.
        long t = SystemClock.uptimeMillis();
        rows.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        rows.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 800, 0));
        rows.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 800, 0));
        ChatRig.waitFor(() -> chatRow(ChatRig.PEER) >= 0);
    }

    /** The new-chat button picks users: one opens the person's chat, several the group chat. */
    @Test
    public void newChatPicksOnePersonOrSeveral() throws Exception {
        // Two contacts, so the selector's list must hold exactly 2 entries in each round.
        ChatRig.addContact(10002, 10002, "李四", "13800000002");
        ChatRig.addContact(10003, 10003, "王五", "13800000003");
        openTab();
        // Round 1 checks the first entry only, round 2 checks both; each round opens a new
        // selector from the intent the button just started.
        for (int picks = 1; picks <= 2; picks++) {
            page.findViewById(R.id.friend_select_btn).performClick();
            Intent asked = shadowOf(page).getNextStartedActivity();
            assertEquals(SelectorActivity.ACTION_IM_PICK, asked.getAction());
            SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class, asked).setup().get();
            ListView list = ChatRig.find(selector.getWindow().getDecorView(), ListView.class);
            ChatRig.waitFor(() -> list.getAdapter().getCount() == 2);
            for (int i = 0; i < picks; i++) {
                list.setItemChecked(i, true);
            }
            ChatRig.find(selector.getWindow().getDecorView(), Button.class).performClick();
            Intent chat = shadowOf(selector).getNextStartedActivity();
            if (picks == 1) {
                assertEquals(ContactFragmentActivity.ACTION_IM, chat.getAction());
                // A single pick opens the person's chat with ACTION_IM; "1000" is a prefix of both
                // contact ids, so either one matches.
                assertTrue(chat.getStringExtra(ContactFragmentActivity.EXTRA_USER).contains("1000"));
            } else {
                assertEquals(ConversationGroupActivity.class.getName(), chat.getComponent().getClassName());
                assertTrue(chat.getStringExtra("receivers").contains("10002") && chat.getStringExtra("receivers").contains("10003"));
            }
        }
    }
}
