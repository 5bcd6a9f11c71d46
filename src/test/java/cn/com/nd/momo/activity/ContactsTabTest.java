/*
 * Drives the contacts tab as MainActivity hosts it under Robolectric, signed in as account 10001
 * against a StubServer that each test starts and stops. setUp starts the server, marks the global
 * contact list dirty, maps a ContactsProvider onto the contacts authority, logs in through
 * LoginActivity, stores sync mode "1" and builds MainActivity, then takes the ContactsListActivity
 * out of its tab host. The helpers read rows through the adapter the ListView wraps, keep only the
 * rows with positive IDs as address book entries, and compare them with the contacts the server
 * holds for the account. The tests cover adding, syncing, deleting, searching, the letter index,
 * fixed rows, sync modes, pickers, received cards, groups and a card refresh that overlaps a page
 * resume.
 */
package cn.com.nd.momo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static cn.com.nd.momo.im.ChatRig.next;
import static cn.com.nd.momo.im.ChatRig.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.com.nd.momo.R;
import cn.com.nd.momo.adapters.ContactItemExpandableListAdapter;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.manager.MyDatabaseHelper;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import example.ShadowLocalActivityManager;
import stubprovider.ContactsProvider;
import stubserver.StubServer;

/** The contacts tab as MainActivity hosts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalActivityManager.class, ShadowLocalActivityManager.RealTabHost.class,
        ShadowLocalActivityManager.RealTabSpec.class, ShadowLocalActivityManager.RealTabActivity.class})
public class ContactsTabTest {
    // Static so the static onServer helper can reach it; setUp assigns a new server before each
    // test and stopServer stops it after, so only one test's server runs at a time.
    private static StubServer server;
    // Adapter positions of the two fixed rows that come before the address book rows; tap adds the
    // header count to them before clicking.
    private static final int ASSISTANT = 0, OWN_CARD = 1;
    private Application app;
    private MainActivity main;
    private ContactsListActivity page;

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Started first because the login and the MainActivity built below both run against it.
        server = ChatRig.startServer();
        app = RuntimeEnvironment.getApplication();
        // a new process: the address book is read again from the (new) app database
        GlobalContactList.setContactDataDirty(true);
        GlobalUserInfo.setAppContext(app);
        // The two-way sync and the card lookups need an active network; syncModes later sets the
        // active network to null to reach the branch that refuses to sync.
        ChatRig.connectWifi(app);
        // The app's reads and writes of the system address book land in this ContactsProvider,
        // which is registered under ContactsContract.AUTHORITY.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // typeLogin fills in the mobile and password and submits; the login screen finishing is
        // the sign that the login went through, which is why the next line waits for it.
        LoginActivity login = ChatRig.typeLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                "13800000001", "123456");
        waitFor(login::isFinishing);
        // two-way sync, as chosen on the sync settings screen
        ConfigHelper.getInstance(app).saveKey("sync_mode", "1");
        // Without the commit the key would not be stored before MainActivity is built, and the
        // contacts page would start in another sync mode.
        ConfigHelper.getInstance(app).commit();
        // setup() runs create, start and resume, so the tab host has already created its child
        // activities when the next line asks for one.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The contacts page is a child of the LocalActivityManager, looked up by the contacts tab
        // label, which serves as its ID.
        page = (ContactsListActivity) main.getLocalActivityManager().getActivity(main.getString(R.string.tab_txt_contacts));
    }

    // The ListView has header views, so its adapter is a HeaderViewListAdapter; unwrapping it
    // reaches the ContactItemExpandableListAdapter, whose positions leave the headers out.
    private ContactItemExpandableListAdapter adapter() {
        ListView list = (ListView) page.findViewById(R.id.listContacts);
        return (ContactItemExpandableListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The address book rows of the list, after the assistant, own card and robot rows. */
    private List<String> listed() {
        ContactItemExpandableListAdapter adapter = adapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only rows with a positive item ID count as address book entries; the assistant, own
            // card and robot rows fail this test, so two synced contacts give a list of two
            // whatever the number of fixed rows.
            if (adapter.getItemId(i) > 0) {
                names.add(((Contact) adapter.getItem(i)).getFormatName());
            }
        }
        return names;
    }

    /** The names in the account's address book on the stand-in. */
    static List<String> onServer(long uid) {
        List<String> names = new ArrayList<String>();
        // The order of the names is the order in which this map yields the account's contacts;
        // addSyncListAndDelete expects that to be the order the contacts were created in (李四, 王五,
        // then the added ones).
        for (JSONObject c : server.contactsOf(server.accounts.get(uid)).values()) {
            // optString returns an empty string when a contact has no formatted_name, so such a
            // contact still adds an entry.
            names.add(c.optString("formatted_name"));
        }
        return names;
    }

    /** Taps the sync button and waits for the list to show that many contacts. */
    private void sync(int contacts) throws InterruptedException {
        page.findViewById(R.id.btn_contact_sync).performClick();
        // joinSync waits for the sync thread, but the list can refresh after that, so the count is
        // waited for separately.
        ChatRig.joinSync();
        // The count is of address book rows only, as listed() returns them, so sync(2) means the
        // two server contacts and sync(4) those two plus two added locally.
        waitFor(() -> listed().size() == contacts);
    }

    private void add(String name, String mobile) throws InterruptedException {
        page.findViewById(R.id.btn_contact_add).performClick();
        // next returns the activity the tap started, so the form filled in below belongs to the
        // screen the add button opened.
        AddContactActivity add = next(AddContactActivity.class);
        ((EditText) add.findViewById(R.id.text_add_contact_name)).setText(name);
        ((EditText) add.findViewById(R.id.text_add_contact_mobile)).setText(mobile);
        add.findViewById(R.id.btn_add_contact_submit).performClick();
        // Waiting for the form to close only means the contact was saved locally; it reaches the
        // server with the next sync, as addSyncListAndDelete shows.
        waitFor(add::isFinishing);
    }

    /** Taps the list row: the adapter's position after the header. */
    private void tap(int position) {
        ListView list = (ListView) page.findViewById(R.id.listContacts);
        // performItemClick counts the header views in its position; with one header, adapter
        // position 1 becomes list position 2.
        int p = list.getHeaderViewsCount() + position;
        // The item ID is read from the list's own (wrapping) adapter at the same list position, as
        // a real click would pass it.
        list.performItemClick(null, p, list.getAdapter().getItemId(p));
    }

    private int rowOf(String name) {
        // The fixed app rows come first and the address book rows follow in listed() order, so a
        // name's adapter position is the app row count plus its index; the name must be listed.
        return adapter().getAppCount() + listed().indexOf(name);
    }

    @Test
    public void addSyncListAndDelete() throws Exception {
        add("赵六", "13900000006");
        add("陈七", "13900000007");
        // The account already has two contacts on the server, so after the two local additions the
        // sync brings the list to four.
        sync(4);
        // The list is ordered by the pinyin of the names (Chen, Li, Wang, Zhao), while the server
        // keeps the creation order checked on the next line.
        assertEquals(List.of("陈七", "李四", "王五", "赵六"), listed());
        assertEquals(List.of("李四", "王五", "赵六", "陈七"), onServer(10001));
        // The count label is the number followed by the unit and contact strings, so it counts
        // only the four address book rows.
        assertEquals("4" + app.getString(R.string.txt_unit_ge) + app.getString(R.string.txt_contact),
                ((TextView) page.findViewById(R.id.txt_contact_list_count)).getText().toString());
        ListView list = (ListView) page.findViewById(R.id.listContacts);
        // The long press has to be sent to the list position (header count plus adapter row) so
        // that the context menu works on 陈七's row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + rowOf("陈七"), 0);
        // The item chosen here raises a confirmation dialog; the contact goes only when its
        // positive button is pressed.
        page.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 8));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> listed().size() == 3);
        assertEquals(List.of("李四", "王五", "赵六"), listed());
        // The deletion reaches the server without another sync, as the server list already lacks
        // 陈七.
        assertEquals(List.of("李四", "王五", "赵六"), onServer(10001));
    }

    @Test
    public void searchLetterBarAndFixedRows() throws Exception {
        sync(2);
        EditText search = (EditText) page.findViewById(R.id.txt_search);
        // "ww" matches the pinyin initials of 王五 (Wang Wu) and the next search matches the full
        // pinyin of 李四, so the filter accepts both forms.
        search.setText("ww");
        assertEquals(List.of("王五"), listed());
        search.setText("lisi");
        assertEquals(List.of("李四"), listed());
        // On the contacts page Back first clears the search box and restores the whole list, as
        // the two checks below show.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", search.getText().toString());
        assertEquals(List.of("李四", "王五"), listed());
        // The letter index points at the adapter position of the first contact under that letter;
        // a letter with no contact, such as A here, gives -1.
        assertEquals(rowOf("李四"), adapter().getPositionByIndexerLetter("L"));
        assertEquals(-1, adapter().getPositionByIndexerLetter("A"));
        // The assistant row opens a chat intent rather than a contact page; its user JSON carries
        // the ID checked on the next line.
        tap(ASSISTANT);
        Intent im = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactFragmentActivity.ACTION_IM, im.getAction());
        assertEquals("353", new JSONObject(im.getStringExtra(ContactFragmentActivity.EXTRA_USER)).getString("id"));
        tap(OWN_CARD);
        im = shadowOf(app).getNextStartedActivity();
        // The own card row opens a chat with the signed-in account itself, 10001.
        assertEquals("10001", new JSONObject(im.getStringExtra(ContactFragmentActivity.EXTRA_USER)).getString("id"));
    }

    @Test
    public void contactPageShowsTheMemberBehindTheNumber() throws Exception {
        sync(2);
        tap(rowOf("李四"));
        ContactInfoActivity info = next(ContactInfoActivity.class);
        assertEquals("李四", ((TextView) info.findViewById(R.id.txt_name)).getText().toString());
        // The registered mobile row appears only after the page has looked up the account behind
        // the number, so the test waits for the view to exist before reading it.
        waitFor(() -> info.findViewById(R.id.txt_card_register_mobile) != null);
        assertEquals("注册手机号：13800000002",
                ((TextView) info.findViewById(R.id.txt_card_register_mobile)).getText().toString());
        // The conversation goes to account 10002, the member registered under 李四's number, not to
        // the address book entry.
        info.findViewById(R.id.layout_begin_conversation).performClick();
        Intent im = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactFragmentActivity.ACTION_IM, im.getAction());
        assertEquals("10002", new JSONObject(im.getStringExtra(ContactFragmentActivity.EXTRA_USER)).getString("id"));
    }
    @Test
    public void syncModes() throws Exception {
        ConfigHelper config = ConfigHelper.getInstance(app);
        // first-time lead: the accounts were never imported, so the account choice comes first
        config.saveKey("sync_mode", "2");
        config.commit();
        page.findViewById(R.id.btn_contact_sync).performClick();
        Intent bind = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountBindingActivity.class.getName(), bind.getComponent().getClassName());
        assertTrue(bind.getBooleanExtra(AccountBindingActivity.FIRST_SYNC_AFTER_LOGIN, false));
        assertEquals(0, listed().size());
        // the account is chosen: two-way from now on, and a full server sync
        ReflectionHelpers.callInstanceMethod(page, "onActivityResult", ClassParameter.from(int.class, 500),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        // Choosing the account switches the stored mode to two-way and records that accounts were
        // imported, then starts a full sync.
        assertEquals("1", config.loadKey("sync_mode"));
        assertTrue(config.loadBooleanKey("import_accounts", false));
        // joinSync returns the sync thread it waited for; the last check compares it with the
        // thread GlobalUserInfo still holds.
        Thread sync = ChatRig.joinSync();
        waitFor(() -> listed().size() == 2);
        // two-way needs a network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.findViewById(R.id.btn_contact_sync).performClick();
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
        // With no network the tap only shows the toast, so GlobalUserInfo.mSyncThread still holds
        // the earlier thread and no new sync was started.
        assertEquals(sync, ReflectionHelpers.getStaticField(GlobalUserInfo.class, "mSyncThread"));
    }

    @Test
    public void searchAndPickContacts() throws Exception {
        sync(2);
        // In dialer-add mode the search screen returns one picked contact as its result instead of
        // opening it.
        Intent pick = new Intent(app, SearchContactActivity.class).putExtra(SearchContactActivity.TYPE_SEARCH,
                SearchContactActivity.TYPE_SEARCH_FOR_DIALER_ADD);
        SearchContactActivity search = Robolectric.buildActivity(SearchContactActivity.class, pick).setup().get();
        ((EditText) search.findViewById(R.id.txt_search)).setText("wu");
        ListView rows = search.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The returned phone ID is a key of GlobalContactList's contact map, which is how the next
        // line finds the picked contact's name.
        long id = shadowOf(search).getResultIntent().getLongExtra(SearchContactActivity.RETURN_PHONE_ID, 0);
        assertEquals("王五", GlobalContactList.getInstance().getContactMap().get(id).getFormatName());

        Intent several = new Intent(app, MemberSelectActivity.class).putExtra(MemberSelectActivity.ACTIVITY_TYPE,
                MemberSelectActivity.TYPE_FOR_MO_SHARE);
        MemberSelectActivity select = Robolectric.buildActivity(MemberSelectActivity.class, several).setup().get();
        ((EditText) select.findViewById(R.id.txt_search)).setText("li");
        rows = select.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        assertEquals(List.of(rows.getAdapter().getItemId(0)),
                ((ContactItemExpandableListAdapter) rows.getAdapter()).getSelectedPhoneCid());
        select.findViewById(R.id.btn_category_member_add_or_del).performClick();
        assertTrue(select.isFinishing());
        // With type 0 the member picker finishes during setup, as the next line checks.
        several.putExtra(MemberSelectActivity.ACTIVITY_TYPE, 0);
        assertTrue(Robolectric.buildActivity(MemberSelectActivity.class, several).setup().get().isFinishing());
    }

    @Test
    public void receivedContactCardIsShownAndSaved() throws Exception {
        // The card has the same shape as the server's contacts (formatted_name, tels, emails, ims)
        // and goes to the page as a JSON string extra.
        JSONObject card = new JSONObject("{\"formatted_name\":\"周八\",\"family_name\":\"周\",\"given_name\":\"八\","
                + "\"tels\":[{\"type\":\"cell\",\"value\":\"13900000008\",\"pref\":\"1\"}],"
                + "\"emails\":[{\"type\":\"work\",\"value\":\"zhou@example.com\"}],\"ims\":[]}");
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class,
                new Intent(app, ContactDetailsActivity.class).putExtra("contact", card.toString())).setup().get();
        assertEquals("周八", ((TextView) details.findViewById(R.id.txt_name)).getText().toString());
        // The phone row is an included layout, so the number is read from the txt_value inside
        // that row.
        TextView phone = (TextView) details.findViewById(R.id.contact_details_phone_item).findViewById(R.id.txt_value);
        assertEquals("13900000008", phone.getText().toString());
        details.findViewById(R.id.btn_save_contact).performClick();
        waitFor(details::isFinishing);
        // Saving sends the card to the server directly: no sync ran in this test, yet 周八 follows
        // the two contacts the account starts with.
        assertEquals(List.of("李四", "王五", "周八"), onServer(10001));
    }

    @Test
    public void groupListOpensTheGroupPage() throws Exception {
        ((RadioButton) ((RadioGroup) page.findViewById(R.id.radio_button_group)).getChildAt(1)).setChecked(true);
        ListView groups = (ListView) page.findViewById(R.id.listGroups);
        // The group list loads in the background, so the test waits for a first row before it
        // clicks.
        waitFor(() -> groups.getAdapter().getCount() > 0);
        // Choosing the groups button hides the contacts list rather than showing both.
        assertEquals(View.GONE, page.findViewById(R.id.listContacts).getVisibility());
        groups.performItemClick(null, 0, 0);
        Group_Fragment_Activity group = next(Group_Fragment_Activity.class);
        assertEquals("同学会", ((TextView) group.findViewById(R.id.txt_group_contacts_group_name)).getText().toString());
    }

    /** Back on a contact page while the Wi-Fi refresh of its unactivated cards runs: that refresh still asks for each card. */
    @Test
    public void unactivatedCardsRefreshGoesOnWhenThePageResumes() throws Exception {
        // a contact with two numbers whose cached cards are of users not yet activated (status 1)
        Contact two = new Contact();
        two.setContactId(900);
        two.setFormatName("李王");
        two.setLastName("李");
        two.setFirstName("王");
        for (String mobile : new String[] {"13800000002", "13800000003"}) {
            two.getPhoneList().add(mobile);
            two.getPhoneLabelList().add("cell");
            // The number's last digit picks the account: …02 belongs to 10002 and …03 to 10003.
            long uid = mobile.endsWith("2") ? 10002 : 10003;
            ContentValues row = new ContentValues();
            row.put("mobile", mobile);
            row.put("uid", uid);
            row.put("card", new JSONObject().put("id", uid).put("mobile", mobile).put("status", 1).toString());
            row.put("cached_at", System.currentTimeMillis());
            // The cached card goes into the app's user_card table before the page opens, so the
            // page finds a cached card with status 1 for each number and refreshes it.
            MyDatabaseHelper.getInstance().replace("user_card", null, row);
        }
        // The contact, with ID 900, is added to the address book that ContactInfoActivity reads by
        // CONTACT_ID below.
        MoMoContactsManager.getInstance().batchAddContacts(new ArrayList<Contact>(List.of(two)));
        // the card lookups wait until the page has resumed
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        AtomicInteger answered = new AtomicInteger();
        // The original route is read through reflection so that the replacement can still answer
        // with the server's normal reply once it is released.
        Map<String, StubServer.Handler> routes = ReflectionHelpers.getField(server, "routes");
        StubServer.Handler byMobile = routes.get("POST /card/mobile.json");
        server.route("POST /card/mobile.json", req -> {
            asked.countDown();
            go.await();
            try {
                return byMobile.handle(req);
            } finally {
                // Counted in finally, so a lookup whose handler throws still counts and the wait
                // below still ends.
                answered.incrementAndGet();
            }
        });
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a background thread would not fail the test by itself, so the default
        // handler keeps it for the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            ActivityController<ContactInfoActivity> info = Robolectric.buildActivity(
                    ContactInfoActivity.class, new Intent(app, ContactInfoActivity.class)
                            .putExtra(ContactInfoActivity.CONTACT_ID, 900L)).setup();
            // The pause and resume must happen while the first lookup is still held; otherwise the
            // overlap under test never happens.
            assertTrue(asked.await(20, TimeUnit.SECONDS));
            info.pause().resume();
            go.countDown();
            // the first page's refresh and the resumed page's each ask for both cards
            waitFor(() -> crash[0] != null || answered.get() >= 4);
            assertEquals(null, crash[0]);
        } finally {
            // The earlier handler is put back even when an assertion fails, so later tests get the
            // usual behaviour.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
