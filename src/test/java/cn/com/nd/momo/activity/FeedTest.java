package cn.com.nd.momo.activity;

import static cn.com.nd.momo.im.ChatRig.answer;
import static cn.com.nd.momo.im.ChatRig.idle;
import static cn.com.nd.momo.im.ChatRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.DynamicItemInfo;
import cn.com.nd.momo.dynamic.DynamicMgr;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.manager.AutoLoginManager;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.util.HttpToolkit;
import stubprovider.ContactsProvider;
import stubserver.StubServer;

/**
 * J57-J65: the status feed against the server stand-in, as 张三 (10001) whose address book holds 李四
 * (10002, a friend: each has the other) and 王五 (10003, not).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    static StubServer server;
    static Application app;

    /** A new process logged in as 张三 with his address book synced (friends known). */
    static void logIn() throws Exception {
        server = ChatRig.startServer();
        app = RuntimeEnvironment.getApplication();
        GlobalUserInfo.setAppContext(app);
        ChatRig.connectWifi(app);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        DynamicMgr.getInstance().reset();
        GlobalUserInfo.setFriendsMayKnow(null);
        AutoLoginManager.saveLogin(app, ChatRig.login("13800000001").toString());
        SyncManager.getInstance().sync("1");
    }

    @Before
    public void setUp() throws Exception {
        logIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** POST as another account; the reply's JSON. */
    static JSONObject postAs(String mobile, String path, JSONObject body) throws Exception {
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + path + "?sid=" + ChatRig.login(mobile).getString("session_id"));
        assertEquals(http.GetResponse(), 200, http.DoPost(body));
        return new JSONObject(http.GetResponse());
    }

    /** A picture uploaded as another account; its url as a thumbnail. */
    static String upload(String mobile) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String sid = ChatRig.login(mobile).getString("session_id");
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.PHOTO_URL + "?sid=" + sid);
        http.DoPost(new JSONObject().put("md5", "x").put("size", jpeg.size()));
        String id = new JSONObject(http.GetResponse()).getString("upload_id");
        http = new HttpToolkit(GlobalUserInfo.PHOTO_URL + "?sid=" + sid + "&upload_id=" + id + "&offset=0&length=" + jpeg.size());
        http.DoPostByteArray(new ByteArrayEntity(jpeg.toByteArray()));
        return new JSONObject(http.GetResponse()).getString("src").replace("_130", "_160");
    }

    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The list's rows (without headers and footers). */
    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static List<String> comments(DynamicHomePageActivity page) {
        List<String> out = new ArrayList<String>();
        ListView list = (ListView) page.findViewById(R.id.list_comment);
        for (int i = 0; list.getAdapter() != null && i < rows(list).getCount(); i++) {
            out.add(((cn.com.nd.momo.dynamic.DynamicDB.CommentInfo) rows(list).getItem(i)).content);
        }
        return out;
    }

    /** A status page opened from a friend's home page (UserInfoActivity), as the program joins them. */
    private DynamicHomePageActivity openFromHomePage(String uid, String name) throws Exception {
        UserInfoActivity home = Robolectric.buildActivity(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)
                .putExtra(UserInfoActivity.USER_ID, Long.parseLong(uid)).putExtra(UserInfoActivity.USER_NAME, name)).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list_user_dynimic);
        waitFor(() -> rows(list).getCount() == 1);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DynamicHomePageActivity.class.getName(), open.getComponent().getClassName());
        DynamicHomePageActivity page = Robolectric.buildActivity(DynamicHomePageActivity.class, open).setup().get();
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

    @Test
    public void friendsPostWithPictureIsReadCommentedRepliedAndLiked() throws Exception {
        String picture = upload("13800000002");
        JSONObject post = postAs("13800000002", "/record/create.json",
                new JSONObject().put("text", "春天来了").put("images", new JSONArray().put(picture)));
        postAs("13800000002", "/comment/create.json", new JSONObject().put("statuses_id", post.getString("id")).put("text", "沙发"));
        DynamicHomePageActivity page = openFromHomePage("10002", "李四");
        assertEquals(List.of("沙发"), comments(page));
        waitFor(() -> "春天来了".equals(((TextView) page.findViewById(R.id.dynamic_list_item_content)).getText().toString()));
        // a tap on 李四's comment makes it the reply target; the friend picker adds a name
        ListView list = (ListView) page.findViewById(R.id.list_comment);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals("@李四 ", ((EditText) page.findViewById(R.id.message_content)).getText().toString());
        comment(page, "谢谢", 2);
        JSONObject reply = server.feed.comments.get(1);
        assertEquals("@李四 谢谢", reply.getString("text"));
        assertEquals(server.feed.comments.get(0).getString("id"), reply.getString("reply_id"));
        assertEquals("<a href=\"user://10002\">@李四</a> 谢谢", comments(page).get(1));
        assertEquals(131, shadowOf(page).getResultCode());
        // like
        page.findViewById(R.id.btn_prise).performClick();
        waitFor(() -> ((TextView) page.findViewById(R.id.dynamic_list_item_likecount)).getText().toString().startsWith("我觉得"));
        assertEquals(134, shadowOf(page).getResultCode());
        assertEquals("{\"id\":10001,\"name\":\"张三\"}", likers(post.getString("id")));
        // the picture whole
        page.findViewById(R.id.btn_comment).performClick();
        ViewGroup images = (ViewGroup) page.findViewById(R.id.dynamic_list_item_images);
        assertEquals(View.VISIBLE, ((View) images.getParent()).getVisibility());
        images.getChildAt(0).performClick();
        WholeImageActivity whole = next(page, WholeImageActivity.class);
        waitFor(() -> "1/1".equals(((TextView) whole.findViewById(R.id.txt_index)).getText().toString()));
        assertEquals(picture.replace("_160", "_780"), ((ArrayList<?>) whole.getIntent()
                .getSerializableExtra(WholeImageActivity.EXTRAL_IMAGES)).get(0).toString().replace("_160", "_780"));
    }

    /** Who liked the status, as 李四 sees it. */
    private static String likers(String id) throws Exception {
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + "/statuses/show/" + id + ".json?sid="
                + ChatRig.login("13800000002").getString("session_id"));
        http.DoGet();
        return new JSONObject(http.GetResponse()).getJSONArray("like_list").get(0).toString();
    }
}
