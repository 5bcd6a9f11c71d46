/*
 * Exercises the mention screens. Another account posts and comments through ChatRig's server
 * calls. The comment naming the app's account reaches the broker, and the test follows it into
 * DynamicDB, MainActivity's tab badge and the list, slide and detail screens. The
 * ShadowLocalActivityManager shadows in @Config run MainActivity's tabs as child activities, so
 * mentionTab can fetch the hosted MentionListActivity. Checks that depend on the broker use
 * waitLong, since its connection starts late. The last test stops RabbitMQMng directly and checks
 * its consumer thread and restart timer.
 */
package cn.com.nd.momo.mention;

import static cn.com.nd.momo.im.ChatRig.postAs;
import static cn.com.nd.momo.im.ChatRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.DynamicActivity;
import cn.com.nd.momo.activity.DynamicHomePageActivity;
import cn.com.nd.momo.activity.MainActivity;
import cn.com.nd.momo.activity.SelectorActivity;
import cn.com.nd.momo.dynamic.DynamicDB;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.mention.activity.MentionDetailListActivity;
import cn.com.nd.momo.mention.activity.MentionListActivity;
import cn.com.nd.momo.mention.activity.MentionSlideActivity;
import cn.com.nd.momo.mention.model.MentionInfo;
import cn.com.nd.momo.service.RabbitMQMng;
import example.ShadowLocalActivityManager;

