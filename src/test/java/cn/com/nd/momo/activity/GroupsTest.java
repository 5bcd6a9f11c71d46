/*
 * Tests group and event screens against ChatRig's stub server. Each test calls groupList first,
 * which signs in, syncs the groups and builds the group list inside a bare host activity. open
 * then taps a row and builds the member list from the intent the host started. The helpers click,
 * wait on toasts, or build the next activity from a started intent. The app and host fields are
 * shared between groupList and the later helpers, so groupList must run before open or the avatar
 * preference step.
 */
package cn.com.nd.momo.activity;

import static cn.com.nd.momo.im.ChatRig.text;
import static cn.com.nd.momo.im.ChatRig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.manager.GroupContactManager;
import cn.com.nd.momo.model.GroupContact;
import cn.com.nd.momo.util.HttpToolkit;

/**
 * Groups and events kept from the server stand-in (groups.json, activities.json), browsed
 * in the group list view, their members synced and filtered, details, the event page and the mass SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * Set by groupList; the avatar test later uses it to reach ConfigHelper.
     */
    private Application app;
    /**
     * The activity the group list is built in; open reads its started intents, so it is null until
     * groupList has run.
     */
    private Activity host;

    /**
     * Runs after every test, whether it passed or failed, so each test ends with the stub server
     * stopped.
     */
    @After
    public void stopServer() {
        ChatRig.server.stop();
    }

    /** Logged in as this account, the groups and events synced as GroupContactManager does, the list view shown. */
    private ListView groupList(String mobile) throws Exception {
        app = ChatRig.signIn(mobile);
        // The manager instance is created with this app before the static syncAllGroup call; the
        // returned instance is not kept.
        GroupContactManager.getInstance(app);
        // Fails here when the sync reports failure, instead of later with an empty or short list.
        assertTrue(GroupContactManager.syncAllGroup(true));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The group screen is constructed directly with the host, not launched, and its list is
        // found through the view.
        GroupContactsActivity view = new GroupContactsActivity(host, null);
        return (ListView) view.findViewById(R.id.group_contacts_list_all);
    }

    /** Taps a row of the group list and opens the member list it asks for. */
    private GroupContactsListActivity open(ListView list, int position) {
        // Builds the row the click passes; the position also serves as the item id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        // The tap starts its screen from the host, so the host's next started intent is the member
        // list's.
        Intent i = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(GroupContactsListActivity.class, i).setup().get();
    }

    private static ListAdapter members(Activity a) {
        // The member list's adapter; names, sync and tapMember all read rows through it.
        return ((ListView) a.findViewById(R.id.group_contacts_list_all_expandableLV)).getAdapter();
    }

    private static List<String> names(Activity a) {
        List<String> out = new ArrayList<String>();
        ListAdapter m = members(a);
        // Inflates each row afresh and reads its name text, so the list is in adapter order.
        for (int i = 0; i < m.getCount(); i++) {
            out.add(((TextView) m.getView(i, null, null).findViewById(R.id.txt_group_contacts_member_name)).getText().toString());
        }
        return out;
    }

    private static void sync(GroupContactsListActivity a, int count) throws InterruptedException {
        // Cleared first so the wait cannot match a toast left by an earlier sync.
        ShadowToast.reset();
        a.findViewById(R.id.btn_sync_group_layout).performClick();
        // String.valueOf turns a missing toast into "null" rather than throwing. The wait needs
        // both the success toast and the expected count; for example, sync(a, 2) keeps polling
        // until two members are listed.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("同步成功") && members(a).getCount() == count);
    }

    /** Taps the member row at this position; returns what it started. */
    private static Intent tapMember(GroupContactsListActivity a, int position) {
        ListView lv = (ListView) a.findViewById(R.id.group_contacts_list_all_expandableLV);
        // Passes the position as the id too, as open does.
        lv.performItemClick(members(a).getView(position, null, lv), position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The name the contact page shows for a member tap's intent. */
    private static String shownName(Intent member) {
        ContactInfoActivity c = Robolectric.buildActivity(ContactInfoActivity.class, member).setup().get();
        // Checks that the contact page stays open, so the name is read from a live page.
        assertFalse(c.isFinishing());
        return text(c, R.id.txt_name);
    }

    /** Picks the item of the screen's own options menu (null, and so a failure, when the menu lacks it). */
    private static void menu(GroupContactsListActivity a, int item) {
        // A fresh menu is filled through the screen's own onCreateOptionsMenu, so the item ids are
        // the ones the screen defines.
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        // Requires the screen to report the selection as handled.
        assertTrue(a.onOptionsItemSelected(m.findItem(item)));
    }

    @Test
    public void groupMembersSyncedAndItsDetails() throws Exception {
        ListView list = groupList("13800000002");
        // The order matters: the tests open index 0 for the event and index 1 for the group.
        assertEquals(2, list.getAdapter().getCount()); // the event first, then the private group
        GroupContactsListActivity a = open(list, 1);
        assertEquals("羽毛球队", text(a, R.id.txt_group_contacts_group_name));
        assertEquals("每周三打球", text(a, R.id.txt_group_contacts_group_notice));
        sync(a, 2);
        assertEquals("[李四, 王五]", names(a).toString());
        Intent member = tapMember(a, 1);
        assertEquals(ContactInfoActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(502, member.getLongExtra("group_id", 0));
        assertEquals(10003, member.getLongExtra("contact_id", 0));
        assertEquals("王五", shownName(member));

        menu(a, 1);
        Intent details = shadowOf(a).getNextStartedActivity();
        GroupDetailsActivity d = Robolectric.buildActivity(GroupDetailsActivity.class, details).setup().get();
        assertEquals("李四", text(d, R.id.txt_group_contacts_group_creator));
        assertEquals("2", text(d, R.id.txt_group_contacts_member_counts));
        // The expected date is formatted in the JVM's default time zone, so it matches whichever
        // zone the test runs in.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date(1310000000000L)), text(d, R.id.txt_group_contacts_group_create_date));
    }

    @Test
    public void eventMembersFilteredByApplyTypeAndItsPage() throws Exception {
        ListView list = groupList("13800000002");
        GroupContactsListActivity a = open(list, 0);
        assertEquals("周末爬山", text(a, R.id.txt_group_contacts_group_name));
        sync(a, 2);
        // the title opens the apply-type filter: interested, a plain member, opens the user page
        a.findViewById(R.id.txt_group_contacts_group_name).performClick();
        // The filter applies at once: the names are read right after the dialog click, without a
        // wait.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("[李四]", names(a).toString());
        Intent user = tapMember(a, 0);
        assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(10002, user.getLongExtra("user_id", 0));
        // joined: the organizer opens his contact page by his number
        a.findViewById(R.id.txt_group_contacts_group_name).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("[王五]", names(a).toString());
        Intent organizer = tapMember(a, 0);
        assertEquals(ContactInfoActivity.class.getName(), organizer.getComponent().getClassName());
        assertEquals("13800000003", organizer.getStringExtra("contactPhoneNumber"));
        assertEquals("王五", shownName(organizer));

        // a plain member has no mass SMS; details: the event's page
        RoboMenu items = new RoboMenu(a);
        a.onCreateOptionsMenu(items);
        assertNull(items.findItem(0));
        menu(a, 1);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpToolkit page = new HttpToolkit(url);
        assertEquals(200, page.DoGet());
        // The response body is the failure message, so a failed check shows the served page.
        assertTrue(page.GetResponse(), page.GetResponse().contains("周末爬山") && page.GetResponse().contains("感兴趣 1"));
    }

    @Test
    public void massSmsToTheEventMembersTheFilterNames() throws Exception {
        ListView list = groupList("13800000003"); // the organizer
        GroupContactsListActivity a = open(list, 0);
        sync(a, 2);
        menu(a, 0);
        Intent sms = shadowOf(a).getNextStartedActivity();
        // Each pass builds a new SMS screen from the same intent, with one box checked per pass.
        for (int box : new int[] {R.id.chk_activity_interest, R.id.chk_activity_not_join}) {
            SmsActivity s = Robolectric.buildActivity(SmsActivity.class, sms).setup().get();
            ((EditText) s.findViewById(R.id.sms_content)).setText("周六早上八点集合");
            // Send stays off with text alone; it turns on only once a recipient box is checked.
            assertFalse(s.findViewById(R.id.btn_send).isEnabled());
            s.findViewById(box).performClick();
            assertTrue(((CheckBox) s.findViewById(box)).isChecked());
            assertTrue(s.findViewById(R.id.btn_send).isEnabled());
            // Cleared before each send, so the toast read after the loop comes from the second
            // send.
            ShadowToast.reset();
            s.findViewById(R.id.btn_send).performClick();
            waitFor(s::isFinishing);
        }
        // interested: 李四; nobody said no, which the stand-in refuses with its text
        assertEquals("没有符合条件的接收人", ShadowToast.getTextOfLatestToast());
        // Two sends but one recorded message: the checks below show the recorded one is the
        // interest send.
        assertEquals(1, ChatRig.server.groupRoutes.massSms.size());
        JSONObject sent = ChatRig.server.groupRoutes.massSms.get(0);
        assertEquals("action", sent.getString("type"));
        assertEquals("[2]", sent.getJSONArray("filter").toString());
        assertEquals("[\"13800000002\"]", sent.getJSONArray("to").toString());
    }
    @Test
    public void memberAvatarsComeWhenThePreferenceAsks() throws Exception {
        ListView list = groupList("13800000002");
        byte[] jpeg = ChatRig.jpeg(20, 20);
        // Uploads the JPEG bytes to the image endpoint, then makes the returned src the avatar of
        // 10003, listed second in this group as 王五.
        HttpToolkit up = new HttpToolkit(GlobalUserInfo.IMAGE_URL);
        up.uploadBitmap(jpeg);
        ChatRig.server.accounts.get(10003L).avatar = new JSONObject(up.GetResponse()).getString("src");
        // Saved before the member list opens, so the sync that follows sees the preference.
        ConfigHelper.getInstance(app).saveBooleanKey("download_group_contact_avatar", true);
        GroupContactsListActivity a = open(list, 1);
        sync(a, 2);
        // The avatar arrives after the sync, so this polls until the local image is set; the next
        // line then checks the bytes match the upload exactly.
        waitFor(() -> ((GroupContact) members(a).getItem(1)).getAvatar().getLocalAvatarImage() != null);
        assertArrayEquals(jpeg, ((GroupContact) members(a).getItem(1)).getAvatar().getLocalAvatarImage());
    }
}
