/*
 * Exercises the status feed screens under Robolectric against the StubServer that ChatRig runs,
 * signed in as 10001 with his address book synced. Data on the server is made by acting as another
 * account (ChatRig.postAs, upload); then the screens are built, their background loads are waited
 * for, and both the views and the server's feed records (posts, comments, hidden, stored and
 * deleted marks) are checked. Started activities are not run by Robolectric, so the tests catch
 * the started intent and build the next activity from it, or fetch it with ChatRig.next. The
 * static helpers share the app field that loggedIn sets, and they can be used from other classes
 * in the package.
 */
package cn.com.nd.momo.activity;

import static cn.com.nd.momo.im.ChatRig.answer;
import static cn.com.nd.momo.im.ChatRig.next;
import static cn.com.nd.momo.im.ChatRig.postAs;
import static cn.com.nd.momo.im.ChatRig.server;
import static cn.com.nd.momo.im.ChatRig.text;
import static cn.com.nd.momo.im.ChatRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.DraftMgr;
import cn.com.nd.momo.dynamic.DynamicItemInfo;
import cn.com.nd.momo.dynamic.DynamicMgr;
import cn.com.nd.momo.dynamic.DynamicPoster;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.manager.AutoLoginManager;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.util.HttpToolkit;
import stubserver.FeedRoutes.Post;

