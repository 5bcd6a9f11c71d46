package cn.com.nd.momo.activity;

import static cn.com.nd.momo.activity.FeedTest.homePage;
import static cn.com.nd.momo.activity.FeedTest.rows;
import static cn.com.nd.momo.im.ChatRig.answer;
import static cn.com.nd.momo.im.ChatRig.next;
import static cn.com.nd.momo.im.ChatRig.text;
import static cn.com.nd.momo.im.ChatRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.friends.model.MyFriends;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.util.HttpToolkit;
import stubserver.StubServer;

/**
 * Home pages and friends against the server stand-in, as 张三 (10001); friends are
 * accounts each in the other's address book (李四 10002 from users.json).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @After
    public void tearDown() {
        ChatRig.server.stop();
    }

    /** Puts other's mobile into owner's address book on the stand-in. */
    private static void book(long owner, long other) throws Exception {
        StubServer s = ChatRig.server;
        s.contactsOf(s.accounts.get(owner)).put(90000 + other, new JSONObject().put("tels",
                new JSONArray().put(new JSONObject().put("type", "cell").put("value", s.accounts.get(other).mobile))));
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < rows(list).getCount(); i++) {
            out.add(((MyFriends) rows(list).getItem(i)).getName());
        }
        return out;
    }

    /** A friend's home page and big avatar, his friends, introduce friends to him. */
    @Test
    public void friendsHomePageListsItsFriendsAndTakesAnIntroduction() throws Exception {
        FeedTest.loggedIn();
        book(10003, 10001); // 王五 has 张三: now both have each other
        SyncManager.getInstance().sync("1");
        ChatRig.avatarAs("13800000002", 120, 300);
        UserInfoActivity home = homePage(10002, "李四");
        waitFor(() -> text(home, R.id.btn_friend_home_page_friend_list).equals("好友(1)"));
        // a tap on his avatar shows the big one (_780)
        home.findViewById(R.id.img_friend_home_page_image).performClick();
        ImageView big = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img_avatar);
        waitFor(() -> big.getDrawable() instanceof BitmapDrawable);
        assertEquals(300, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        home.findViewById(R.id.btn_friend_home_page_friend_list).performClick();
        UserFriendsActivity friends = next(UserFriendsActivity.class);
        ListView list = (ListView) friends.findViewById(R.id.gridview);
        waitFor(() -> names(list).equals(List.of("张三")));
        assertEquals("李四的好友(1)", text(friends, R.id.txt_title));
        // the chat button opens the person's pager on the chat
        home.findViewById(R.id.btn_im).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactFragmentActivity.ACTION_IM, chat.getAction());
        assertEquals("10002", new JSONObject(chat.getStringExtra(ContactFragmentActivity.EXTRA_USER)).getString("id"));
        // introduce 王五 to 李四: the picker offers the own friends who are not 李四's
        home.findViewById(R.id.btn_friend_home_page_friend_options).performClick();
        UserAddFriendActivity intro = next(UserAddFriendActivity.class);
        assertEquals("介绍好友给李四", text(intro, R.id.txt_title));
        // with no one picked, a note leaves send off
        intro.findViewById(R.id.btn_friend_select).performClick();
        answer(intro, Activity.RESULT_OK, new Intent().putExtra("name", "").putExtra("ids", new ArrayList<Long>()));
        ((EditText) intro.findViewById(R.id.friend_explain_text)).setText("老同学");
        assertFalse(intro.findViewById(R.id.btn_friend).isEnabled());
        intro.findViewById(R.id.btn_friend_select).performClick();
        Intent pick = shadowOf(intro).peekNextStartedActivityForResult().intent;
        UserFriendsActivity picker = Robolectric.buildActivity(UserFriendsActivity.class, pick).setup().get();
        ListView offered = (ListView) picker.findViewById(R.id.gridview);
        waitFor(() -> names(offered).equals(List.of("王五")));
        offered.performItemClick(null, 0, 10003);
        picker.findViewById(R.id.btn_confirm).performClick();
        answer(intro, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ((EditText) intro.findViewById(R.id.friend_explain_text)).setText("老同学");
        intro.findViewById(R.id.btn_friend).performClick();
        waitFor(intro::isFinishing);
        JSONObject sent = ChatRig.server.feed.introductions.get(0);
        assertEquals("{\"from\":10001,\"to\":10002,\"ids\":\"10003\",\"text\":\"老同学\"}", sent.toString());
        assertEquals("好友介绍已发送", ShadowToast.getTextOfLatestToast());
    }

    /** A stranger's home page (a friend once he adds the account), common friends, a friend request. */
    @Test
    public void strangersHomePageShowsCommonFriendsAndTakesARequest() throws Exception {
        FeedTest.logIn();
        book(10003, 10002);
        book(10002, 10003); // 王五 and 李四 are friends; 王五 is not 张三's
        UserInfoActivity home = homePage(10003, "王五");
        waitFor(() -> text(home, R.id.txt_common_friend).equals("共同好友(1)"));
        LinearLayout tiles = (LinearLayout) home.findViewById(R.id.layout_common_friends);
        assertEquals("李四", ((TextView) tiles.getChildAt(0).findViewById(R.id.txt_user_info_friend_item_name)).getText().toString());
        assertEquals("加为好友", text(home, R.id.btn_friend_home_page_friend_options));
        // the common friends' list
        Intent common = new Intent(FeedTest.app, UserFriendsActivity.class).setAction("ACTION_DISPLAY_COMMON_FRIENDS")
                .putExtra("user_id", 10003L).putExtra("user_name", "王五");
        UserFriendsActivity friends = Robolectric.buildActivity(UserFriendsActivity.class, common).setup().get();
        ListView list = (ListView) friends.findViewById(R.id.gridview);
        waitFor(() -> names(list).equals(List.of("李四")));
        assertEquals("王五的共同好友(1)", text(friends, R.id.txt_title));
        // a friend request; a second one counts as sent too
        for (int i = 0; i < 2; i++) {
            home.findViewById(R.id.btn_friend_home_page_friend_options).performClick();
            UserAddFriendActivity add = next(UserAddFriendActivity.class);
            // send follows the note's length: off past 140 characters, on again within them
            ((EditText) add.findViewById(R.id.friend_explain_text)).setText("很".repeat(141));
            assertFalse(add.findViewById(R.id.btn_friend).isEnabled());
            ((EditText) add.findViewById(R.id.friend_explain_text)).setText("我是张三");
            assertTrue(add.findViewById(R.id.btn_friend).isEnabled());
            add.findViewById(R.id.btn_friend).performClick();
            waitFor(add::isFinishing);
            assertEquals("好友请求已发送", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, ChatRig.server.feed.requests.size());
        assertEquals("{\"from\":10001,\"to\":10003,\"text\":\"我是张三\"}", ChatRig.server.feed.requests.get(0).toString());
        // 王五 adds 张三 to his book (as his phone's sync does): 张三's next sync makes them friends
        ChatRig.postAs("13800000003", "/contact/create_batch.json", new JSONObject().put("data", new JSONObject().put("1",
                new JSONObject().put("family_name", "张").put("given_name", "三").put("tels", new JSONArray()
                        .put(new JSONObject().put("type", "cell").put("value", "13800000001"))))));
        SyncManager.getInstance().sync("1");
        UserInfoActivity friend = homePage(10003, "王五");
        waitFor(() -> text(friend, R.id.btn_friend_home_page_friend_options).equals("介绍好友"));
    }

    /** People you may know, one dismissed. */
    @Test
    public void mayKnowSuggestionIsDismissed() throws Exception {
        FeedTest.logIn();
        Intent mayKnow = new Intent(FeedTest.app, UserFriendsActivity.class).setAction("ACTION_DISPLAY_MAY_KNOW_FRIENDS")
                .putExtra("user_id", 10001L);
        UserFriendsActivity friends = Robolectric.buildActivity(UserFriendsActivity.class, mayKnow).setup().get();
        ListView list = (ListView) friends.findViewById(R.id.gridview);
        waitFor(() -> names(list).equals(List.of("王五")));
        View row = rows(list).getView(0, null, list);
        row.findViewById(R.id.btn_add_friend).performClick();
        Intent add = shadowOf(friends).getNextStartedActivity();
        assertEquals("action_add_friend", add.getAction());
        assertEquals(10003, add.getLongExtra("user_id", 0));
        row.findViewById(R.id.btn_uninterest).performClick();
        waitFor(() -> names(list).isEmpty());
        assertTrue(GlobalUserInfo.getFriendsMayKnow().isEmpty());
        GlobalUserInfo.setFriendsMayKnow(null);
        assertTrue(cn.com.nd.momo.friends.manager.FriendsManager.getInstance().getFriendsMayKnow().isEmpty());
    }

    /** The own home page (from a home page of the own uid) and a new avatar, a new signature. */
    @Test
    public void ownHomePageShowsTheNewSignature() throws Exception {
        FeedTest.logIn();
        // the own uid in a home page's intent data opens the own home page
        UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, new Intent(FeedTest.app, UserInfoActivity.class)
                .setData(Uri.parse("momo://user/10001/张三"))).setup().get();
        assertTrue(user.isFinishing());
        ActivityController<MyHomePageActivity> own = Robolectric.buildActivity(MyHomePageActivity.class,
                shadowOf(user).getNextStartedActivity()).setup();
        MyHomePageActivity page = own.get();
        assertEquals("张三", text(page, R.id.txt_my_home_page_name));
        page.findViewById(R.id.btn_my_home_page_change_signature).performClick();
        MyHomePageSign sign = next(MyHomePageSign.class);
        ((EditText) sign.findViewById(R.id.dynamic_comment_text)).setText("天天向上");
        sign.findViewById(R.id.btn_comment).performClick();
        waitFor(sign::isFinishing);
        assertEquals("天天向上", ChatRig.server.accounts.get(10001L).sign);
        own.pause().resume();
        assertEquals("天天向上", text(page, R.id.txt_my_home_page_signature));
        // a signature set on another client comes with a refresh
        ChatRig.postAs("13800000001", "/user/update_sign.json", new JSONObject().put("text", "好好学习"));
        page.findViewById(R.id.layout_refresh).performClick();
        waitFor(() -> "好好学习".equals(GlobalUserInfo.getMySignatureFromMemory()));
        own.pause().resume();
        assertEquals("好好学习", text(page, R.id.txt_my_home_page_signature));
        assertFalse(page.isFinishing());
        // a new avatar from the camera, cropped and uploaded, is the account's own as others see it
        page.findViewById(R.id.btn_my_home_page_from_camera).performClick();
        ChatRig.answerWithCameraShot(page);
        answer(page, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
        waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        String avatar = new JSONObject(ChatRig.as("13800000002", "/user/show/10001.json", null)).getString("avatar");
        byte[] served = new HttpToolkit(avatar).DownLoadBytes();
        assertEquals(120, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());
    }

    /** Without a user id the friends page closes. */
    @Test
    public void friendsPageWithoutAUserIdCloses() throws Exception {
        FeedTest.loggedIn();
        Intent noUser = new Intent(FeedTest.app, UserFriendsActivity.class).setAction("ACTION_DISPLAY_FRIENDS")
                .putExtra("user_name", "李四");
        assertTrue(Robolectric.buildActivity(UserFriendsActivity.class, noUser).setup().get().isFinishing());
    }

    /** The friends of a user the server does not know: the title's toggle between the lists stays off. */
    @Test
    public void failedFriendsLoadLeavesTheTitleToggleOff() throws Exception {
        FeedTest.loggedIn();
        Intent gone = new Intent(FeedTest.app, UserFriendsActivity.class).setAction("ACTION_DISPLAY_FRIENDS")
                .putExtra("user_id", 99999L).putExtra("user_name", "赵九");
        UserFriendsActivity friends = Robolectric.buildActivity(UserFriendsActivity.class, gone).setup().get();
        waitFor(() -> friends.findViewById(R.id.btn_friends_refresh).getVisibility() == View.GONE);
        assertEquals("赵九的好友(0)", text(friends, R.id.txt_title));
        assertFalse(friends.findViewById(R.id.txt_title).isEnabled());
    }
}
