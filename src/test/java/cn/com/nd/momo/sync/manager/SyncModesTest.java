/*
 * Drives SyncManager through its four sync modes, passed as the strings "1" to "4", and checks
 * three things after each run: the contact count the server returns, the phone's contacts, and the
 * app's own contact store. Each test signs in with ChatRig and starts from the same state. The
 * phone holds one contact of its own, and the server's address book holds the two contacts that
 * the assertions expect. The first test also opens SyncReportActivity to check that the run left
 * one history row counting the additions.
 */
package cn.com.nd.momo.sync.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.activity.SyncReportActivity;
import cn.com.nd.momo.api.sync.LocalContactsManager;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.util.HttpToolkit;

/** The older sync engine's modes against the server stand-in, and the history they leave. */
@RunWith(RobolectricTestRunner.class)
public class SyncModesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The returned Application is the one whose content resolver receives the contact inserts
        // below.
        app = ChatRig.signIn("13800000001");
        // on the phone: one contact of its own
        long raw = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
        // The name row and the phone row both carry the same RAW_CONTACT_ID, so the contacts
        // provider joins them into a single contact with a display name and a mobile number.
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, raw);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "赵六");
        name.put(StructuredName.GIVEN_NAME, "赵六");
        app.getContentResolver().insert(Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, raw);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, "13700000004");
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Data.CONTENT_URI, phone);
    }

    @After
    public void tearDown() {
        // Stops ChatRig's shared server after each test so that the next signIn does not meet a
        // running one.
        ChatRig.server.stop();
    }

    /** The account's address book on the stand-in. */
    private static int serverCount() throws Exception {
        // The query asks for every group with info=0. The reply is a JSON array with one element
        // per contact, so its length is the server's contact count.
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + "/contact.json?contact_group_id=all&info=0");
        // Checking the status first makes a failed request fail here, not later as a JSON parse
        // error.
        assertEquals(200, http.DoGet());
        return new JSONArray(http.GetResponse()).length();
    }

    private static List<String> names(List<Contact> contacts) {
        List<String> out = new ArrayList<String>();
        for (Contact c : contacts) {
            out.add(c.getFormatName());
        }
        // Sorting makes the list comparisons independent of the order each manager returns
        // contacts in.
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void oneWayLeavesTheServerAndShowsInTheHistory() throws Exception {
        // After mode "2" the server still has its two contacts, while the phone gains both of them
        // next to its own and the app's store holds only the server's two.
        SyncManager.getInstance().sync("2");
        assertEquals(2, serverCount());
        assertEquals("[李四, 王五, 赵六]", names(LocalContactsManager.getInstance().getAllContactsList()).toString());
        assertEquals("[李四, 王五]", names(MoMoContactsManager.getInstance().getAllContactsList()).toString());

        SyncReportActivity report = Robolectric.buildActivity(SyncReportActivity.class).setup().get();
        ListAdapter rows = report.getListAdapter();
        // One sync run leaves exactly one history row.
        assertEquals(1, rows.getCount());
        String server = ((TextView) rows.getView(0, null, null).findViewById(R.id.txt_sync_report_server_mod)).getText().toString();
        // The trailing space in the expected text makes the check fail on a count such as 20 that
        // only begins with 2.
        assertTrue(server, server.contains("新增2 "));

        // Two-way afterwards: the phone's own contact, below the ones written down, goes up and stays.
        SyncManager.getInstance().sync("1");
        // The count rises from 2 to 3 because the phone's own contact was uploaded.
        assertEquals(3, serverCount());
        assertEquals("[李四, 王五, 赵六]", names(LocalContactsManager.getInstance().getAllContactsList()).toString());
    }

    @Test
    public void appOnlyThenFirstTwoWay() throws Exception {
        // After mode "3" the phone keeps only its own contact and the server stays at two, so only
        // the app's store receives the server's contacts.
        SyncManager.getInstance().sync("3");
        assertEquals(2, serverCount());
        assertEquals("[赵六]", names(LocalContactsManager.getInstance().getAllContactsList()).toString());
        assertEquals("[李四, 王五]", names(MoMoContactsManager.getInstance().getAllContactsList()).toString());

        // Emptying the app's database first means mode "4" starts with nothing recorded locally.
        // Afterwards the phone, the server and the app store all hold the same three contacts.
        SyncManager.getInstance().emptyAllMoMoDatabase();
        SyncManager.getInstance().sync("4");
        assertEquals(3, serverCount());
        assertEquals("[李四, 王五, 赵六]", names(LocalContactsManager.getInstance().getAllContactsList()).toString());
        assertEquals("[李四, 王五, 赵六]", names(MoMoContactsManager.getInstance().getAllContactsList()).toString());
    }
}