/**
 * The status feed against the server stand-in, as 张三 (10001) whose address book holds 李四
 * (10002, a friend: each has the other) and 王五 (10003, not).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * Set by loggedIn and used by homePage to build its intents.
     */
    static Application app;

    /** A new process logged in as 张三 with his address book synced (friends known). */
    static void logIn() throws Exception {
        loggedIn();
        // The sync fills the address book, which makes 李四 a friend; the friend picker and the
        // friend checks depend on it.
        SyncManager.getInstance().sync("1");
    }

    /** A new process logged in as 张三, nothing synced yet. */
    static void loggedIn() throws Exception {
        // signIn returns the application it signed in with, which the other helpers use for their
        // intents.
        app = ChatRig.signIn("13800000001");
        // These singletons and the draft store outlive a single test, so each test clears the feed
        // cache, the drafts and the cached friend suggestions; the draft test relies on this when
        // it expects a count of 1.
        DynamicMgr.getInstance().reset();
        DraftMgr.instance().deleteAll();
        GlobalUserInfo.setFriendsMayKnow(null);
    }

    @Before
    public void setUp() throws Exception {
        logIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A picture uploaded as another account; its url as a thumbnail. */
    static String upload(String mobile) throws Exception {
        // 64 pixels wide, the width assertThreeThumbnailsAndMore waits for, so a thumbnail counts
        // as loaded once its drawable has that width.
        byte[] jpeg = ChatRig.jpeg(64, 48);
        // The picture belongs to the other account, so its session ID is used instead of the test
        // account's.
        String sid = ChatRig.login(mobile).getString("session_id");
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.PHOTO_URL + "?sid=" + sid);
        // The upload has two steps: the first post sends the md5 and size and gets back an
        // upload_id; the second sends the bytes at offset 0 with the full length under that ID.
        http.DoPost(new JSONObject().put("md5", "x").put("size", jpeg.length));
        String id = new JSONObject(http.GetResponse()).getString("upload_id");
        http = new HttpToolkit(GlobalUserInfo.PHOTO_URL + "?sid=" + sid + "&upload_id=" + id + "&offset=0&length=" + jpeg.length);
        http.DoPostByteArray(new ByteArrayEntity(jpeg));
        // The returned src has its _130 replaced by _160, and that form is what the posts carry as
        // their images.
        return new JSONObject(http.GetResponse()).getString("src").replace("_130", "_160");
    }

    /** A user's home page, as a tap on his name or avatar opens it. */
    static UserInfoActivity homePage(long uid, String name) {
        return Robolectric.buildActivity(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)
                .putExtra(UserInfoActivity.USER_ID, uid).putExtra(UserInfoActivity.USER_NAME, name)).setup().get();
    }

    /** The list's rows (without headers and footers). */
    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // A ListView wraps its adapter once header or footer views are added; unwrapping gives
        // positions that leave them out.
        return a instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static List<String> comments(DynamicHomePageActivity page) {
        List<String> out = new ArrayList<String>();
        ListView list = (ListView) page.findViewById(R.id.list_comment);
        // Before the comments have loaded the list has no adapter, and the result is then empty
        // rather than a crash.
        for (int i = 0; list.getAdapter() != null && i < rows(list).getCount(); i++) {
            // content holds the stored comment text, which for a reply is the HTML link form that
            // friendsPost… checks.
            out.add(((cn.com.nd.momo.dynamic.DynamicDB.CommentInfo) rows(list).getItem(i)).content);
        }
        return out;
    }

    /** A status page opened from a friend's home page (UserInfoActivity), as the program joins them. */
    private DynamicHomePageActivity openFromHomePage(String uid, String name) throws Exception {
        UserInfoActivity home = homePage(Long.parseLong(uid), name);
        ListView list = (ListView) home.findViewById(R.id.list_user_dynimic);
        // The home page loads the user's statuses in the background; one row means the status
        // posted by the calling test is there.
        waitFor(() -> rows(list).getCount() == 1);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // Robolectric records but does not start the status page, so the intent is taken from the
        // home page and the page is built from it below.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DynamicHomePageActivity.class.getName(), open.getComponent().getClassName());
        DynamicHomePageActivity page = Robolectric.buildActivity(DynamicHomePageActivity.class, open).setup().get();
        // The comments are loaded once the loading view is GONE, so callers can read
        // comments(page) right away.
        waitFor(() -> page.findViewById(R.id.loading_comments).getVisibility() == View.GONE);
        return page;
    }

    private void comment(DynamicHomePageActivity page, String text, int count) throws Exception {
        ((EditText) page.findViewById(R.id.message_content)).append(text);
        page.findViewById(R.id.message_send_btn).performClick();
        ListView list = (ListView) page.findViewById(R.id.list_comment);
        // the pending row gives way to the stored comment once the poster's broadcast is in
        waitFor(() -> comments(page).size() == count && ((DynamicHomePageActivity.CommentItemInfo) rows(list)
                .getItem(count - 1)).sendStatus == DynamicHomePageActivity.CommentItemInfo.SEND_DONE);
    }

    /** Three thumbnails loaded (the fourth slot hidden) and "+2" for a status of five pictures. */
    private static void assertThreeThumbnailsAndMore(View item) throws Exception {
        ViewGroup images = (ViewGroup) item.findViewById(R.id.dynamic_list_item_images);
        // The third thumbnail is the last one shown, so once it has the upload's width of 64 the
        // first three are loaded as well.
        waitFor(() -> ((ImageView) images.getChildAt(2)).getDrawable().getIntrinsicWidth() == 64);
        for (int i = 0; i < 4; i++) {
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, images.getChildAt(i).getVisibility());
        }
        // Five pictures with three shown leaves "+2" on the more label.
        assertEquals("+2", ((TextView) item.findViewById(R.id.dynamic_list_item_images_more)).getText().toString());
    }

    /** Read a post from a friend's home page, comment and reply, like, its pictures full screen. */
    @Test
    public void friendsPostWithPicturesIsReadCommentedRepliedAndLiked() throws Exception {
        JSONArray pictures = new JSONArray();
        for (int i = 0; i < 5; i++) {
            pictures.put(upload("13800000002"));
        }
        String picture = pictures.getString(0);
        // The status is posted as 李四, with the five uploaded pictures, so it is a friend's post
        // from 张三's point of view.
        JSONObject post = postAs("13800000002", "/record/create.json",
                new JSONObject().put("text", "春天来了").put("images", pictures));
        // 李四 comments on his own status; 张三 later replies to this comment.
        postAs("13800000002", "/comment/create.json", new JSONObject().put("statuses_id", post.getString("id")).put("text", "沙发"));
        ListView rows = (ListView) homePage(10002L, "李四").findViewById(R.id.list_user_dynimic);
        waitFor(() -> rows(rows).getCount() == 1);
        // getView with a null convertView makes a new row view for the first status, whose
        // thumbnails are then checked.
        assertThreeThumbnailsAndMore(rows(rows).getView(0, null, rows));
        DynamicHomePageActivity page = openFromHomePage("10002", "李四");
        // The status header on the page is reached through the root view of its "more" label.
        assertThreeThumbnailsAndMore(page.findViewById(R.id.dynamic_list_item_images_more).getRootView());
        assertEquals(List.of("沙发"), comments(page));
        waitFor(() -> "春天来了".equals(text(page, R.id.dynamic_list_item_content)));
        // a tap on 李四's comment makes it the reply target; the friend picker adds a name
        ListView list = (ListView) page.findViewById(R.id.list_comment);
        // A tap on the first comment row, past the headers, makes it the reply target and fills in
        // "@李四 ".
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals("@李四 ", text(page, R.id.message_content));
        comment(page, "谢谢", 2);
        JSONObject reply = server.feed.comments.get(1);
        assertEquals("@李四 谢谢", reply.getString("text"));
        // The reply carries the ID of the comment it answers as reply_id.
        assertEquals(server.feed.comments.get(0).getString("id"), reply.getString("reply_id"));
        assertEquals("<a href=\"user://10002\">@李四</a> 谢谢", comments(page).get(1));
        // The page sets a result code after the comment; the like below changes it to 134.
        assertEquals(131, shadowOf(page).getResultCode());
        // like
        page.findViewById(R.id.btn_prise).performClick();
        // The like label is refreshed once the server has accepted the like, so the test waits for
        // the new text.
        waitFor(() -> text(page, R.id.dynamic_list_item_likecount).startsWith("我觉得"));
        assertEquals(134, shadowOf(page).getResultCode());
        // The server is read as 李四 to check that 张三 is the first entry of the status's like list.
        assertEquals("{\"id\":10001,\"name\":\"张三\"}", likers(post.getString("id")));
        // the picture whole
        page.findViewById(R.id.btn_comment).performClick();
        ViewGroup images = (ViewGroup) page.findViewById(R.id.dynamic_list_item_images);
        // The tap on the comment button leaves the picture strip's container visible, so its first
        // thumbnail can be tapped.
        assertEquals(View.VISIBLE, ((View) images.getParent()).getVisibility());
        images.getChildAt(0).performClick();
        WholeImageActivity whole = next(WholeImageActivity.class);
        // The full-screen viewer shows the index of the picture it opened, 1 of the five.
        waitFor(() -> "1/5".equals(text(whole, R.id.txt_index)));
        // The viewer gets the status's picture list; both sides are brought to the _780 form
        // before they are compared.
        assertEquals(picture.replace("_160", "_780"), ((ArrayList<?>) whole.getIntent()
                .getSerializableExtra(WholeImageActivity.EXTRAL_IMAGES)).get(0).toString().replace("_160", "_780"));
    }

    /** The items of the latest list dialog after a tap on the status's "more" button. */
    private static List<String> more(DynamicHomePageActivity page) {
        page.findViewById(R.id.btn_more).performClick();
        List<String> items = new ArrayList<String>();
        // The dialog stays the latest one, so callers can click one of its items next.
        for (CharSequence c : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
            items.add(c.toString());
        }
        return items;
    }

    /** Write a post; favourite, hide and delete it; repost it. */
    @Test
    public void ownPostIsWrittenFavouredHiddenRepostedAndDeleted() throws Exception {
        DynamicSendActivity send = Robolectric.buildActivity(DynamicSendActivity.class).setup().get();
        ChatRig.find(send.getWindow().getDecorView(), EditText.class).setText("今天加班");
        // The send screen's first EditText and first Button are found through the view tree.
        ChatRig.find(send.getWindow().getDecorView(), android.widget.Button.class).performClick();
        waitFor(send::isFinishing);
        // The server is new for this test, so this first post is the one just sent.
        Post mine = server.feed.posts.get(0);
        assertEquals("今天加班", mine.json.getString("text"));
        assertEquals(10001, mine.json.getLong("uid"));
        // the status page of the own status, from the item its code reads
        DynamicActivity.mDynamicItemInfo = new DynamicItemInfo(new JSONObject().put("id", mine.json.getString("id"))
                .put("user", new JSONObject().put("id", 10001)));
        DynamicHomePageActivity page = Robolectric.buildActivity(DynamicHomePageActivity.class).setup().get();
        waitFor(() -> "今天加班".equals(text(page, R.id.dynamic_list_item_content)));
        assertEquals(List.of("收藏", "隐藏", "删除"), more(page));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Each menu action goes to the server first, so the menu is reopened until its label
        // turns.
        waitFor(() -> more(page).get(0).equals("取消收藏"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> more(page).get(1).equals("取消隐藏"));
        // The server keeps hide and favourite marks per account; both sets now hold 10001.
        assertTrue(mine.hidden.contains(10001L));
        assertTrue(mine.stored.contains(10001L));
        // repost
        page.findViewById(R.id.btn_resend).performClick();
        DynamicCommentActivity repost = next(DynamicCommentActivity.class);
        ((EditText) repost.findViewById(R.id.dynamic_comment_text)).setText("转给大家");
        repost.findViewById(R.id.btn_comment).performClick();
        waitFor(repost::isFinishing);
        // The repost is a new status whose retweet_id is the original's ID and whose text is what
        // was typed in the repost screen.
        assertEquals(mine.json.getString("id"), server.feed.posts.get(1).json.getString("retweet_id"));
        assertEquals("转给大家", server.feed.posts.get(1).json.getString("text"));
        // delete, after a confirmation
        more(page);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(page::isFinishing);
        // The page finishes with this result code and the server marks the status as deleted.
        assertEquals(136, shadowOf(page).getResultCode());
        assertTrue(mine.deleted);
    }

    /** A post that fails stays a draft, counted on the own home page and sent from the drafts. */
    @Test
    public void statusThatFailsStaysADraftAndIsSentFromTheDrafts() throws Exception {
        // With the server stopped the post fails; the screen stays open and shows the failure
        // toast.
        server.stop();
        DynamicSendActivity send = Robolectric.buildActivity(DynamicSendActivity.class).setup().get();
        EditText text = ChatRig.find(send.getWindow().getDecorView(), EditText.class);
        text.setText("断网了");
        ChatRig.find(send.getWindow().getDecorView(), android.widget.Button.class).performClick();
        waitFor(() -> "发布失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isFinishing());
        // the server back, a new login; the own home page counts the draft and opens it
        ChatRig.startServer();
        AutoLoginManager.saveLogin(app, ChatRig.login("13800000001").toString());
        ActivityController<MyHomePageActivity> own = Robolectric.buildActivity(MyHomePageActivity.class).setup();
        // The draft count appears in the button label; the failed post is the only draft because
        // loggedIn deleted all others.
        assertEquals("草稿箱 (1)", text(own.get(), R.id.btn_my_home_page_draft));
        own.get().findViewById(R.id.btn_my_home_page_dynamic_draft).performClick();
        DynamicSendActivity draft = next(DynamicSendActivity.class);
        assertEquals("断网了", ChatRig.find(draft.getWindow().getDecorView(), EditText.class).getText().toString());
        ChatRig.find(draft.getWindow().getDecorView(), android.widget.Button.class).performClick();
        waitFor(draft::isFinishing);
        assertEquals("断网了", server.feed.posts.get(0).json.getString("text"));
        // The count is read again in the resume, so after the draft was sent it drops to 0.
        own.pause().resume();
        assertEquals("草稿箱 (0)", text(own.get(), R.id.btn_my_home_page_draft));
    }

    /** The friend's posts on his home page, refreshed from the top. */
    @Test
    public void homePageRefreshDropsDeletedStatusesAndAddsNewOnes() throws Exception {
        // a full first page (20) keeps the refresh header above the rows
        JSONObject first = postAs("13800000002", "/record/create.json", new JSONObject().put("text", "旧的"));
        // With 旧的 and these nineteen the user has twenty statuses, one full first page.
        for (int i = 1; i < 20; i++) {
            postAs("13800000002", "/record/create.json", new JSONObject().put("text", "留着" + i));
        }
        UserInfoActivity home = homePage(10002L, "李四");
        ListView list = (ListView) home.findViewById(R.id.list_user_dynimic);
        waitFor(() -> rows(list).getCount() == 20);
        // The oldest status is removed on the server while the home page still shows it.
        postAs("13800000002", "/statuses/destroy/" + first.getString("id") + ".json", new JSONObject());
        postAs("13800000002", "/record/create.json", new JSONObject().put("text", "新的"));
        // a tap on the refresh header loads what is newer than the newest row, and the server's deletions
        list.getAdapter().getView(0, null, list).performClick();
        // The count stays at 20: the refresh adds 新的 on top and drops 旧的, which the server deleted
        // (20 + 1 − 1).
        waitFor(() -> rows(list).getCount() == 20 && "新的".equals(((DynamicItemInfo) rows(list).getItem(0)).text));
        // The last row is now 留着1, the oldest status left.
        assertEquals("留着1", ((DynamicItemInfo) rows(list).getItem(19)).text);
    }

    /** Older posts of the friend's home page, also after a refresh that found nothing new. */
    @Test
    public void homePageLoadsOlderPostsAfterAnEmptyRefresh() throws Exception {
        postAs("13800000002", "/record/create.json", new JSONObject().put("text", "最早"));
        // With 最早 that makes 21 statuses; the first page of 20 holds the newest, so 最早 is not
        // shown at first.
        for (int i = 0; i < 20; i++) {
            postAs("13800000002", "/record/create.json", new JSONObject().put("text", "第" + i + "条"));
        }
        UserInfoActivity home = homePage(10002L, "李四");
        ListView list = (ListView) home.findViewById(R.id.list_user_dynimic);
        waitFor(() -> rows(list).getCount() == 20);
        View header = list.getAdapter().getView(0, null, list);
        header.performClick();
        // The header title returns to its refresh text once the refresh has ended, here without
        // any new status.
        waitFor(() -> home.getString(R.string.dynamic_refresh).equals(((TextView) header.findViewById(R.id.dynamic_title)).getText().toString()));
        // The last position of the wrapping adapter is the footer; a tap on it loads the next
        // older page even after an empty refresh.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitFor(() -> rows(list).getCount() == 21);
        // 最早 comes in as the 21st row, after the twenty shown before.
        assertEquals("最早", ((DynamicItemInfo) rows(list).getItem(20)).text);
    }

    /** Pick friends to mention (several into a comment, or one to chat with). */
    @Test
    public void friendPickerAddsNamesOrOpensAChat() throws Exception {
        JSONObject post = postAs("13800000002", "/record/create.json", new JSONObject().put("text", "周末爬山"));
        DynamicHomePageActivity page = openFromHomePage("10002", "李四");
        page.findViewById(R.id.friend_at).performClick();
        // peek leaves the intent in the queue, unlike getNext.
        Intent pick = shadowOf(page).peekNextStartedActivityForResult().intent;
        DynamicSearchActivity search = Robolectric.buildActivity(DynamicSearchActivity.class, pick).setup().get();
        ListView list = (ListView) search.findViewById(R.id.gridview);
        // Only 李四 is offered: 王五 is in the address book but is not a friend, so "ww" finds
        // nothing.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((EditText) search.findViewById(R.id.search)).setText("ww");
        assertEquals(0, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.search)).setText("lisi");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertTrue(search.isFinishing());
        assertEquals("@李四 ", shadowOf(search).getResultIntent().getStringExtra("name"));
        // answer hands the picker's result to the status page, which puts the name into the
        // comment box.
        answer(page, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        comment(page, "一起", 1);
        assertEquals("@李四 一起", server.feed.comments.get(0).getString("text"));
        // The comment belongs to the status it was written on.
        assertEquals(post.getString("id"), server.feed.comments.get(0).getString("statuses_id"));
        // one pick opens the chat with the friend
        DynamicSearchActivity single = Robolectric.buildActivity(DynamicSearchActivity.class,
                new Intent(app, DynamicSearchActivity.class).setAction("ACTION_SINGLE_PICK")).setup().get();
        ListView singles = (ListView) single.findViewById(R.id.gridview);
        // commenters join the friends the picker offers (张三 after 李四)
        waitFor(() -> singles.getAdapter() != null && singles.getAdapter().getCount() == 2);
        // The first entry is 李四, and with a single pick the tap opens a chat with him instead of
        // returning a name.
        singles.performItemClick(null, 0, singles.getAdapter().getItemId(0));
        Intent chat = shadowOf(single).getNextStartedActivity();
        assertEquals(ContactFragmentActivity.ACTION_IM, chat.getAction());
        assertEquals("10002", new JSONObject(chat.getStringExtra(ContactFragmentActivity.EXTRA_USER)).getString("id"));
    }

    /** Choose the group that sees a new post. */
    @Test
    public void groupPickerHandsOnTheChosenTarget() throws Exception {
        GroupSelectListActivity groups = Robolectric.buildActivity(GroupSelectListActivity.class).setup().get();
        ListView list = (ListView) groups.findViewById(R.id.gridview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The second row is chosen; the picker leaves its choice in DynamicPoster.mLastGroupinfo
        // rather than in the result intent.
        list.performItemClick(null, 1, 1);
        assertEquals("同学会", DynamicPoster.mLastGroupinfo.gname);
        assertEquals(7, DynamicPoster.mLastGroupinfo.type);
        assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());
        assertTrue(groups.isFinishing());
    }

    /** The user's posts on the person page's pager page 2. */
    @Test
    public void personPagerListsTheUsersPosts() throws Exception {
        postAs("13800000002", "/record/create.json", new JSONObject().put("text", "@王五 第一条"));
        ContactFragmentActivity pager = ChatRig.openPager(null, new JSONObject().put("id", "10002").put("name", "李四"));
        // The statuses are a view inside the person page's pager, found through the view tree, as
        // is their ListView.
        UserStatusesView statuses = ChatRig.find(pager.getWindow().getDecorView(), UserStatusesView.class);
        ListView list = ChatRig.find(statuses, ListView.class);
        waitFor(() -> rows(list).getCount() == 1);
        assertEquals("@王五 第一条", ((TextView) rows(list).getView(0, null, list).findViewById(R.id.dynamic_list_item_content))
                .getText().toString());
        // a status made meanwhile shows after a result that asks for a refresh
        postAs("13800000002", "/record/create.json", new JSONObject().put("text", "第二条"));
        // This result code makes the statuses view load again, which brings in the status posted
        // just before.
        shadowOf(pager).callOnActivityResult(0, 90131, null);
        waitFor(() -> rows(list).getCount() == 2);
        // The new status comes first, ahead of the one shown before.
        assertEquals("第二条", ((DynamicItemInfo) rows(list).getItem(0)).text);
    }

    /** Who liked the status, as 李四 sees it. */
    private static String likers(String id) throws Exception {
        // The status is read as 李四, and the first entry of its like list is returned as JSON text.
        return new JSONObject(ChatRig.as("13800000002", "/statuses/show/" + id + ".json", null)).getJSONArray("like_list").get(0).toString();
    }
}
