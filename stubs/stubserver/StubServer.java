// Stands in for the app's HTTP API server (GlobalUserInfo.API), which cannot be had.
// Listens on 127.0.0.1, keeps all state in memory and computes every answer from the requests it got.
// Endpoints are entries of a path -> handler map; each install*() and each *Routes class adds its own with route()/auth().
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /** One endpoint. */
    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    /** What a handler gets: method, path, the rest of the path after a "prefix*" route, query, body, caller. */
    public static class Request {
        public final String method, path;
        public String tail = "";
        public final Map<String, String> query = new HashMap<String, String>();
        public final Headers headers;
        public final byte[] body;
        /** The logged-in account that sent the request, or null. */
        public Account user;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        query.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                    } else if (kv.length() > 0) {
                        query.put(dec(kv), "");
                    }
                }
            }
            InputStream in = ex.getRequestBody();
            body = in.readAllBytes();
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; an empty body is an empty object. */
        public JSONObject json() throws JSONException {
            String s = text().trim();
            return s.length() == 0 ? new JSONObject() : new JSONObject(s);
        }

        /** The session token: query sid, token or oauth_token, or header "Authorization: OAuth <token>". */
        public String token() {
            for (String k : new String[] {"sid", "token", "oauth_token"}) {
                String v = query.get(k);
                if (v != null && v.length() > 0) {
                    return v;
                }
            }
            String a = headers.getFirst("Authorization");
            if (a != null && a.startsWith("OAuth ")) {
                return a.substring(6).trim();
            }
            return null;
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** What a handler answers. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** The error shape the app reads: {"error":"<code>:<text>"}. */
        public static Reply error(int status, int code, String text) {
            JSONObject o = new JSONObject();
            try {
                o.put("error", code + ":" + text);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json(status, o);
        }
    }

    /** A user account. */
    public static class Account {
        public final long uid;
        public final String mobile, password;
        public String name, sign = "", avatar = "";
        /** 1 a person, 2 a robot. */
        public int role = 1;

        Account(long uid, String mobile, String password, String name) {
            this.uid = uid;
            this.mobile = mobile;
            this.password = password;
            this.name = name;
        }
    }

    private final HttpServer http;
    /** The push channel's server, on the next port (tokens are this server's sessions). */
    public PushServer push;
    /** Groups, events, mass SMS, contact avatars (GroupRoutes). */
    public GroupRoutes groupRoutes;
    /** The status feed and friends (FeedRoutes). */
    public FeedRoutes feed;
    /** System messages, mentions and the broker's users (MessageRoutes). */
    MessageRoutes messages;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    /** "METHOD /path" exact, or "METHOD /prefix*" for paths that carry ids. */
    final Map<String, Handler> routes = new ConcurrentHashMap<String, Handler>();

    public final Map<Long, Account> accounts = new ConcurrentHashMap<Long, Account>();
    private final Map<String, Account> byMobile = new ConcurrentHashMap<String, Account>();
    /** Cards' weibo, avatars, voice, robot pages and maps (PersonRoutes). */
    PersonRoutes person;
    /** session_id and oauth_key -> account. */
    private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> tickets = new ConcurrentHashMap<String, Account>();
    /** Verification codes "sent by SMS": mobile -> code. */
    public final Map<String, String> verifyCodes = new ConcurrentHashMap<String, String>();
    private long nextUid = 10001;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        loadUsers();
        installLogin();
        installUser();
        installContacts();
        installCards();
        installRobotsAndGroups();
        installChats();
        groupRoutes = new GroupRoutes(this);
        feed = new FeedRoutes(this);
        SmsRoutes.install(this);
        person = new PersonRoutes(this);
        messages = new MessageRoutes(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        s.push = new PushServer(t -> {
            Account a = s.sessions.get(t);
            return a == null ? null : String.valueOf(a.uid);
        }).start(port == 0 ? 0 : port + 1);
        s.push.router = s::routeChat;
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        push.stop();
        messages.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server listening on http://127.0.0.1:" + s.getPort()
                + ", push on 127.0.0.1:" + s.push.getPort());
    }

    public void route(String key, Handler h) {
        routes.put(key, h);
    }

    /** A route that needs a logged-in caller; others get 401. */
    public void auth(String key, final Handler h) {
        route(key, req -> req.user == null ? Reply.error(401, 401003, "请先登录") : h.handle(req));
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Request req = new Request(ex);
            String t = req.token();
            req.user = t == null ? null : sessions.get(t);
            String key = req.method + " " + req.path;
            Handler h = routes.get(key);
            if (h == null) {
                String best = null;
                for (String k : routes.keySet()) {
                    if (k.endsWith("*") && key.startsWith(k.substring(0, k.length() - 1))
                            && (best == null || k.length() > best.length())) {
                        best = k;
                    }
                }
                if (best != null) {
                    h = routes.get(best);
                    req.tail = key.substring(best.length() - 1);
                }
            }
            r = h == null ? Reply.error(404, 404000, "接口不存在") : h.handle(req);
        } catch (JSONException e) {
            r = Reply.error(400, 400000, "请求格式错误");
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.error(500, 500000, "服务器内部错误");
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(r.body);
        out.close();
    }

    /** So many random bytes, in hex. */
    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Data file <name>.json: system property stub.<name> (a file), else the class path, else stubs/stubserver/. */
    static String readData(String name) throws IOException {
        String p = System.getProperty("stub." + name);
        if (p != null) {
            return Files.readString(new File(p).toPath());
        }
        InputStream in = StubServer.class.getResourceAsStream(name + ".json");
        return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                : Files.readString(new File("stubs/stubserver/" + name + ".json").toPath());
    }

    /** The array <name> of data file <name>.json. */
    static JSONArray readList(String name) throws IOException {
        try {
            return new JSONObject(readData(name)).getJSONArray(name);
        } catch (JSONException e) {
            throw new IOException("bad " + name + ".json: " + e.getMessage());
        }
    }

    private void loadUsers() throws IOException {
        try {
            JSONArray a = readList("users");
            for (int i = 0; i < a.length(); i++) {
                JSONObject u = a.getJSONObject(i);
                Account account = new Account(u.getLong("uid"), u.getString("mobile"), u.getString("password"), u.getString("name"));
                add(account);
                JSONArray book = u.optJSONArray("contacts");
                for (int j = 0; book != null && j < book.length(); j++) {
                    addContact(account, book.getJSONObject(j));
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad users.json: " + e.getMessage());
        }
    }

    private synchronized void add(Account a) {
        accounts.put(a.uid, a);
        byMobile.put(a.mobile, a);
        nextUid = Math.max(nextUid, a.uid + 1);
    }

    // ---- login and registration ----

    private void installLogin() {
        route("POST /login", req -> {
            JSONObject in = req.json();
            String mobile = in.optString("mobile").trim(), pwd = in.optString("password");
            if (mobile.length() == 0 || pwd.length() == 0) {
                return Reply.error(400, 400001, "手机号和密码不能为空");
            }
            Account a = byMobile.get(mobile);
            if (a == null) {
                return Reply.error(404, 404001, "该手机号尚未注册");
            }
            if (!a.password.equals(pwd)) {
                return Reply.error(401, 401001, "密码错误");
            }
            String ticket = hex(16);
            tickets.put(ticket, a);
            return loginReply(a, ticket);
        });
        route("POST /ticket_login", req -> {
            String ticket = req.json().optString("ticket");
            Account a = tickets.get(ticket);
            return a == null ? Reply.error(401, 401002, "登录已失效，请重新登录") : loginReply(a, ticket);
        });
        route("POST /register/verifycode.json", req -> {
            String mobile = req.json().optString("mobile").trim();
            Reply bad = checkNewMobile(mobile);
            if (bad != null) {
                return bad;
            }
            String code = String.valueOf(100000 + random.nextInt(900000));
            verifyCodes.put(mobile, code);
            System.out.println("stub sms to " + mobile + ": 验证码 " + code);
            return Reply.json(200, new JSONObject().put("mobile", mobile));
        });
        route("POST /register/create.json", req -> {
            JSONObject in = req.json();
            String mobile = in.optString("mobile").trim(), name = in.optString("name").trim();
            String pwd = in.optString("password");
            Reply bad = checkNewMobile(mobile);
            if (bad != null) {
                return bad;
            }
            if (name.length() < 2) {
                return Reply.error(403, 403001, "姓名不合法");
            }
            if (pwd.length() <= 5) {
                return Reply.error(400, 400002, "密码长度至少为6位");
            }
            String code = verifyCodes.get(mobile);
            if (code == null || !code.equals(in.optString("verify_code"))) {
                return Reply.error(400, 400003, "验证码错误");
            }
            Account a;
            synchronized (this) {
                if (byMobile.containsKey(mobile)) {
                    return Reply.error(409, 409001, "该手机号已注册");
                }
                a = new Account(nextUid, mobile, pwd, name);
                add(a);
            }
            verifyCodes.remove(mobile);
            return Reply.text(200, String.valueOf(a.uid));
        });
    }

    private Reply checkNewMobile(String mobile) {
        if (!mobile.matches("1\\d{10}")) {
            return Reply.error(402, 402001, "手机号码格式不正确");
        }
        return byMobile.containsKey(mobile) ? Reply.error(409, 409001, "该手机号已注册") : null;
    }

    /** A new session (session_id, oauth key and secret, blowfish key) for the account. */
    private Reply loginReply(Account a, String ticket) throws JSONException {
        String sid = hex(16), key = hex(16);
        sessions.put(sid, a);
        sessions.put(key, a);
        JSONObject o = new JSONObject();
        o.put("uid", a.uid).put("oauth_key", key).put("oauth_secret", hex(16)).put("session_id", sid)
                .put("ticket", ticket).put("blow_fish", hex(8)).put("name", a.name).put("mobile", a.mobile);
        return Reply.json(200, o);
    }

    // ---- the user's own page and signature ----

    private void installUser() {
        auth("GET /user/show.json", req -> Reply.json(200, new JSONObject().put("id", req.user.uid)
                .put("name", req.user.name).put("mobile", req.user.mobile)
                .put("sign", req.user.sign).put("avatar", req.user.avatar)));
        auth("GET /user/sign/show/*", req -> {
            Account a = accounts.get(idOf(req.tail));
            if (a == null) {
                return Reply.error(404, 404002, "用户不存在");
            }
            return a.sign.length() == 0 ? Reply.error(404, 404003, "没有签名")
                    : Reply.json(200, new JSONObject().put("text", a.sign));
        });
        auth("POST /user/update_sign.json", req -> {
            JSONObject in = req.json();
            if (!in.has("text")) {
                return Reply.error(400, 400004, "签名不能为空");
            }
            req.user.sign = in.getString("text").trim();
            return Reply.json(200, new JSONObject().put("text", req.user.sign));
        });
    }

    // ---- contacts, contact groups and contact photos ----

    private static final String[] CONTACT_TEXT = {"formatted_name", "family_name", "given_name", "nickname",
            "birthday", "avatar", "organization", "department", "title", "note"};
    private static final String[] CONTACT_LISTS = {"emails", "tels", "urls", "ims", "events", "relations", "addresses"};

    /** Per account: its address book (contact id -> stored contact) and its contact groups (id -> name). */
    private final Map<Long, Map<Long, JSONObject>> contacts = new ConcurrentHashMap<Long, Map<Long, JSONObject>>();
    private final Map<Long, Map<Long, String>> contactGroups = new ConcurrentHashMap<Long, Map<Long, String>>();
    /** Stored photos by id and their ids by md5; uploads in progress by upload id. */
    final Map<Long, byte[]> photos = new ConcurrentHashMap<Long, byte[]>();
    private final Map<String, Long> photoByMd5 = new ConcurrentHashMap<String, Long>();
    private final Map<Long, Upload> uploads = new ConcurrentHashMap<Long, Upload>();
    private long nextId = 1, lastTime;

    /** A photo upload: done when the bytes reach the announced size, else when they match the md5. */
    private static class Upload {
        final String md5;
        final long size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String md5, long size) {
            this.md5 = md5;
            this.size = size;
        }
    }

    synchronized long newId() {
        return nextId++;
    }

    /** Milliseconds, strictly increasing: contacts' modified_at, posts' created_at. */
    synchronized long now() {
        return lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
    }

    public Map<Long, JSONObject> contactsOf(Account a) {
        return contacts.computeIfAbsent(a.uid, k -> new ConcurrentSkipListMap<Long, JSONObject>());
    }

    /** A new contact made of the fields in the account's address book. */
    void addContact(Account a, JSONObject in) throws JSONException {
        long id = newId();
        Set<String> before = numbers(a);
        contactsOf(a).put(id, newContact(id, in).put("modified_at", now()));
        friendsChanged(a, before);
    }

    /** The numbers (cut) in the account's address book. */
    private Set<String> numbers(Account a) {
        Set<String> r = new TreeSet<String>();
        for (JSONObject c : contactsOf(a).values()) {
            r.addAll(tels(c));
        }
        return r;
    }

    /**
     * After a change of a's address book (its numbers before it: before), each account it added or
     * dropped sees a's contact with another friend_user_id: that contact is modified now.
     */
    private void friendsChanged(Account a, Set<String> before) throws JSONException {
        Set<String> after = numbers(a), all = new TreeSet<String>(before);
        all.addAll(after);
        for (String m : all) {
            Account b = byMobile.get(m);
            if (b != null && b != a && before.contains(m) != after.contains(m)) {
                for (JSONObject c : contactsOf(b).values()) {
                    if (tels(c).contains(cut(a.mobile))) {
                        c.put("modified_at", now());
                    }
                }
            }
        }
    }

    private Map<Long, String> groupsOf(Account a) {
        return contactGroups.computeIfAbsent(a.uid, k -> new ConcurrentSkipListMap<Long, String>());
    }

    /** A mobile number as digits, without a country or dialling prefix before 11 digits starting with 1. */
    static String cut(String mobile) {
        String d = mobile == null ? "" : mobile.replaceAll("[^0-9]", "");
        return d.length() > 11 && d.charAt(d.length() - 11) == '1' ? d.substring(d.length() - 11) : d;
    }

    /** The id of a tail "<id>.json", -1 if it is none. */
    static long idOf(String tail) {
        return tail.matches("\\d+\\.json") ? Long.parseLong(tail.substring(0, tail.length() - 5)) : -1;
    }

    /** "1,2,3" as ids, one per entry (-1 for an entry that is no number). */
    static long[] ids(String s) {
        String[] parts = s.trim().length() == 0 ? new String[0] : s.split(",");
        long[] r = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            r[i] = parts[i].trim().matches("\\d+") ? Long.parseLong(parts[i].trim()) : -1;
        }
        return r;
    }

    private static String md5(byte[] b) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(b));
    }

    /** A contact made of the body's fields, every field present (empty when not given). */
    private static JSONObject newContact(long id, JSONObject in) throws JSONException {
        JSONObject c = new JSONObject().put("id", id).put("favorited", in.optBoolean("favorited"));
        for (String k : CONTACT_TEXT) {
            c.put(k, in.isNull(k) ? "" : in.optString(k).trim());
        }
        for (String k : CONTACT_LISTS) {
            c.put(k, in.optJSONArray(k) == null ? new JSONArray() : in.getJSONArray(k));
        }
        c.put("contact_group_ids", in.optJSONArray("contact_group_ids") == null ? new JSONArray()
                : in.getJSONArray("contact_group_ids"));
        if (c.getString("formatted_name").length() == 0) {
            c.put("formatted_name", c.getString("family_name") + c.getString("given_name"));
        }
        return c;
    }

    /** The contact's numbers (cut), sorted. */
    private static TreeSet<String> tels(JSONObject c) {
        TreeSet<String> r = new TreeSet<String>();
        JSONArray a = c.optJSONArray("tels");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            if (t != null && cut(t.optString("value")).length() > 0) {
                r.add(cut(t.optString("value")));
            }
        }
        return r;
    }

    /** Whether the account's address book holds the number. */
    boolean has(Account a, String mobile) {
        String m = cut(mobile);
        for (JSONObject c : contactsOf(a).values()) {
            if (m.length() > 0 && tels(c).contains(m)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the array (of uids, group ids...) holds the id. */
    static boolean in(JSONArray ids, long id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * A contact as show_batch gives it: friend_user_id is the user behind one of its numbers who
     * has the owner in his address book too, pending_user_id a user who has not; the group ids
     * go as a string.
     */
    private JSONObject showContact(Account owner, long id) throws JSONException {
        JSONObject s = contactsOf(owner).get(id);
        JSONObject c = s == null ? newContact(id, new JSONObject()).put("modified_at", 0) : new JSONObject(s.toString());
        long friend = 0, pending = 0;
        for (String m : tels(c)) {
            Account a = byMobile.get(m);
            if (a != null && a != owner && has(a, owner.mobile)) {
                friend = a.uid;
            } else if (a != null && a != owner && pending == 0) {
                pending = a.uid;
            }
        }
        return c.put("friend_user_id", friend).put("pending_user_id", friend > 0 ? 0 : pending)
                .put("contact_group_ids", c.getJSONArray("contact_group_ids").toString());
    }

    private static JSONObject stamp(JSONObject c, int status) throws JSONException {
        return new JSONObject().put("status", status).put("id", c.getLong("id")).put("modified_at", c.getLong("modified_at"));
    }

    /** The bytes stored under the number the tail starts with ("<id>_130.jpg", "<id>.amr"), else 404. */
    static Reply file(Map<Long, byte[]> files, String tail, String type, int code, String text) {
        String id = tail.replaceAll("^(\\d+).*$", "$1");
        byte[] b = id.matches("\\d+") ? files.get(Long.parseLong(id)) : null;
        return b == null ? Reply.error(404, code, text) : new Reply(200, type, b);
    }

    static String photoUrl(Request req, long id) {
        return "http://" + req.headers.getFirst("Host") + "/photo/" + id + "_130.jpg";
    }

    /** A change of the caller's address book, pushed to his other clients as kind "contact". */
    private void contactPush(Request req, String type, JSONObject c) throws JSONException {
        JSONObject change = new JSONObject().put("type", type).put("id", c.getLong("id")).put("modified_at", c.getLong("modified_at"));
        push.deliver(String.valueOf(req.user.uid), "{\"business_id\":\"momo_sys\"}",
                new JSONObject().put("kind", "contact").put("data", new JSONArray().put(change)).toString()
                        .getBytes(StandardCharsets.UTF_8), req.token());
    }

    private void installContacts() {
        auth("GET /contact.json", req -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : contactsOf(req.user).values()) {
                out.put(new JSONObject().put("id", c.getLong("id")).put("modified_at", c.getLong("modified_at")));
            }
            return Reply.json(200, out);
        });
        auth("POST /contact/show_batch.json", req -> {
            JSONArray out = new JSONArray();
            for (long id : ids(req.json().optString("ids"))) {
                out.put(showContact(req.user, id));
            }
            return Reply.json(200, out);
        });
        auth("POST /contact/update/*", req -> {
            long id = idOf(req.tail);
            Map<Long, JSONObject> mine = contactsOf(req.user);
            if (!mine.containsKey(id)) {
                return Reply.error(409, 409002, "联系人不存在");
            }
            JSONObject c = newContact(id, req.json()).put("modified_at", now());
            Set<String> before = numbers(req.user);
            mine.put(id, c);
            friendsChanged(req.user, before);
            contactPush(req, "update", c);
            return Reply.json(200, new JSONObject().put("id", id).put("modified_at", c.getLong("modified_at")));
        });
        auth("POST /contact/create_batch.json", req -> {
            JSONObject data = req.json().getJSONObject("data"), out = new JSONObject();
            Map<Long, JSONObject> mine = contactsOf(req.user);
            Set<String> before = numbers(req.user);
            for (java.util.Iterator<String> it = data.keys(); it.hasNext();) {
                String key = it.next();
                JSONObject c = newContact(newId(), data.getJSONObject(key)), same = null;
                for (JSONObject o : mine.values()) {
                    // the same person twice (same names, same numbers) is merged: 303
                    if (!tels(c).isEmpty() && tels(c).equals(tels(o)) && o.getString("family_name").equals(c.getString("family_name"))
                            && o.getString("given_name").equals(c.getString("given_name"))) {
                        same = o;
                    }
                }
                if (same == null) {
                    mine.put(c.getLong("id"), c.put("modified_at", now()));
                    contactPush(req, "add", c);
                }
                out.put(key, same == null ? stamp(c, 201) : stamp(same, 303));
            }
            friendsChanged(req.user, before);
            return Reply.json(200, out);
        });
        auth("POST /contact/destroy_batch.json", req -> {
            JSONArray out = new JSONArray();
            Set<String> before = numbers(req.user);
            for (long id : ids(req.json().optString("ids"))) {
                JSONObject gone = contactsOf(req.user).remove(id);
                out.put(new JSONObject().put("id", id).put("status", gone != null ? 200 : 404));
                if (gone != null) {
                    contactPush(req, "delete", gone.put("modified_at", now()));
                }
            }
            friendsChanged(req.user, before);
            return Reply.json(200, out);
        });
        auth("GET /contact_group.json", req -> {
            JSONArray out = new JSONArray();
            for (Map.Entry<Long, String> g : groupsOf(req.user).entrySet()) {
                int n = 0;
                for (JSONObject c : contactsOf(req.user).values()) {
                    n += in(c.optJSONArray("contact_group_ids"), g.getKey()) ? 1 : 0;
                }
                out.put(new JSONObject().put("id", g.getKey()).put("name", g.getValue()).put("contact_count", n));
            }
            return Reply.json(200, out);
        });
        auth("POST /contact_group/create.json", req -> {
            String name = req.json().optString("name").trim();
            if (name.length() == 0) {
                return Reply.error(400, 400005, "分组名称不能为空");
            }
            synchronized (groupsOf(req.user)) {
                for (Map.Entry<Long, String> g : groupsOf(req.user).entrySet()) {
                    if (g.getValue().equals(name)) {
                        return Reply.json(200, new JSONObject().put("id", g.getKey()).put("name", name));
                    }
                }
                long id = newId();
                groupsOf(req.user).put(id, name);
                return Reply.json(200, new JSONObject().put("id", id).put("name", name));
            }
        });
        auth("POST /contact_group/update/*", req -> {
            long id = idOf(req.tail);
            String name = req.json().optString("name").trim();
            if (!groupsOf(req.user).containsKey(id)) {
                return Reply.error(404, 404005, "分组不存在");
            }
            if (name.length() == 0) {
                return Reply.error(400, 400005, "分组名称不能为空");
            }
            groupsOf(req.user).put(id, name);
            return Reply.json(200, new JSONObject().put("id", id).put("name", name));
        });
        auth("POST /contact_group/destroy/*", req -> {
            long id = idOf(req.tail);
            if (groupsOf(req.user).remove(id) == null) {
                return Reply.error(404, 404005, "分组不存在");
            }
            for (JSONObject c : contactsOf(req.user).values()) {
                JSONArray g = c.getJSONArray("contact_group_ids"), keep = new JSONArray();
                for (int i = 0; i < g.length(); i++) {
                    if (g.optLong(i) != id) {
                        keep.put(g.get(i));
                    }
                }
                c.put("contact_group_ids", keep);
            }
            return Reply.json(200, new JSONObject().put("id", id));
        });
        // photos: origin.json tells which md5s are stored, bp_upload.json takes the rest in pieces
        auth("POST /photo/origin.json", req -> {
            JSONArray md5s = req.json().optJSONArray("md5"), out = new JSONArray();
            for (int i = 0; md5s != null && i < md5s.length(); i++) {
                String md5 = md5s.getString(i).toLowerCase();
                Long id = photoByMd5.get(md5);
                if (id == null) {
                    uploads.put(id = newId(), new Upload(md5, -1));
                }
                out.put(new JSONObject().put("id", id).put("src", photos.containsKey(id) ? photoUrl(req, id) : ""));
            }
            return Reply.json(200, out);
        });
        auth("POST /photo/bp_upload.json", req -> {
            String up = req.query.get("upload_id");
            if (up == null) { // first step of the other protocol: {"md5", "size"}
                JSONObject in = req.json();
                Long id = photoByMd5.get(in.optString("md5").toLowerCase());
                if (id != null) {
                    return Reply.json(200, new JSONObject().put("uploaded", true).put("id", id).put("upload_id", id)
                            .put("src", photoUrl(req, id)).put("offset", photos.get(id).length));
                }
                uploads.put(id = newId(), new Upload(in.optString("md5").toLowerCase(), in.optLong("size", -1)));
                return Reply.json(200, new JSONObject().put("uploaded", false).put("id", id).put("upload_id", id)
                        .put("src", "").put("offset", 0));
            }
            long id = up.matches("\\d+") ? Long.parseLong(up) : -1;
            Upload u = uploads.get(id);
            if (u == null) {
                return Reply.error(404, 404007, "上传不存在");
            }
            synchronized (u) {
                if (String.valueOf(u.data.size()).equals(req.query.get("offset"))) {
                    u.data.write(req.body);
                }
                byte[] all = u.data.toByteArray();
                boolean done = u.size > 0 ? all.length >= u.size : md5(all).equals(u.md5) || req.body.length < 102400;
                JSONObject out = new JSONObject().put("uploaded", done).put("offset", all.length).put("id", id).put("src", "");
                if (done) {
                    uploads.remove(id);
                    Long old = photoByMd5.putIfAbsent(md5(all), id);
                    if (old == null) {
                        photos.put(id, all);
                    }
                    out.put("id", old == null ? id : old).put("src", photoUrl(req, old == null ? id : old));
                }
                return Reply.json(200, out);
            }
        });
        route("GET /photo/*", req -> file(photos, req.tail, "image/jpeg", 404008, "图片不存在"));
    }

    // ---- user cards ----

    /** What a user filled in on his card (POST /card/update.json), by uid. */
    final Map<Long, JSONObject> cards = new ConcurrentHashMap<Long, JSONObject>();
    private static final String[] CARD_FIELDS = {"gender", "birthday", "hide_year", "need_lunar", "lunar_birthday",
            "residence", "organization", "note", "tels", "emails", "urls"};

    /**
     * The card of a as viewer sees it: the registered mobile is the verified (pref) number; status
     * 2 registered, 3 has logged in; link 1 when a has the viewer in his address book;
     * send_card_count is how many others have a in theirs; completed in percent.
     */
    private JSONObject card(Account a, Account viewer) throws JSONException {
        JSONObject c = new JSONObject(cards.getOrDefault(a.uid, new JSONObject()).toString());
        JSONArray tels = new JSONArray().put(new JSONObject().put("type", "mobile").put("value", a.mobile).put("pref", true));
        JSONArray extra = c.optJSONArray("tels");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            JSONObject t = extra.optJSONObject(i);
            if (t != null && !cut(t.optString("value")).equals(a.mobile)) {
                tels.put(t.put("pref", false));
            }
        }
        String b = c.optString("birthday");
        String animal = "", zodiac = "";
        if (b.matches("\\d{4}-(0[1-9]|1[0-2])-\\d{2}")) {
            int m = Integer.parseInt(b.substring(5, 7)), d = Integer.parseInt(b.substring(8, 10));
            animal = String.valueOf("猴鸡狗猪鼠牛虎兔龙蛇马羊".charAt(Integer.parseInt(b.substring(0, 4)) % 12));
            zodiac = "摩羯,水瓶,双鱼,白羊,金牛,双子,巨蟹,狮子,处女,天秤,天蝎,射手,摩羯".split(",")[
                    d >= new int[] {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22}[m - 1] ? m : m - 1] + "座";
        }
        int filled = 0, sent = 0;
        for (String v : new String[] {a.name, a.avatar, c.optInt("gender") > 0 ? "1" : "", b, c.optString("residence"),
                c.optString("organization"), c.optString("note"), c.optJSONArray("emails") == null ? "" : c.optJSONArray("emails").length() > 0 ? "1" : ""}) {
            filled += v != null && v.length() > 0 ? 1 : 0;
        }
        for (Account o : accounts.values()) {
            sent += o != a && o.role == 1 && has(o, a.mobile) ? 1 : 0;
        }
        return c.put("id", a.uid).put("name", a.name).put("mobile", a.mobile).put("avatar", a.avatar).put("tels", tels)
                .put("animal_sign", animal).put("zodiac", zodiac).put("status", sessions.containsValue(a) ? 3 : 2)
                .put("link", has(a, viewer.mobile) ? 1 : 0).put("in_my_contacts", has(viewer, a.mobile))
                .put("send_card_count", sent).put("completed", filled * 100 / 8);
    }

    private void installCards() {
        auth("POST /card/mobile.json", req -> {
            Account a = byMobile.get(cut(req.json().optString("mobile")));
            return a == null ? Reply.error(404, 404004, "该号码尚未注册") : Reply.json(200, card(a, req.user));
        });
        auth("POST /card/show_batch.json", req -> {
            JSONArray in = req.json().optJSONArray("mobiles"), out = new JSONArray();
            for (int i = 0; in != null && i < in.length(); i++) {
                Account a = byMobile.get(cut(in.optString(i)));
                out.put(a == null ? new JSONObject().put("id", -1).put("mobile", cut(in.optString(i))) : card(a, req.user));
            }
            return Reply.json(200, out);
        });
        auth("GET /card/show/*", req -> {
            Account a = accounts.get(idOf(req.tail));
            return a == null || a.role != 1 ? Reply.error(404, 404002, "用户不存在") : Reply.json(200, card(a, req.user));
        });
        auth("POST /card/update.json", req -> {
            JSONObject in = req.json();
            String name = in.optString("name").trim();
            if (in.has("name") && name.length() < 2) {
                return Reply.error(403, 403001, "姓名不合法");
            }
            JSONObject c = cards.computeIfAbsent(req.user.uid, k -> new JSONObject());
            synchronized (c) {
                for (String k : CARD_FIELDS) {
                    if (in.has(k)) {
                        c.put(k, in.get(k));
                    }
                }
            }
            if (name.length() > 0) {
                req.user.name = name;
            }
            return Reply.json(200, card(req.user, req.user));
        });
    }

    // ---- robots (users of role 2, robots.json) and groups (groups.json) ----

    /** robots.json entries by uid; per account: robot id -> the subscription info it sent. */
    final Map<Long, JSONObject> robots = new ConcurrentSkipListMap<Long, JSONObject>();
    final Map<Long, Map<Long, String>> subscriptions = new ConcurrentHashMap<Long, Map<Long, String>>();
    /** groups.json entries by id: name, notice, introduction, type, created_at, creator, master, managers, members. */
    final Map<Long, JSONObject> groups = new ConcurrentSkipListMap<Long, JSONObject>();

    JSONObject who(long uid) throws JSONException {
        Account a = accounts.get(uid);
        return new JSONObject().put("id", uid).put("name", a == null ? "" : a.name);
    }

    /** who() with the account's avatar. */
    JSONObject user(long uid) throws JSONException {
        Account a = accounts.get(uid);
        return who(uid).put("avatar", a == null ? "" : a.avatar);
    }

    private void installRobotsAndGroups() throws IOException {
        try {
            JSONArray a = readList("robots");
            for (int i = 0; i < a.length(); i++) {
                JSONObject r = a.getJSONObject(i);
                Account robot = new Account(r.getLong("uid"), "", "", r.getString("name"));
                robot.role = 2;
                robot.avatar = r.optString("avatar");
                accounts.put(robot.uid, robot);
                robots.put(robot.uid, r);
            }
            a = readList("groups");
            for (int i = 0; i < a.length(); i++) {
                groups.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("bad robots.json or groups.json: " + e.getMessage());
        }
        auth("GET /robot.json", req -> {
            JSONArray out = new JSONArray();
            Map<Long, String> subs = subscriptions.computeIfAbsent(req.user.uid, k -> new ConcurrentHashMap<Long, String>());
            for (JSONObject r : robots.values()) {
                Account robot = accounts.get(r.getLong("uid"));
                JSONArray auto = r.optJSONArray("auto_query_command");
                out.put(new JSONObject().put("id", robot.uid).put("name", robot.name).put("avatar", robot.avatar)
                        .put("command_type", r.optString("command_type", "text"))
                        .put("auto_query_command", auto == null ? "[]" : auto.toString())
                        .put("subscribed", subs.containsKey(robot.uid)));
            }
            return Reply.json(200, out);
        });
        auth("POST /robot/subscribe.json", req -> {
            JSONObject in = req.json();
            long id = in.optLong("robot_id", in.optLong("id"));
            if (!robots.containsKey(id)) {
                return Reply.error(404, 404006, "机器人不存在");
            }
            subscriptions.computeIfAbsent(req.user.uid, k -> new ConcurrentHashMap<Long, String>()).put(id, in.toString());
            return Reply.json(200, new JSONObject().put("robot_id", id).put("subscribed", true));
        });
        auth("POST /robot/unsubscribe/*", req -> {
            long id = idOf(req.tail);
            Map<Long, String> subs = subscriptions.get(req.user.uid);
            if (subs == null || subs.remove(id) == null) {
                return Reply.error(404, 404006, "没有订阅该机器人");
            }
            return Reply.json(200, new JSONObject().put("robot_id", id).put("subscribed", false));
        });
        auth("GET /group.json", req -> {
            JSONArray out = new JSONArray();
            for (JSONObject g : groups.values()) {
                JSONArray members = g.getJSONArray("members"), managers = new JSONArray(), ids = g.optJSONArray("managers");
                boolean member = in(members, req.user.uid);
                for (int i = 0; member && ids != null && i < ids.length(); i++) {
                    managers.put(who(ids.getLong(i)));
                }
                if (member) {
                    out.put(new JSONObject().put("id", g.getLong("id")).put("name", g.getString("name"))
                            .put("member_count", members.length()).put("contact_count", members.length())
                            .put("notice", g.optString("notice")).put("introduction", g.optString("introduction"))
                            .put("created_at", g.optLong("created_at")).put("modified_at", g.optLong("created_at"))
                            .put("creator", who(g.getLong("creator"))).put("master", who(g.optLong("master", g.getLong("creator"))))
                            .put("manager", managers).put("is_hide", 0).put("type", g.optInt("type", 1)));
                }
            }
            return Reply.json(200, out);
        });
    }

    // ---- chats: stored once by id, delivered over the push channel ----

    /** Every chat sent through push or HTTP, in the order the server got it. */
    final List<JSONObject> chats = new ArrayList<JSONObject>();
    /** SMS sent for each account's chats (uid -> count). */
    private final Map<Long, Integer> smsSent = new ConcurrentHashMap<Long, Integer>();
    /** How many times each account sent its card: uid -> receiver uid -> count. */
    public final Map<Long, Map<String, Integer>> cardsSent = new ConcurrentHashMap<Long, Map<String, Integer>>();

    /** The uids in a chat: sender and receivers. */
    static Set<String> members(JSONObject chat) {
        Set<String> m = new TreeSet<String>();
        m.add(chat.optJSONObject("sender") == null ? "" : chat.optJSONObject("sender").optString("id"));
        JSONArray r = chat.optJSONArray("receiver");
        for (int i = 0; r != null && i < r.length(); i++) {
            m.add(r.optJSONObject(i).optString("id"));
        }
        return m;
    }

    /**
     * Stores a chat (kind sms or group_sms) with the server's time, unless its id is stored already.
     * A receiver with no push subscription is told by SMS, counted for the sender (/im/sms_count.json).
     */
    JSONObject store(JSONObject chat, long time) throws JSONException {
        chat.put("timestamp", time).put("state", 3); // sent; receipts make it 7 or 5
        synchronized (chats) {
            for (JSONObject c : chats) {
                if (c.optString("id").equals(chat.optString("id"))) {
                    return c;
                }
            }
            chats.add(chat);
        }
        String from = chat.getJSONObject("sender").optString("id");
        for (String uid : members(chat)) {
            Account to = uid.matches("\\d+") ? accounts.get(Long.parseLong(uid)) : null;
            if (to != null && to.role == 1 && !uid.equals(from) && !push.isSubscribed(uid) && from.matches("\\d+")) {
                smsSent.merge(Long.parseLong(from), 1, Integer::sum);
            }
        }
        return chat;
    }

    /**
     * A receiver named by mobile alone (the sender of an SMS answered by chat) is the account with
     * that mobile, when there is one.
     */
    private JSONObject withIds(JSONObject chat) throws JSONException {
        JSONArray r = chat.optJSONArray("receiver");
        for (int i = 0; r != null && i < r.length(); i++) {
            JSONObject who = r.getJSONObject(i);
            Account a = who.optString("id").length() == 0 ? byMobile.get(who.optString("mobile")) : null;
            if (a != null) {
                who.put("id", String.valueOf(a.uid));
            }
        }
        return chat;
    }

    /**
     * A push submit: a chat is stored and goes to its members (receiver "sys", a group chat, stands
     * for them). Other messages (receipts) go to the receivers as given.
     */
    private Set<String> routeChat(String from, JSONObject header, Set<String> to, byte[] message) {
        Set<String> out = new LinkedHashSet<String>(to);
        if ("audio/amr".equals(header.optString("contentType"))) {
            person.audioFrame(from, header, message);
            return out;
        }
        try {
            JSONObject chat = withIds(new JSONObject(new String(message, StandardCharsets.UTF_8)));
            String kind = chat.optString("kind");
            if (("sms".equals(kind) || "group_sms".equals(kind)) && members(chat).contains(from)) {
                store(chat, header.optLong("timestamp", System.currentTimeMillis()));
                out.remove("sys");
                out.addAll(members(chat));
            } else if ("roger".equals(kind) && chat.optJSONObject("status") != null) {
                receipt(from, chat.getJSONObject("status"));
            }
        } catch (JSONException e) {
            // not JSON: as given
        }
        return out;
    }

    /** A receipt of a receiver: its chat becomes 5 (read, status type 4) or, unless read already, 7 (inboxed, type 3). */
    private void receipt(String from, JSONObject status) throws JSONException {
        synchronized (chats) {
            for (JSONObject c : chats) {
                if (c.optString("id").equals(status.optString("id")) && members(c).contains(from)
                        && !from.equals(c.getJSONObject("sender").optString("id"))) {
                    int type = status.optInt("type");
                    if (type == 4 || type == 3 && c.optInt("state") != 5) {
                        c.put("state", type == 4 ? 5 : 7);
                    }
                }
            }
        }
    }

    /** The chats of an account with exactly these others, newest first. */
    private JSONArray history(Account a, Set<String> others) {
        Set<String> want = new TreeSet<String>(others);
        want.add(String.valueOf(a.uid));
        JSONArray out = new JSONArray();
        synchronized (chats) {
            for (int i = chats.size() - 1; i >= 0; i--) {
                if (members(chats.get(i)).equals(want)) {
                    out.put(chats.get(i));
                }
            }
        }
        return out;
    }

    private void installChats() {
        auth("POST /im/send.json", req -> {
            JSONObject chat = withIds(req.json());
            String kind = chat.optString("kind", "sms");
            chat.put("kind", kind).put("sender", who(req.user.uid));
            if (chat.optString("id").length() == 0 || !(kind.equals("sms") || kind.equals("group_sms"))
                    || members(chat).size() < 2) {
                return Reply.error(400, 400010, "消息格式错误");
            }
            chat = store(chat, System.currentTimeMillis());
            JSONObject header = new JSONObject().put("business_id", kind.equals("sms") ? "momo_im" : "momo_sys")
                    .put("timestamp", chat.getLong("timestamp"));
            byte[] body = chat.toString().getBytes(StandardCharsets.UTF_8);
            for (String uid : members(chat)) {
                push.deliver(uid, header.toString(), body);
            }
            return Reply.json(200, chat);
        });
        auth("GET /im/list.json", req -> {
            Map<Set<String>, JSONObject> latest = new LinkedHashMap<Set<String>, JSONObject>();
            synchronized (chats) {
                for (JSONObject c : chats) {
                    Set<String> m = members(c);
                    if (m.remove(String.valueOf(req.user.uid))) {
                        latest.remove(m);
                        latest.put(m, c);
                    }
                }
            }
            return Reply.json(200, new JSONArray(latest.values()));
        });
        auth("GET /im/history.json", req -> Reply.json(200, history(req.user,
                new TreeSet<String>(Arrays.asList(req.query.getOrDefault("uid", "").split(","))))));
        auth("GET /im/sms_count.json", req -> Reply.json(200, new JSONObject().put("count", smsSent.getOrDefault(req.user.uid, 0))));
        auth("POST /card/send.json", req -> {
            String to = req.json().optString("uid");
            if (!to.matches("\\d+") || !accounts.containsKey(Long.parseLong(to))) {
                return Reply.error(404, 404002, "用户不存在");
            }
            int n = cardsSent.computeIfAbsent(req.user.uid, k -> new ConcurrentHashMap<String, Integer>()).merge(to, 1, Integer::sum);
            return Reply.json(200, new JSONObject().put("uid", to).put("count", n));
        });
    }
}
