/*
 * Tests the card page of ContactFragmentActivity against the stub server, with the ChatRig JUnit
 * rule as the fixture. Helpers open the pager for a uid, read a row's value text, fetch the
 * server's copy of a card, make a blank bitmap, and gather all the text under a view recursively.
 * Each test writes data through ChatRig, opens a card, and polls with waitFor or waitOn until the
 * asynchronously loaded content appears. It then compares what is shown with what the server
 * holds. The cases cover another user's card and big avatar, the offers each relation gets,
 * editing the own card, weibo binding, a camera avatar, and a robot page with its bridge.
 */
package cn.com.nd.momo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.com.nd.momo.R;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.util.HttpToolkit;

/** The card page (pager page 1) of the person's pager, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserCardTest {
    @Rule
    public final ChatRig rig = new ChatRig();

    /** CFA(card): the person's pager opened on the card, as the contacts tab opens it. */
    private static ContactFragmentActivity openCard(String uid, String name) throws Exception {
        // The JSON object supplies the id and display name the pager is opened with.
        return ChatRig.openPager(null, new JSONObject().put("id", uid).put("name", name));
    }

    /** The own card once the stand-in's copy is shown (the name row filled). */
    private ContactFragmentActivity ownCard() throws Exception {
        ContactFragmentActivity cfa = openCard(ChatRig.ME, "张三");
        // The filled name row marks that the server's card has loaded; tests acting on the own
        // card start only after that.
        ChatRig.waitFor(() -> value(cfa, R.id.user_card_edit_name).equals("张三"));
        return cfa;
    }

    /** The text of a card row's value, "" while the row is missing. */
    private static String value(Activity a, int rowId) {
        View row = a.findViewById(rowId);
        // A missing row reads as "", so polling conditions can run before the card is laid out.
        return row == null ? "" : ((TextView) row.findViewById(R.id.txt_value)).getText().toString();
    }

    private static JSONObject serverCard(String uid) throws Exception {
        // Reads the card straight from the server, bypassing the app, so tests can compare the
        // page with the stored data.
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + "/card/show/" + uid + ".json");
        http.DoGet();
        return new JSONObject(http.GetResponse());
    }

    private static Bitmap picture(int size) {
        // Only the bitmap's size matters to the tests that use it.
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    /** All the text shown under a view. */
    private static String texts(View v) {
        if (v instanceof TextView) {
            // A TextView ends the recursion; each text is followed by a newline so the texts of
            // neighbouring rows don't run together.
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof check in the loop condition makes any view that is neither a TextView nor
        // a ViewGroup yield "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void anotherUsersCardShowsWhatHeFilledInAndHisBigAvatar() throws Exception {
        // The other user updates his own card on the server first, so the page must show data this
        // client did not write.
        ChatRig.postAs("13800000002", "/card/update.json", new JSONObject()
                .put("organization", "四海公司").put("emails", new JSONArray().put(new JSONObject()
                        .put("type", "internet").put("value", "lisi@example.com"))));
        // avatarAs is given 120 and 300; the enlarged avatar is later expected to be 300 pixels
        // wide.
        ChatRig.avatarAs("13800000002", 120, 300);
        ContactFragmentActivity cfa = openCard(ChatRig.PEER, "李四");
        // The content layout may not exist yet, so the wait checks for it before reading its text.
        ChatRig.waitFor(() -> cfa.findViewById(R.id.layout_user_card_content) != null
                && texts(cfa.findViewById(R.id.layout_user_card_content)).contains("四海公司"));
        String shown = texts(cfa.findViewById(R.id.layout_user_card_content));
        assertTrue(shown, shown.contains("13800000002") && shown.contains("lisi@example.com"));
        assertEquals("李四", ChatRig.text(cfa, R.id.text_user_name));
        cfa.findViewById(R.id.imgage_avatar).performClick();
        // The enlarged avatar loads asynchronously into the latest dialog; the wait requires the
        // view to be visible and to hold a bitmap.
        ChatRig.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ImageView big = d == null ? null : (ImageView) d.findViewById(R.id.image_avatar);
            return big != null && big.getVisibility() == View.VISIBLE && big.getDrawable() instanceof BitmapDrawable;
        });
        ImageView big = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.image_avatar);
        assertEquals(300, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void nonMemberGetsTheInviteViewAndOnlyAStrangerMemberIsOfferedTheOwnCard() throws Exception {
        // A person with id "0" and only a mobile number gets the invite view instead of a card.
        ContactFragmentActivity none = ChatRig.openPager(null,
                new JSONObject("{\"id\":\"0\",\"name\":\"赵六\",\"mobile\":\"13900000006\"}"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.layout_invite).getVisibility());
        assertEquals("没有名片信息", ChatRig.text(none, R.id.invite_tip));
        ContactFragmentActivity stranger = openCard(ChatRig.THIRD, "王五"); // his address book lacks 张三
        ChatRig.waitFor(() -> stranger.findViewById(R.id.layout_send_card) != null
                && stranger.findViewById(R.id.layout_send_card).getVisibility() == View.VISIBLE);
        // The stranger is offered the own card, but not the save-to-contacts button.
        assertEquals(View.GONE, stranger.findViewById(R.id.layout_save_to_contact).getVisibility());
        ContactFragmentActivity friend = openCard(ChatRig.PEER, "李四"); // in each other's address books
        ChatRig.waitFor(() -> friend.findViewById(R.id.text_user_name) != null
                && "李四".equals(ChatRig.text(friend, R.id.text_user_name)));
        // Between people in each other's address books, neither offer is shown.
        assertEquals(View.GONE, friend.findViewById(R.id.layout_send_card).getVisibility());
        assertEquals(View.GONE, friend.findViewById(R.id.layout_save_to_contact).getVisibility());
    }

    @Test
    public void editOfTheOwnCardReachesTheServerAndShowsAfterTheReload() throws Exception {
        ChatRig.sendAs("13800000001", "在吗", ChatRig.THIRD); // 王五 is offline: the server tells him by SMS
        ContactFragmentActivity cfa = ownCard();
        // The one SMS the server sent for that message shows in the own card's SMS counter.
        assertEquals("已发送短信1条", ChatRig.text(cfa, R.id.txt_mine_sms_count));
        // The completion value before the edit is read from the server so the edit's effect can be
        // measured.
        int before = serverCard(ChatRig.ME).getInt("completed");
        cfa.findViewById(R.id.user_card_edit_organization).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_value)).setText("三江集团");
        // Confirming the dialog sends the organization to the server; the row showing the new
        // value marks the round trip as finished.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatRig.waitFor(() -> value(cfa, R.id.user_card_edit_organization).equals("三江集团"));
        JSONObject card = serverCard(ChatRig.ME);
        assertEquals("三江集团", card.getString("organization"));
        int completed = card.getInt("completed");
        assertTrue(completed > before);
        // The completion label must end with the server's new value, e.g. "…60%" when the server
        // reports 60.
        ChatRig.waitFor(() -> ChatRig.text(cfa, R.id.txt_user_card_completed).endsWith(completed + "%"));
        assertEquals(ChatRig.ME, String.valueOf(card.getLong("id")));
        assertEquals("13800000001", value(cfa, R.id.user_card_edit_phone));
        assertEquals("已和1个手机通讯录联系人同步", ChatRig.text(cfa, R.id.txt_sync_to_contacts_count));
    }

    @Test
    public void boundWeiboShowsOnTheOwnCardAndTheTencentDialogBindsTencent() throws Exception {
        ContactFragmentActivity cfa = ownCard();
        // ChatRig.find locates the UserCardActivity inside the pager, so its dialog method can be
        // called directly.
        UserCardActivity card = ChatRig.find(cfa.findViewById(R.id.contact_pager), UserCardActivity.class);
        cfa.findViewById(R.id.user_card_edit_sina_weibo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_weibo_account)).setText("zhangsan");
        ((EditText) dialog.findViewById(R.id.edit_text_weibo_password)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Binding the sina account makes the card's open-weibo row show that account's address.
        ChatRig.waitFor(() -> value(cfa, R.id.user_card_open_weibo_url).equals("http://sina.weibo.example/zhangsan"));
        // The Tencent dialog is opened directly through alertDialog with its id and an empty
        // argument.
        card.alertDialog(UserCardActivity.TENCENT_WEIBO_DIALOG_ID, "");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_weibo_account)).setText("zhang3");
        ((EditText) dialog.findViewById(R.id.edit_text_weibo_password)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitOn polls the server rather than the page; afterwards the card's urls must hold both
        // accounts' addresses.
        ChatRig.waitOn(() -> weibo().contains("http://tencent.weibo.example/zhang3"));
        assertTrue(weibo().contains("http://sina.weibo.example/zhangsan"));
    }

    /** The addresses of the own card's weibo accounts on the stand-in. */
    private static String weibo() throws Exception {
        // Joins every url value with a space, so a single contains check can look for one address.
        JSONArray urls = serverCard(ChatRig.ME).getJSONArray("urls");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < urls.length(); i++) {
            sb.append(urls.getJSONObject(i).getString("value")).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void newAvatarFromTheCameraIsCroppedUploadedAndShown() throws Exception {
        ContactFragmentActivity cfa = ownCard();
        cfa.findViewById(R.id.user_card_header).performClick();
        // Item 0 of the picture-source list is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera, album
        Intent camera = shadowOf(cfa).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Answering the capture makes the card request a crop next.
        ChatRig.answerWithCameraShot(cfa);
        assertEquals("com.android.camera.action.CROP", shadowOf(cfa).peekNextStartedActivityForResult().intent.getAction());
        // The crop answers with a 120-pixel bitmap in the "data" extra.
        ChatRig.answer(cfa, Activity.RESULT_OK, new Intent().putExtra("data", picture(120)));
        ImageView shown = (ImageView) cfa.findViewById(R.id.img_user_avatar);
        // The shown avatar is 80 pixels wide, while the server keeps the 120-pixel upload.
        ChatRig.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 80);
        // After the upload, the server's avatar URL and GlobalUserInfo's copy must agree.
        String url = serverCard(ChatRig.ME).getString("avatar");
        assertEquals(url, GlobalUserInfo.getAvatar());
        assertEquals(120, android.graphics.BitmapFactory.decodeByteArray(new HttpToolkit(url).DownLoadBytes(), 0,
                new HttpToolkit(url).DownLoadBytes().length).getWidth());
        // Replacing the "_48.jpg" suffix with "_780.jpg" fetches the large variant, which must be
        // 480 pixels wide.
        assertEquals(480, android.graphics.BitmapFactory.decodeStream(new java.net.URL(url.replace("_48.jpg", "_780.jpg"))
                .openStream()).getWidth());
    }

    @Test
    public void robotPageLoadsWithTheTokenAndItsBridgeSubscribesAndCancels() throws Exception {
        // rig.robots sets up robot 20002, so the chat's right-hand button leads to the robot page.
        rig.robots(20002);
        ContactFragmentActivity cfa = rig.openChat("20002", "语音翻译");
        cfa.findViewById(R.id.layout_right).performClick();
        ChatRig.idle();
        WebView page = (WebView) cfa.findViewById(R.id.webview_robot);
        ChatRig.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL carries the OAuth key as its token parameter.
        assertEquals(GlobalUserInfo.API + "/3g/robot/20002?token=" + GlobalUserInfo.getOAuthKey(), url);
        assertTrue(new String(new HttpToolkit(url).DownLoadBytes(), "UTF-8").contains("未订阅"));
        // The WebView's "robot" JavaScript interface is a UserCardView, so calling it directly
        // acts as the page's script would.
        UserCardView bridge = (UserCardView) shadowOf(page).getJavascriptInterface("robot");
        bridge.subscribe("20002", "{\"robot_id\":20002,\"name\":\"语音翻译\"}");
        // Subscribing and cancelling are checked by reloading the page from the server until its
        // text changes.
        ChatRig.waitOn(() -> pageSays(url, "已订阅"));
        bridge.cancelSubscribe("20002");
        ChatRig.waitOn(() -> pageSays(url, "未订阅"));
    }

    private static boolean pageSays(String url, String text) throws Exception {
        // The page bytes are decoded as UTF-8 before the text is searched.
        return new String(new HttpToolkit(url).DownLoadBytes(), "UTF-8").contains(text);
    }
}
