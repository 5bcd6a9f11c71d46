// Stands in for the phone's SMS and MMS providers (authorities sms, mms and mms-sms), which Robolectric lacks.
// Only the URIs and columns the app uses: sms with inbox/sent/draft, mms with its
// parts and addresses, mms-sms conversations (threads and a thread's messages), canonical-addresses and search.
// One instance serves the three authorities; the tests and the start example register it, not the manifest.
package stubprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class SmsProvider extends ContentProvider {
    /** sms.type / pdu.msg_box of each box a uri can name. */
    private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The data lives in an in-memory database and is lost when the provider is created again,
        // whereas the platform keeps its messages in a file.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT,"
                + " body TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)");
        // MMS dates are seconds, as in the platform's pdu table
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0,"
                + " date INTEGER, read INTEGER DEFAULT 0, msg_box INTEGER, m_type INTEGER, sub TEXT,"
                + " sub_cs INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, err_type INTEGER DEFAULT 0, ct_l TEXT,"
                + " m_size INTEGER DEFAULT 0, exp INTEGER DEFAULT 0, d_rpt INTEGER, rr INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT,"
                + " charset INTEGER DEFAULT 106, type INTEGER)");
        // the messages of all threads, drafts left out; an MMS shows its subject as body
        db.execSQL("CREATE VIEW msgs AS SELECT 'sms' AS transport_type, _id, thread_id, address, body, date, read,"
                + " type, status, locked, error_code, subject AS sub, 0 AS sub_cs, NULL AS m_type, NULL AS msg_box,"
                + " NULL AS d_rpt, NULL AS rr, NULL AS err_type FROM sms WHERE type <> 3"
                + " UNION ALL SELECT 'mms', _id, thread_id, NULL, sub, date * 1000, read, NULL, NULL, locked, NULL,"
                + " sub, sub_cs, m_type, msg_box, d_rpt, rr, err_type FROM pdu WHERE msg_box <> 3");
        db.execSQL("CREATE VIEW conv AS SELECT t._id AS _id, MAX(m.date) AS date, COUNT(*) AS message_count,"
                + " t.recipient_ids AS recipient_ids, (SELECT body FROM msgs WHERE thread_id = t._id ORDER BY date"
                + " DESC LIMIT 1) AS snippet, 0 AS snippet_cs, MIN(m.read) AS read, MAX(m.type = 5) AS error,"
                + " MAX(m.transport_type = 'mms') AS has_attachment FROM threads t JOIN msgs m ON m.thread_id = t._id"
                + " GROUP BY t._id");
        return true;
    }

    /** What a uri names: {table, selection or null, its argument or null}. */
    private static String[] target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        int box = BOXES.indexOf("drafts".equals(first) ? "draft" : first);
        if ("mms-sms".equals(uri.getAuthority())) {
            if ("canonical-addresses".equals(first)) {
                return new String[] { "canonical_addresses", null, null };
            }
            return seg.size() > 1 ? new String[] { "msgs", "thread_id = ?", seg.get(1) }
                    : new String[] { "conv", null, null };
        }
        String table = "sms".equals(uri.getAuthority()) ? "sms" : "pdu";
        if (seg.size() == 2 && "part".equals(first)) {
            return new String[] { "part", "_id = ?", last };
        }
        if (seg.size() == 2 && ("part".equals(last) || "addr".equals(last))) {
            return new String[] { last, "part".equals(last) ? "mid = ?" : "msg_id = ?", first };
        }
        if (last.matches("\\d+")) {
            return new String[] { table, "_id = ?", last };
        }
        return box > 0 ? new String[] { table, (table.equals("sms") ? "type" : "msg_box") + " = ?", String.valueOf(box) }
                : new String[] { table, null, null };
    }

    private static String where(String[] t, String selection) {
        return DatabaseUtils.concatenateWhere(t[1], selection);
    }

    private static String[] args(String[] t, String[] args) {
        return t[2] == null ? args : DatabaseUtils.appendSelectionArgs(new String[] { t[2] }, args == null ? new String[0] : args);
    }

    /** The tables a target's rows are in: sms and pdu for the messages view, else its own. */
    private static String[] tables(String[] t) {
        return t[0].equals("msgs") ? new String[] { "sms", "pdu" } : new String[] { t[0] };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if ("search".equals(uri.getLastPathSegment())) {
            // Only SMS bodies are searched here, while the platform's search also matches the text
            // parts of MMS messages.
            return db.query("sms", new String[] { "_id", "thread_id", "address", "body", "date" },
                    "type <> 3 AND body LIKE ?", new String[] { "%" + uri.getQueryParameter("pattern") + "%" },
                    null, null, "date DESC");
        }
        String[] t = target(uri);
        return db.query(t[0], projection, where(t, selection), args(t, args), null, null, sortOrder);
    }

    /** The thread of this address, made on first use as the platform does. */
    private long threadFor(String address) {
        // Addresses are matched as exact strings, so two spellings of one phone number get
        // separate threads; the platform matches phone numbers loosely.
        long id = idOf("canonical_addresses", "address", address);
        return idOf("threads", "recipient_ids", String.valueOf(id));
    }

    private long idOf(String table, String column, String value) {
        Cursor c = db.query(table, new String[] { "_id" }, column + " = ?", new String[] { value }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put(column, value);
        return db.insert(table, null, v);
    }

    @Override
    public Uri insert(Uri uri, ContentValues in) {
        String[] t = target(uri);
        ContentValues v = new ContentValues(in);
        if (t[0].equals("part") || t[0].equals("addr")) {
            v.put(t[0].equals("part") ? "mid" : "msg_id", Long.parseLong(t[2]));
            long id = db.insert(t[0], null, v);
            if (t[0].equals("part")) {
                db.execSQL("UPDATE part SET _data = ? WHERE _id = ?",
                        new Object[] { new File(getContext().getCacheDir(), "mms-part-" + id).getPath(), id });
                return ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
            }
            // an MMS joins the thread of its sender (137) or receiver (151)
            db.execSQL("UPDATE pdu SET thread_id = ? WHERE _id = ? AND thread_id = 0 AND ? IN (137, 151)",
                    new Object[] { threadFor(v.getAsString("address")), t[2], v.getAsInteger("type") });
            return ContentUris.withAppendedId(uri, id);
        }
        String boxColumn = t[0].equals("sms") ? "type" : "msg_box";
        if (!v.containsKey(boxColumn)) {
            v.put(boxColumn, t[2] == null ? 1 : Integer.parseInt(t[2]));
        }
        if (!v.containsKey("date")) {
            v.put("date", t[0].equals("sms") ? System.currentTimeMillis() : System.currentTimeMillis() / 1000);
        }
        if (t[0].equals("sms") && (v.getAsLong("thread_id") == null || v.getAsLong("thread_id") <= 0)) {
            v.put("thread_id", threadFor(v.getAsString("address")));
        }
        long id = db.insert(t[0], null, v);
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = target(uri);
        String where = where(t, selection);
        String[] all = args(t, args);
        int n = 0;
        for (String table : tables(t)) {
            n += db.update(table, values, where, all);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        String where = where(t, selection);
        String[] all = args(t, args);
        int n = 0;
        for (String table : tables(t)) {
            n += db.delete(table, where, all);
        }
        db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)");
        db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)");
        return n;
    }

    /** A part's data (content://mms/part/<id>), read or written as a file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public String getType(Uri uri) {
        // The platform providers return MIME types for their uris; this stub gives null for every
        // uri.
        return null;
    }
}
