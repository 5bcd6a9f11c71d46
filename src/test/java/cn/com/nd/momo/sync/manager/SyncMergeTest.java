/*
 * Runs two-way contact and group sync against an in-process HTTP server that keeps contacts and
 * groups in maps. The Robolectric contacts provider serves as the phone address book. Each test
 * seeds phone rows through the ContentResolver and server rows through ContactServer.put, then
 * calls SyncManager.sync one or more times. It then checks the server maps, the app's contact and
 * category managers and the phone's managers. setUp points GlobalUserInfo.API at the server before
 * any sync and tearDown puts the old value back. The server logs every request as "METHOD path" so
 * a test can count the uploads, updates and deletes a later sync makes.
 */
package cn.com.nd.momo.sync.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.nd.momo.activity.GlobalContactList;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.sync.LocalContactsManager;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.im.ChatRig;
import stubprovider.ContactsProvider;

/**
 * Contact sync both ways. Phone contacts go up, server contacts come down to the app database
 * and the phone, a second sync changes nothing, edits on the phone and deletes on the server
 * follow, and a contact saved in the app reaches all three.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncMergeTest {

    /** Stand-in for the contact and contact-group endpoints, state in memory. */
    static class ContactServer {
        /**
         * TreeMap keeps ids in ascending order, so /contact.json lists them sorted and lastKey
         * gives the highest id.
         */
        final Map<Long, JSONObject> contacts = new TreeMap<Long, JSONObject>();
        final Map<Long, String> groups = new TreeMap<Long, String>();
        /**
         * Tests clear this list between syncs so count sees only the requests of the later sync.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * One counter serves both groups and contacts and is pre-incremented, so the first new id
         * is 101; a contact seeded at id 7 never clashes with it.
         */
        private long nextId = 100;
        /**
         * Pre-incremented on every put, so each write gets a larger modified_at than any before it
         * (first 1001).
         */
        private long clock = 1000;
        private final HttpServer http;

        ContactServer() throws IOException {
            // Port 0 lets the system pick a free port on the loopback address; url reads the
            // chosen port back.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::serve);
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        /**
         * Builds the stored record from scratch and replaces any earlier one under the same id, so
         * an update keeps only the fields it sends. Missing scalars become "" and missing arrays
         * become empty. formatted_name joins family and given names with no space; for example,
         * "Wang" and "Wu" give "WangWu".
         */
        JSONObject put(long id, JSONObject in) throws JSONException {
            JSONObject c = new JSONObject().put("id", id);
            for (String k : new String[] { "family_name", "given_name", "nickname", "birthday", "avatar",
                    "organization", "department", "title", "note" }) {
                c.put(k, in.optString(k));
            }
            c.put("formatted_name", in.optString("family_name") + in.optString("given_name"));
            c.put("favorited", in.optBoolean("favorited")).put("friend_user_id", 0).put("pending_user_id", 0);
            for (String k : new String[] { "contact_group_ids", "emails", "tels", "urls", "ims", "events",
                    "relations", "addresses" }) {
                c.put(k, in.optJSONArray(k) == null ? new JSONArray() : in.optJSONArray(k));
            }
            c.put("modified_at", ++clock);
            contacts.put(id, c);
            return c;
        }

        /**
         * Handles one request at a time and dispatches on the exact path or its prefix. A
         * JSONException from any branch becomes a 400 with the message in the error text.
         */
        private synchronized void serve(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            calls.add(ex.getRequestMethod() + " " + path);
            int status = 200;
            Object reply;
            try {
                String body = IOUtils.toString(ex.getRequestBody(), "UTF-8");
                // An empty or non-JSON body becomes an empty object, so optString lookups give ""
                // rather than throwing.
                JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
                // A comma-joined "ids" value such as "101,102" splits into two ids; an absent or
                // empty value gives none.
                String[] ids = in.optString("ids").isEmpty() ? new String[0] : in.optString("ids").split(",");
                if (path.equals("/contact_group.json")) {
                    JSONArray a = new JSONArray();
                    for (Map.Entry<Long, String> g : groups.entrySet()) {
                        // contact_count is always 0; only ids and names matter to the sync.
                        a.put(new JSONObject().put("id", g.getKey()).put("name", g.getValue()).put("contact_count", 0));
                    }
                    reply = a;
                } else if (path.equals("/contact_group/create.json")) {
                    groups.put(++nextId, in.getString("name"));
                    reply = new JSONObject().put("id", nextId);
                } else if (path.startsWith("/contact_group/destroy/")) {
                    // Strips every non-digit from the path to get the group id, for example
                    // "/contact_group/destroy/105.json" gives 105.
                    groups.remove(Long.valueOf(path.replaceAll("\\D", "")));
                    reply = new JSONObject();
                } else if (path.equals("/contact.json")) {
                    JSONArray a = new JSONArray();
                    for (JSONObject c : contacts.values()) {
                        // The listing carries only id and modified_at; full records are fetched
                        // through show_batch.
                        a.put(new JSONObject().put("id", c.getLong("id")).put("modified_at", c.getLong("modified_at")));
                    }
                    reply = a;
                } else if (path.equals("/contact/show_batch.json")) {
                    JSONArray a = new JSONArray();
                    for (String id : ids) {
                        a.put(contacts.get(Long.valueOf(id)));
                    }
                    reply = a;
                } else if (path.equals("/contact/create_batch.json")) {
                    // Each entry under "data" is keyed by the client's own key and gets a fresh
                    // server id. The reply maps that same key to status 201, the id and
                    // modified_at.
                    JSONObject data = in.getJSONObject("data"), r = new JSONObject();
                    for (java.util.Iterator<String> keys = data.keys(); keys.hasNext();) {
                        String key = keys.next();
                        JSONObject c = put(++nextId, data.getJSONObject(key));
                        r.put(key, new JSONObject().put("status", 201).put("id", nextId)
                                .put("modified_at", c.getLong("modified_at")));
                    }
                    reply = r;
                } else if (path.startsWith("/contact/update/")) {
                    // The id comes from the path digits as for group destroy; an id no longer held
                    // answers 409 instead of recreating it.
                    long id = Long.valueOf(path.replaceAll("\\D", ""));
                    if (contacts.containsKey(id)) {
                        reply = new JSONObject().put("modified_at", put(id, in).getLong("modified_at"));
                    } else {
                        status = 409;
                        reply = new JSONObject().put("error", "409:gone");
                    }
                } else if (path.equals("/contact/destroy_batch.json")) {
                    JSONArray a = new JSONArray();
                    for (String id : ids) {
                        // Answers per id in request order: 200 when a record was removed, 404 when
                        // there was none.
                        a.put(new JSONObject().put("status", contacts.remove(Long.valueOf(id)) != null ? 200 : 404));
                    }
                    reply = a;
                } else {
                    status = 404;
                    reply = new JSONObject().put("error", "404:" + path);
                }
            } catch (JSONException e) {
                status = 400;
                reply = "{\"error\":\"400:" + e.getMessage() + "\"}";
            }
            // The length is fixed before the body is written, as sendResponseHeaders needs it up
            // front.
            byte[] out = reply.toString().getBytes("UTF-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }

        /**
         * Matches by prefix, so "POST /contact/update" counts every update/<id> call.
         */
        int count(String prefix) {
            int n = 0;
            for (String call : calls) {
                n += call.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }

        void stop() {
            http.stop(0);
        }
    }

    private ContactServer server;
    private String savedApi;
    private ContentResolver resolver;

    @Before
    public void setUp() throws IOException {
        // Set first, since the resolver and the network setup below both come from this context.
        GlobalUserInfo.mAppContext = RuntimeEnvironment.getApplication();
        resolver = GlobalUserInfo.mAppContext.getContentResolver();
        // Sync runs only with a named network.
        ChatRig.connectWifi(GlobalUserInfo.mAppContext);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        server = new ContactServer();
        // Kept so tearDown can restore the API base that other tests rely on.
        savedApi = GlobalUserInfo.API;
        GlobalUserInfo.API = server.url();
    }

    @After
    public void tearDown() {
        GlobalUserInfo.API = savedApi;
        server.stop();
    }

    /** A contact as the phone's own address book app writes it: types, no labels. */
    private long phoneContact(String family, String given, String number, int type, long groupId) {
        // Inserts an empty raw contact, then attaches a name row, a phone row with only a type,
        // and, when groupId is above 0, a group membership row. It returns the raw id, which tests
        // use to edit that contact's phone row later.
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, raw);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // The display name joins family and given names with a space, unlike the server's
        // formatted_name.
        name.put(StructuredName.DISPLAY_NAME, family + " " + given);
        name.put(StructuredName.FAMILY_NAME, family);
        name.put(StructuredName.GIVEN_NAME, given);
        resolver.insert(Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, raw);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, type);
        resolver.insert(Data.CONTENT_URI, phone);
        if (groupId > 0) {
            ContentValues member = new ContentValues();
            member.put(Data.RAW_CONTACT_ID, raw);
            member.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            member.put(GroupMembership.GROUP_ROW_ID, groupId);
            resolver.insert(Data.CONTENT_URI, member);
        }
        return raw;
    }

    private void serverContact(long id, String family, String given, String tel) throws JSONException {
        // Each server contact gets one cell number and one work email built from the given name.
        server.put(id, new JSONObject().put("family_name", family).put("given_name", given)
                .put("tels", new JSONArray().put(new JSONObject().put("type", "cell").put("value", tel)))
                .put("emails", new JSONArray().put(new JSONObject().put("type", "work").put("value", given + "@mail.example"))));
    }

    /**
     * Returns the first contact whose first name matches, or null.
     */
    private static Contact byFirstName(List<Contact> contacts, String firstName) {
        for (Contact c : contacts) {
            if (firstName.equals(c.getFirstName())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Searches the server's stored records by given_name and returns the first match or null.
     */
    private JSONObject serverByGivenName(String given) {
        for (JSONObject c : server.contacts.values()) {
            if (given.equals(c.optString("given_name"))) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void mergesBothWaysAndASecondSyncChangesNothing() throws Exception {
        ContentValues group = new ContentValues();
        group.put(Groups.TITLE, "Friends");
        // The provider's new group row id is what the membership row refers to.
        long friends = ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, group));
        // The mobile phone type must reach the server as "cell" and the home type as "home".
        phoneContact("Zhang", "San", "13800000001", Phone.TYPE_MOBILE, friends);
        phoneContact("Li", "Si", "13800000002", Phone.TYPE_HOME, 0);
        serverContact(7, "Wang", "Wu", "13900000003");
        // With two phone contacts and one server contact, one sync should leave three on every
        // side.
        SyncManager.getInstance().sync("1");

        // Up: both phone contacts, with their labels and group, and the group itself.
        assertEquals(3, server.contacts.size());
        assertTrue(server.groups.containsValue("Friends"));
        JSONObject zhang = serverByGivenName("San");
        assertEquals("13800000001", zhang.getJSONArray("tels").getJSONObject(0).getString("value"));
        assertEquals("cell", zhang.getJSONArray("tels").getJSONObject(0).getString("type"));
        assertEquals(1, zhang.getJSONArray("contact_group_ids").length());
        assertEquals("Friends", server.groups.get(zhang.getJSONArray("contact_group_ids").getLong(0)));
        assertEquals("home", serverByGivenName("Si").getJSONArray("tels").getJSONObject(0).getString("type"));

        // Down: the server contact is in the app database and on the phone.
        List<Contact> momo = MoMoContactsManager.getInstance().getAllContactsList();
        assertEquals(3, momo.size());
        // A phone contact id above 0 shows the downloaded contact was also written to the phone
        // and linked.
        assertTrue(byFirstName(momo, "Wu").getPhoneCid() > 0);
        List<Contact> phone = LocalContactsManager.getInstance().getAllContactsList();
        assertEquals(3, phone.size());
        Contact wu = byFirstName(phone, "Wu");
        assertEquals("[13900000003]", wu.getPhoneList().toString());
        assertEquals("[cell]", wu.getPhoneLabelList().toString());
        assertEquals("[Wu@mail.example]", wu.getEmailList().toString());
        assertEquals("[work]", wu.getEmailLabelList().toString());

        // The contacts tab's list, in pinyin order; name and number lookups.
        GlobalContactList.getInstance().loadDisplayContactList();
        List<Contact> shown = GlobalContactList.getInstance().getContactList();
        assertEquals(3, shown.size());
        // The list is sorted by pinyin of the formatted names (no space), so "LiSi" comes first
        // and "ZhangSan" last.
        assertEquals("LiSi", shown.get(0).getFormatName());
        assertEquals("ZhangSan", shown.get(2).getFormatName());
        // The lookup must still match a stored number when it is given with the +86 prefix.
        assertEquals("Zhang San", GlobalContactList.getInstance().getContactNameByMobile("+8613800000001"));
        assertEquals("San", MoMoContactsManager.getInstance().getContactByPhoneNumber("13800000001").getFirstName());
        assertNull(MoMoContactsManager.getInstance().getContactByPhoneNumber("10000"));

        // Nothing changed: no upload, no delete, no duplicate on either side.
        server.calls.clear();
        SyncManager.getInstance().sync("1");
        // The sum is zero only if none of the four contact POST kinds was sent.
        assertEquals(0, server.count("POST /contact/create_batch") + server.count("POST /contact/update")
                + server.count("POST /contact/destroy") + server.count("POST /contact/show_batch"));
        assertEquals(3, LocalContactsManager.getInstance().getAllContactsList().size());
        assertEquals(3, MoMoContactsManager.getInstance().getAllContactsList().size());
        assertEquals(3, server.contacts.size());
    }

    @Test
    public void phoneEditsGoUpAndServerDeletesComeDown() throws Exception {
        long zhang = phoneContact("Zhang", "San", "13800000001", Phone.TYPE_MOBILE, 0);
        serverContact(7, "Wang", "Wu", "13900000003");
        SyncManager.getInstance().sync("1");
        assertEquals(2, LocalContactsManager.getInstance().getAllContactsList().size());

        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "13800000009");
        // Selects the phone row by raw contact id and mimetype, so only that contact's number
        // changes.
        resolver.update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(zhang), Phone.CONTENT_ITEM_TYPE });
        // Removed straight from the map, so the server sends no request; the next sync only sees
        // the id missing from /contact.json.
        server.contacts.remove(7L);
        SyncManager.getInstance().sync("1");

        // The edited number must go up as exactly one update of the existing record.
        assertEquals(1, server.count("POST /contact/update/"));
        assertEquals("13800000009",
                serverByGivenName("San").getJSONArray("tels").getJSONObject(0).getString("value"));
        List<Contact> phone = LocalContactsManager.getInstance().getAllContactsList();
        assertEquals(1, phone.size());
        assertEquals("San", phone.get(0).getFirstName());
        List<Contact> momo = MoMoContactsManager.getInstance().getAllContactsList();
        assertEquals(1, momo.size());
        assertEquals("[13800000009]", momo.get(0).getPhoneList().toString());

        // Edited again after the server lost it: it goes up anew and stays on the phone.
        number.put(Phone.NUMBER, "13800000008");
        // With the server now empty, any update to the old id would answer 409; the asserts
        // require the contact to be uploaded again and to stay on the phone.
        resolver.update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(zhang), Phone.CONTENT_ITEM_TYPE });
        server.contacts.clear();
        SyncManager.getInstance().sync("1");
        assertEquals(1, LocalContactsManager.getInstance().getAllContactsList().size());
        assertEquals("13800000008",
                serverByGivenName("San").getJSONArray("tels").getJSONObject(0).getString("value"));
        assertEquals(1, MoMoContactsManager.getInstance().getAllContactsList().size());
    }

    @Test
    public void aNamelessPhoneContactLeavesTheNextOneLinked() throws Exception {
        // A contact with empty names is added first so the test shows it does not shift the link
        // of the named one after it.
        phoneContact("", "", "13800000005", Phone.TYPE_MOBILE, 0);
        phoneContact("Zhang", "San", "13800000001", Phone.TYPE_MOBILE, 0);
        SyncManager.getInstance().sync("1");
        // Only the named contact goes to the server and the app, while the phone keeps both.
        assertEquals(1, server.contacts.size());
        assertEquals(1, MoMoContactsManager.getInstance().getAllContactsList().size());
        assertEquals(2, LocalContactsManager.getInstance().getAllContactsList().size());
    }

    @Test
    public void phoneGroupDeletesReachTheServer() throws Exception {
        ContentValues group = new ContentValues();
        group.put(Groups.TITLE, "Friends");
        // The same ContentValues is reused, with only the title changed for the second group.
        long friends = ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, group));
        group.put(Groups.TITLE, "Family");
        long family = ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, group));
        SyncManager.getInstance().sync("1");
        assertEquals(2, server.groups.size());

        // The lower group, then the last one: each is deleted on the server and not written back.
        resolver.delete(Groups.CONTENT_URI, Groups._ID + "=?", new String[] { String.valueOf(friends) });
        SyncManager.getInstance().sync("1");
        assertEquals("[Family]", server.groups.values().toString());
        resolver.delete(Groups.CONTENT_URI, Groups._ID + "=?", new String[] { String.valueOf(family) });
        SyncManager.getInstance().sync("1");
        assertTrue(server.groups.isEmpty());
        assertTrue(LocalCategoryManager.getInstance().getCategoryList().isEmpty());
    }

    @Test
    public void serverGroupDeletesReachAppAndPhone() throws Exception {
        ContentValues group = new ContentValues();
        group.put(Groups.TITLE, "Friends");
        resolver.insert(Groups.CONTENT_URI, group);
        group.put(Groups.TITLE, "Family");
        resolver.insert(Groups.CONTENT_URI, group);
        SyncManager.getInstance().sync("1");
        assertEquals(2, server.groups.size());

        // The server drops its group with the highest id: it leaves the app and the phone.
        server.groups.remove(((TreeMap<Long, String>) server.groups).lastKey());
        SyncManager.getInstance().sync("1");
        assertEquals(1, server.groups.size());
        assertEquals(1, MoMoCategoryManager.getInstance().getCategoryList().size());
        assertEquals(1, LocalCategoryManager.getInstance().getCategoryList().size());
    }

    @Test
    public void savedAndDeletedContactsReachServerAppAndPhone() throws Exception {
        Contact contact = new Contact();
        contact.setFormatName("赵六");
        contact.getPhoneList().add("13700000004");
        contact.getPhoneLabelList().add("cell");
        // "1" saves to the server, the app database and the phone; the "2" call below saves to the
        // phone only.
        assertTrue(ContactSyncManager.getInstance().saveContact("1", contact));

        JSONObject up = serverByGivenName("赵六");
        assertNotNull(up);
        Contact saved = MoMoContactsManager.getInstance().getContactById(up.getLong("id"));
        assertEquals("赵六", saved.getFormatName());
        // The saved contact must carry the phone contact id of the row written to the phone, and
        // that id must resolve to a phone contact.
        assertTrue(saved.getPhoneCid() > 0);
        assertEquals(saved.getPhoneCid(), LocalContactsManager.getInstance().getAllContactsList().get(0).getPhoneCid());
        assertTrue(LocalContactsManager.getInstance().getContactId(saved.getPhoneCid()) > 0);

        // Phone only: nothing goes to the server.
        Contact local = new Contact();
        local.setFormatName("孙七");
        assertTrue(ContactSyncManager.getInstance().saveContact("2", local));
        assertEquals(1, server.contacts.size());
        assertEquals(2, LocalContactsManager.getInstance().getAllContactsList().size());

        // One call must remove the contact from the server, the app database and the phone.
        assertTrue(ContactSyncManager.getInstance().deleteServerMoMoAndLocalContact(saved));
        assertTrue(server.contacts.isEmpty());
        assertNull(MoMoContactsManager.getInstance().getContactById(up.getLong("id")));
        List<Contact> phone = LocalContactsManager.getInstance().getAllContactsList();
        assertEquals(1, phone.size());
        // The one phone contact left must be the phone-only one, not the deleted one.
        assertFalse("赵六".equals(phone.get(0).getFormatName()));
    }
}