/** The mention screens: mentions published on the RabbitMQ broker (momo_feed) by the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalActivityManager.class, ShadowLocalActivityManager.RealTabHost.class,
        ShadowLocalActivityManager.RealTabSpec.class, ShadowLocalActivityManager.RealTabActivity.class})
public class MentionTest {
    @Rule
    public final ChatRig rig = new ChatRig();

    /** The newest comment on the post, as the stand-in lists them. */
    static JSONObject lastComment(String feed) throws Exception {
        // Read as 13800000002; the server lists comments oldest first, so the newest is the last
        // element.
        JSONArray all = new JSONArray(ChatRig.as("13800000002", "/comment.json?statuses_id=" + feed, null));
        // An empty list throws, so callers read it only after posting a comment.
        return all.getJSONObject(all.length() - 1);
    }

    /** 李四 posts, then comments naming 张三 (the app's account); the post's id. */
    static String commentNamingMe(String text) throws Exception {
        // Creates the post, then comments on it; returns the new post's id.
        return commentNamingMe(postAs("13800000002", "/record/create.json",
                new JSONObject().put("text", "周末去爬山")).getString("id"), text);
    }

    static String commentNamingMe(String feed, String text) throws Exception {
        // Both post and comment come from 13800000002; the comment's text carries the @name.
        postAs("13800000002", "/comment/create.json", new JSONObject().put("statuses_id", feed).put("text", text));
        return feed;
    }

    /** The broker connection starts 10 s after the service: up to 40 s. */
    static void waitLong(BooleanSupplier done) throws InterruptedException {
        // 800 passes of 50 ms is the 40 s; each pass also idles the main looper so the service's
        // posted work runs.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ChatRig.idle();
        }
        // After the loop, ChatRig.waitFor makes the final check.
        ChatRig.waitFor(done);
    }

    /** The start: MainActivity with its tabs (run as its children), once its first mention list is in. */
    private MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // mMentions is set once MainActivity has loaded its first mention list.
        ChatRig.waitFor(() -> ReflectionHelpers.getField(main, "mMentions") != null);
        return main;
    }

    private static String badge(MainActivity main) {
        // Tab 2 is the mention tab; its title carries the unread count, "@我" at zero and "@我(1)"
        // with one.
        return ((TextView) main.getTabWidget().getChildTabViewAt(2).findViewById(android.R.id.title)).getText().toString();
    }

    private static MentionListActivity mentionTab(MainActivity main) {
        String tag = main.getString(R.string.tab_txt_mention);
        // Switching to the tag makes the local activity manager create the tab's activity; idling
        // lets it finish starting.
        main.getTabHost().setCurrentTabByTag(tag);
        ChatRig.idle();
        return (MentionListActivity) main.getLocalActivityManager().getActivity(tag);
    }

    private static ListView rows(Activity a) {
        return (ListView) a.findViewById(R.id.mention_list);
    }

    /** The mention of a list row (row 0 is the list's header). */
    private static MentionInfo row(Activity a, int row) {
        return (MentionInfo) rows(a).getAdapter().getItem(row);
    }

    /** A comment naming the account goes through the broker to the service, the store, the open mention tab and its badge. */
    @Test
    public void mentionPushedThroughTheBrokerReachesTheOpenTab() throws Exception {
        MainActivity main = main();
        MentionListActivity tab = mentionTab(main);
        assertEquals("@我", badge(main));
        String feed = commentNamingMe("@张三 一起来吧");
        // Two rows: the header and the single pushed mention.
        waitLong(() -> rows(tab).getAdapter().getCount() == 2);
        assertEquals(feed, row(tab, 1).getFeedId());
        assertEquals("李四", row(tab, 1).getCommentUserName());
        assertEquals("@张三 一起来吧", row(tab, 1).getComment());
        assertEquals("周末去爬山", row(tab, 1).getSrcComment());
        assertEquals(1, DynamicDB.instance().getUnreadCount());
        assertEquals("@我(1)", badge(main));
    }

    /** The start loads the server's mentions (badge), the tab lists them; a tap reads one and readies a reply. */
    @Test
    public void mentionTabListsMentionsAndReadsOnTap() throws Exception {
        commentNamingMe("@张三 第一条");
        commentNamingMe("@张三 第二条");
        MainActivity main = main();
        // The badge counts the two mentions already on the server when MainActivity loads.
        assertEquals("@我(2)", badge(main));
        MentionListActivity tab = mentionTab(main);
        // Three rows: the header and the two mentions.
        ChatRig.waitFor(() -> rows(tab).getAdapter().getCount() == 3);
        // Row 1 is the later comment, so the list is newest first.
        assertEquals("@张三 第二条", row(tab, 1).getComment());
        shadowOf(rows(tab)).performItemClick(1);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.sending_area).getVisibility());
        // A tap prefills the reply with "@", the commenter's name and a space.
        assertEquals("@李四 ", text(tab, R.id.message_content));
        // Reading one mention lowers the badge from 2 to 1.
        assertEquals("@我(1)", badge(main));
        assertEquals(1, DynamicDB.instance().getUnreadCount());
    }

    /** MentionListActivity from its own intent, its pull-refresh done. */
    private MentionListActivity listAlone(int mentions) throws Exception {
        MentionListActivity list = Robolectric.buildActivity(MentionListActivity.class).setup().get();
        // mentions + 1 accounts for the header row.
        ChatRig.waitFor(() -> rows(list).getAdapter().getCount() == mentions + 1);
        return list;
    }

    /** A reply to a mention posts a comment answering it; the picker's name is added to the reply. */
    @Test
    public void replyToAMentionPostsAComment() throws Exception {
        String feed = commentNamingMe("@张三 来不来");
        MentionListActivity list = listAlone(1);
        shadowOf(rows(list)).performItemClick(1);
        EditText reply = (EditText) list.findViewById(R.id.message_content);
        list.findViewById(R.id.smiley_selector).performClick();
        ((View) ReflectionHelpers.getField(list.findViewById(R.id.smiley_selector), "mFooterView")).performClick();
        Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(SelectorActivity.class.getName(), picker.getComponent().getClassName());
        // The picked name, returned in the "name" extra, is appended after the prefilled text.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("name", "@王五 "));
        reply.append("来");
        list.findViewById(R.id.message_send_btn).performClick();
        // The posted text is the prefill, the picked name and the typed character in that order.
        ChatRig.waitOn(() -> lastComment(feed).optString("text").equals("@李四 @王五 来"));
        JSONObject c = lastComment(feed);
        assertEquals("张三", c.getJSONObject("user").getString("name"));
        // The reply links to the mention's comment through reply_id.
        assertEquals(row(list, 1).getCommentId(), c.getString("reply_id"));
    }

    /** A finger drags the view to the right, slowly (no fling). */
    private static void drag(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The move reaches its full distance at 500 ms and the release comes 1 s later at the same
        // spot, so release velocity is near zero and no fling is detected.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    /** The slide tab (from its intent) shows the unread mentions oldest first; dragging one away reads it and the next follows. */
    @Test
    public void slideTabShowsUnreadMentionsOneAtATime() throws Exception {
        commentNamingMe("@张三 第一条");
        commentNamingMe("@张三 第二条");
        main();
        // Runs after main(), which has loaded the unread mentions into DynamicDB.
        MentionSlideActivity slide = Robolectric.buildActivity(MentionSlideActivity.class).setup().get();
        // Oldest first: the shown card holds the first comment, the card behind it the second.
        assertEquals("@张三 第一条", text(slide, R.id.comment));
        assertEquals("@张三 第二条", text(slide, R.id.comment_tmp));
        assertEquals("@李四 ", text(slide, R.id.reply));
        drag(slide.findViewById(R.id.slide), 300);
        // One second of looper time lets the slide finish and mark the mention read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, DynamicDB.instance().getUnreadCount());
        assertEquals("@张三 第二条", DynamicDB.instance().getAllUnreadMention().get(0).getComment());
        assertEquals("@张三 第二条", ((MentionInfo) ReflectionHelpers.getField(slide, "mCurrentMentionInfo")).getComment());
    }

    /** The mentions grouped by post, with the post's text and unread count; a post's mentions open in their own list and are read. */
    @Test
    public void mentionsGroupedByPostOpenTheirDetail() throws Exception {
        String a = commentNamingMe("@张三 一");
        // Post a gets two mentions; post b, created next, gets one.
        commentNamingMe(a, "@张三 二");
        String b = postAs("13800000002", "/record/create.json", new JSONObject().put("text", "@王五 晚上看电影")).getString("id");
        commentNamingMe(b, "@张三 三");
        main();
        MentionSlideActivity slide = Robolectric.buildActivity(MentionSlideActivity.class).setup().get();
        ListView agg = (ListView) slide.findViewById(R.id.agg_list);
        // One group per post.
        ChatRig.waitFor(() -> agg.getAdapter().getCount() == 2);
        slide.findViewById(R.id.change_view).performClick();
        // The newer post comes first; each row shows the post's text and its unread count.
        View newest = agg.getAdapter().getView(0, null, agg), older = agg.getAdapter().getView(1, null, agg);
        assertEquals("@王五 晚上看电影", ((TextView) newest.findViewById(R.id.mention_content)).getText().toString());
        assertEquals("1", ((TextView) newest.findViewById(R.id.unread_count)).getText().toString());
        assertEquals("周末去爬山", ((TextView) older.findViewById(R.id.mention_content)).getText().toString());
        assertEquals("2", ((TextView) older.findViewById(R.id.unread_count)).getText().toString());
        shadowOf(agg).performItemClick(1);
        Intent asked = shadowOf(slide).getNextStartedActivityForResult().intent;
        assertEquals(a, asked.getStringExtra("feed_id"));
        MentionDetailListActivity detail = Robolectric.buildActivity(MentionDetailListActivity.class, asked).setup().get();
        // Three rows: the post's text as row 0, then its two mentions.
        assertEquals(3, rows(detail).getAdapter().getCount());
        assertEquals("周末去爬山", ((TextView) rows(detail).getAdapter().getView(0, null, rows(detail))).getText().toString());
        // The detail sets its result, with the number of mentions it read, as soon as it opens.
        assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("read_count", 0));
        shadowOf(slide).receiveResult(asked, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        older = agg.getAdapter().getView(1, null, agg);
        // After the result is delivered the group's count shows as an empty string, and one unread
        // mention remains overall.
        assertEquals("", ((TextView) older.findViewById(R.id.unread_count)).getText().toString());
        assertEquals(1, DynamicDB.instance().getUnreadCount());
    }

    /** The slide tab's card and the list tab's long-press open the mentioned post. */
    @Test
    public void mentionOpensItsPost() throws Exception {
        String feed = commentNamingMe("@张三 看看");
        main();
        MentionSlideActivity slide = Robolectric.buildActivity(MentionSlideActivity.class).setup().get();
        slide.findViewById(R.id.skip_to_feed).performClick();
        assertEquals(DynamicHomePageActivity.class.getName(), shadowOf(slide).getNextStartedActivity().getComponent().getClassName());
        assertEquals(feed, DynamicActivity.mDynamicItemInfo.id);
        // mDynamicItemInfo is static; resetting its id makes the second check prove that the list
        // set it again.
        DynamicActivity.mDynamicItemInfo.id = "";
        MentionListActivity list = listAlone(1);
        // The long-click listener is called directly, then item 0 of the dialog it shows is
        // chosen.
        rows(list).getOnItemLongClickListener().onItemLongClick(rows(list), null, 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(DynamicHomePageActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(feed, DynamicActivity.mDynamicItemInfo.id);
    }

    /** Stopping the queue connection (as the service's end does) ends its consumer, and no restart follows. */
    @Test
    public void queueConsumerStopsWithTheService() throws Exception {
        RabbitMQMng mq = RabbitMQMng.RabbitMQmpFactory(rig.app);
        waitLong(() -> {
            Thread inbox = ReflectionHelpers.getField(mq, "currentInboxThread");
            // currentInboxThread is set and alive once the consumer runs.
            return inbox != null && inbox.isAlive();
        });
        Thread inbox = ReflectionHelpers.getField(mq, "currentInboxThread");
        // destroy runs on its own thread, so a destroy that hangs fails the test through the 10 s
        // join instead of blocking it.
        Thread stop = new Thread(mq::destroy);
        stop.start();
        stop.join(10000);
        assertFalse(stop.isAlive());
        assertFalse(inbox.isAlive());
        // Five seconds for any scheduled restart to show up before mRestartTimer is checked.
        Thread.sleep(5000);
        assertNull(ReflectionHelpers.getField(mq, "mRestartTimer"));
    }
}
