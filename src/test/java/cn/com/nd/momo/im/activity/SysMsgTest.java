/*
 * Drives the system-message screen under Robolectric. Each test starts a ChatRig. Other accounts
 * then call server endpoints through `as`, which pushes a system message to the app's account. The
 * test checks the rows of SysMsgActivity, the records in RabbitDB and, after an answer, what the
 * server reports. open() blocks until ConversationMng has callbacks, so later pushes can reach the
 * screen. tapAndAnswer() replays the start-for-result round trip by hand: it builds the detail
 * screen from the captured intent and returns its result to the list. Each test assigns rig
 * itself, because tearDown ends it.
 */
package cn.com.nd.momo.im.activity;

import static cn.com.nd.momo.im.ChatRig.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.UserInfoActivity;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.im.buss.SysMessageInfo;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.service.ConversationMng;

/** System messages pushed by the stand-in (kind "sys" on momo_sys), listed and answered. */
@RunWith(RobolectricTestRunner.class)
public class SysMsgTest {
    /**
     * Not a JUnit rule here: each test creates and starts its own rig, which lets a test pick the
     * signed-in account through start's argument.
     */
    private ChatRig rig;

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, and needs rig to have been assigned by the
        // test.
        rig.end();
    }

    /** SysMsgActivity from its intent, bound to the service. */
    private SysMsgActivity open() throws Exception {
        SysMsgActivity a = Robolectric.buildActivity(SysMsgActivity.class).setup().get();
        // The test continues only once the screen has registered with ConversationMng, so pushes
        // sent afterwards have a listener for the list.
        ChatRig.waitFor(() -> ConversationMng.getInstance(rig.app).hasCallbacks());
        return a;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.sys_msg);
    }

    /** Taps the row; the detail screen as started for its result, run with that intent and answered. */
    private static <T extends Activity> T tapAndAnswer(SysMsgActivity a, int row, Class<T> screen, int button) throws Exception {
        shadowOf(list(a)).performItemClick(row);
        // getNextStartedActivityForResult consumes the recorded start, so the intent checked here
        // is the one the row tap produced.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), asked.getComponent().getClassName());
        // Built from the captured intent so the detail screen reads exactly the extras the list
        // passed it.
        T d = Robolectric.buildActivity(screen, asked).setup().get();
        d.findViewById(button).performClick();
        // The button's answer may complete off the main thread, so this polls until the detail
        // screen has set a result intent.
        ChatRig.waitFor(() -> shadowOf(d).getResultIntent() != null);
        // Delivers the detail's code and data to the list's onActivityResult, as the framework
        // would after the detail finishes.
        shadowOf(a).receiveResult(asked, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        // Lets the list apply the answer before callers read row state.
        ChatRig.idle();
        return d;
    }

    private static SysMessageInfo row(SysMsgActivity a, int i) {
        return (SysMessageInfo) list(a).getAdapter().getItem(i);
    }

    /** Stored messages are listed and read; a new one arrives, a chat does not; clean empties the list. */
    @Test
    public void systemMessagesAreStoredListedAndCleaned() throws Exception {
        rig = new ChatRig().start();
        as("13800000003", "/friend/create/10001.json", new JSONObject().put("text", "我是王五，加个好友"));
        // Before any screen is open the message exists only in RabbitDB; waiting for one record
        // shows the push was stored.
        ChatRig.waitFor(() -> RabbitDB.instance().getSysMsgList().size() == 1);
        assertTrue(RabbitDB.instance().getSysMsgList().get(0).isNew());
        SysMsgActivity a = open();
        assertEquals(1, list(a).getAdapter().getCount());
        // Opening the list clears the new flag of stored messages.
        assertFalse(RabbitDB.instance().getSysMsgList().get(0).isNew());
        as("13800000002", "/group/invite/502.json", new JSONObject().put("ids", "10001"));
        // A plain chat from the same account follows the invitation; it must not add a row, and
        // getTalk returning it proves it was processed before the count is read.
        String chat = ChatRig.sendAs("13800000002", "你好", ChatRig.ME).getString("id");
        ChatRig.waitFor(() -> list(a).getAdapter().getCount() == 2 && RabbitDB.instance().getTalk(chat) != null);
        // Flushes pending main-thread work so a late extra row would show in the count.
        ChatRig.idle();
        assertEquals(2, list(a).getAdapter().getCount());
        // Row 0 is the invitation sent later, so the list is newest first and the earlier friend
        // request is row 1.
        assertEquals("李四", row(a, 0).getSrcName());
        assertEquals(SysMessageInfo.SYS_MSG_TYPE_OPEN_GROUP_ADMIN_INVITE, row(a, 0).getType());
        // A null convertView makes the adapter inflate a fresh row, so the rendered texts are
        // checked without laying out the ListView.
        android.view.View first = list(a).getAdapter().getView(0, null, list(a));
        assertEquals("李四", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("邀请你加入群组\"羽毛球队\"", ((TextView) first.findViewById(R.id.content)).getText().toString());
        assertEquals("请求加你为好友,附言道：我是王五，加个好友", ((TextView) list(a).getAdapter().getView(1, null, list(a))
                .findViewById(R.id.content)).getText().toString());
        // Clean empties both the adapter and the stored table before returning, so both counts are
        // asserted without waiting.
        a.findViewById(R.id.clean).performClick();
        assertEquals(0, list(a).getAdapter().getCount());
        assertEquals(0, RabbitDB.instance().getSysMsgList().size());
    }

    /** A friend request from 王五 is agreed; the two are friends on the stand-in and the row says so. */
    @Test
    public void friendRequestAgreedMakesFriends() throws Exception {
        rig = new ChatRig().start();
        SysMsgActivity a = open();
        // Baseline: before the request, the requester's friend list does not contain id 10001.
        assertFalse(as("13800000003", "/friend.json", null).contains("\"10001\""));
        as("13800000003", "/friend/create/10001.json", new JSONObject().put("text", "我是王五"));
        ChatRig.waitFor(() -> list(a).getAdapter().getCount() == 1);
        tapAndAnswer(a, 0, SysMsgFriendApplyActivity.class, R.id.position);
        assertTrue(as("13800000003", "/friend.json", null).contains("张三"));
        assertEquals(SysMessageInfo.STATE_POSITIVE, row(a, 0).getState());
        // The answered state is also written to RabbitDB under the row's id.
        assertEquals(SysMessageInfo.STATE_POSITIVE, RabbitDB.instance().getSysMsg(row(a, 0).getId()).getState());
    }

    /** An ignored invitation to 李四's group keeps the account out of it. */
    @Test
    public void groupInvitationIgnoredKeepsTheAccountOut() throws Exception {
        rig = new ChatRig().start();
        SysMsgActivity a = open();
        as("13800000002", "/group/invite/502.json", new JSONObject().put("ids", "10001"));
        ChatRig.waitFor(() -> list(a).getAdapter().getCount() == 1);
        tapAndAnswer(a, 0, SysMsgGroupInviteActivity.class, R.id.negative);
        assertEquals(SysMessageInfo.STATE_NEGATIVE, row(a, 0).getState());
        // Checks on the server side that ignoring added nothing to this account's group list.
        assertFalse(as("13800000001", "/group.json", null).contains("羽毛球队"));
    }

    /** 李四 manages 羽毛球队; 张三 asks to join, 李四 agrees and 张三 is a member. */
    @Test
    public void joinRequestAgreedByTheManager() throws Exception {
        // Signs in as 13800000002, the group's manager, so the join request from 13800000001 lands
        // in this account's list.
        rig = new ChatRig().start("13800000002");
        SysMsgActivity a = open();
        as("13800000001", "/group/apply/502.json", new JSONObject().put("text", "我也打球"));
        ChatRig.waitFor(() -> list(a).getAdapter().getCount() == 1);
        assertEquals(SysMessageInfo.SYS_MSG_TYPE_GROUP_REQUEST, row(a, 0).getType());
        tapAndAnswer(a, 0, SysMsgGroupRequestActivity.class, R.id.position);
        assertEquals(SysMessageInfo.STATE_POSITIVE, row(a, 0).getState());
        assertTrue(as("13800000001", "/group.json", null).contains("羽毛球队"));
    }

    /** 李四 introduces 王五; the suggestion lists him and a tap opens his page. */
    @Test
    public void suggestedFriendsOpenTheirPages() throws Exception {
        rig = new ChatRig().start();
        SysMsgActivity a = open();
        as("13800000002", "/friend/introduce/10001.json", new JSONObject().put("ids", "10003").put("text", "认识一下"));
        ChatRig.waitFor(() -> list(a).getAdapter().getCount() == 1);
        shadowOf(list(a)).performItemClick(0);
        // A suggestion row starts a plain activity, not one for a result, so the non-result queue
        // is read.
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(SysMsgSuggestFriendActivity.class.getName(), asked.getComponent().getClassName());
        SysMsgSuggestFriendActivity s = Robolectric.buildActivity(SysMsgSuggestFriendActivity.class, asked).setup().get();
        ListView friends = (ListView) s.findViewById(R.id.sugg_friend_list);
        assertEquals(1, friends.getAdapter().getCount());
        shadowOf(friends).performItemClick(0);
        Intent page = shadowOf(s).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), page.getComponent().getClassName());
        // The -1 default tells a missing extra apart from the suggested user's id 10003.
        assertEquals(10003L, page.getLongExtra("user_id", -1));
    }

    /** A system message while a chat is open leaves the chat page as it was (only chats reach it). */
    @Test
    public void systemMessageWhileAChatIsOpen() throws Exception {
        rig = new ChatRig().start();
        ListView chat = (ListView) rig.openChat(ChatRig.PEER, "李四").findViewById(R.id.talk_history);
        // Row count of the open chat before the system message, compared after it arrives.
        int shown = chat.getAdapter().getCount();
        as("13800000003", "/friend/create/10001.json", new JSONObject().put("text", "我是王五，加个好友"));
        ChatRig.waitFor(() -> RabbitDB.instance().getSysMsgList().size() == 1);
        // The store already shows the push; idling flushes any UI work it caused before the chat
        // is recounted.
        ChatRig.idle();
        assertEquals(shown, chat.getAdapter().getCount());
    }
}
