// Stands in for the server's side of system messages and @-mentions (system-message actions and the mentions
// list), which cannot be had. System messages (IMUtil.decodeSysMsg's keys)
// go to the receiver's push subscriptions on business momo_sys with kind "sys"; a mention (mention.Util's
// keys) is published on the real RabbitMQ broker (exchange momo_feed, routing key = the receiver's uid).
// Each login's OAuth key and secret become a broker user through the broker's own rabbitmqctl.
// Group invitations and join requests come from other clients of the server: POST /group/invite/<gid>.json
// {"ids": "uid,..."} and POST /group/apply/<gid>.json {"text"}.
package stubserver;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Account;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Reply;

public class MessageRoutes {
    private static final String[] EXCHANGES = {"momo_im", "momo_sys", "momo_feed"};
    private final StubServer s;
    /** Per account: its system messages and the mentions of it, oldest first. */
    private final Map<Long, List<JSONObject>> sysMsgs = new ConcurrentHashMap<Long, List<JSONObject>>(),
            mentions = new ConcurrentHashMap<Long, List<JSONObject>>();
    /** Broker work (users, publishing) in order, off the request threads. */
    private final ExecutorService mq = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stub-mq");
        t.setDaemon(true);
        return t;
    });
    /** The queues this server declared. */
    private final Set<String> queues = new HashSet<String>();
    private Connection connection;
    private Channel channel;

    MessageRoutes(StubServer s) {
        this.s = s;
        installBrokerUsers();
        installSysMsgs();
        installMentions();
    }

    /** Work done with a request and a JSON object: a 200 reply's (after()), an agreed message (answer()). */
    private interface After {
        void done(StubServer.Request req, JSONObject o) throws Exception;
    }

    /** Runs the route as before, then hands its 200 reply's JSON on. */
    private void after(String key, After a) {
        Handler h = s.routes.get(key);
        s.route(key, req -> {
            Reply r = h.handle(req);
            if (r.status == 200) {
                a.done(req, new JSONObject(new String(r.body, StandardCharsets.UTF_8)));
            }
            return r;
        });
    }

    // ---- the broker ----

    /** The broker on app.mq (this machine), as its local guest; the exchanges the app binds to. */
    private synchronized Channel channel() throws Exception {
        if (channel == null || !channel.isOpen()) {
            ConnectionFactory f = new ConnectionFactory();
            f.setHost(System.getProperty("app.mq", "127.0.0.1"));
            connection = f.newConnection();
            channel = connection.createChannel();
            for (String x : EXCHANGES) {
                channel.exchangeDeclare(x, "direct", true);
            }
        }
        return channel;
    }

    /** Work for the broker thread. */
    private interface Work {
        void run() throws Exception;
    }

    private void broker(String what, Work r) {
        mq.execute(() -> {
            try {
                r.run();
            } catch (Exception e) {
                System.out.println("stub mq: " + what + " failed: " + e);
            }
        });
    }

    private static void rabbitmqctl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "rabbitmqctl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
    }

    /**
     * A login's OAuth key and secret become a broker user with rights on the default vhost. The
     * account's queue (as RabbitMQMng declares it, "momoim_<uid>") is bound to the exchanges with
     * its uid, so what is published before the app connects waits there; at the account's first
     * login to this server it is emptied (a new server has queued nothing).
     */
    private void installBrokerUsers() {
        After user = (req, o) -> broker("user", () -> {
            String q = "momoim_" + o.optString("uid");
            channel().queueDeclare(q, false, false, false, null);
            if (queues.add(q)) {
                channel().queuePurge(q);
            }
            for (String x : EXCHANGES) {
                channel().queueBind(q, x, o.optString("uid"));
            }
            rabbitmqctl("add_user", o.optString("oauth_key"), o.optString("oauth_secret"));
            rabbitmqctl("set_permissions", "-p", "/", o.optString("oauth_key"), ".*", ".*", ".*");
        });
        after("POST /login", user);
        after("POST /ticket_login", user);
    }

    void stop() {
        mq.shutdownNow();
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            // closed already
        }
    }

    // ---- system messages ----

    private List<JSONObject> sysMsgsOf(long uid) {
        return sysMsgs.computeIfAbsent(uid, k -> new ArrayList<JSONObject>());
    }

    /** A system message of this type from one account to another, stored and pushed (kind "sys"). */
    private JSONObject sysMsg(Account from, Account to, int type, String text, JSONObject opt) throws JSONException {
        JSONObject m = new JSONObject().put("kind", "sys").put("id", s.newId()).put("type", type).put("state", 0)
                .put("extend", text).put("create_time", System.currentTimeMillis()).put("src_uid", from.uid)
                .put("src_name", from.name).put("src_avatar", from.avatar).put("opt", opt.toString())
                .put("need_handle", true).put("handled", false).put("is_new", true);
        synchronized (sysMsgs) {
            sysMsgsOf(to.uid).add(m);
        }
        s.push.deliver(String.valueOf(to.uid), new JSONObject().put("business_id", "momo_sys")
                .put("timestamp", m.getLong("create_time")).toString(), m.toString().getBytes(StandardCharsets.UTF_8));
        return m;
    }

    /** An account as messages name it: {id (a string), name}. */
    private static JSONObject named(Account a) throws JSONException {
        return new JSONObject().put("id", String.valueOf(a.uid)).put("name", a.name);
    }

    /** Puts the account's residence and gender (男/女) from his card into o as location and sex. */
    private JSONObject locationAndSex(JSONObject o, Account a) throws JSONException {
        JSONObject card = s.cards.getOrDefault(a.uid, new JSONObject());
        int g = card.optInt("gender");
        return o.put("location", card.optString("residence")).put("sex", g == 1 ? "男" : g == 2 ? "女" : "");
    }

    /** The friends two accounts have in common, as {together_count, together}. */
    private JSONObject together(Account a, Account b) throws JSONException {
        JSONArray t = new JSONArray();
        for (Account f : s.feed.friendsOf(a)) {
            if (s.feed.friends(f, b)) {
                t.put(named(f));
            }
        }
        return new JSONObject().put("together_count", String.valueOf(t.length())).put("together", t);
    }

    /** The group's part of a message: {id, name, introduction, together_count, together}. */
    private JSONObject groupPart(JSONObject g, Account a, Account b) throws JSONException {
        return together(a, b).put("id", String.valueOf(g.getLong("id"))).put("name", g.getString("name"))
                .put("introduction", g.optString("introduction"));
    }

    /** The caller's message of this id, not yet answered, of one of these types; null if none. */
    private JSONObject open(StubServer.Request req, int... types) throws JSONException {
        long id = req.json().optLong("id", -1);
        synchronized (sysMsgs) {
            for (JSONObject m : sysMsgsOf(req.user.uid)) {
                for (int t : types) {
                    if (m.getLong("id") == id && m.getInt("type") == t && !m.getBoolean("handled")) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static Reply answered(JSONObject m, int state) throws JSONException {
        m.put("state", state).put("handled", true).put("process_time", System.currentTimeMillis());
        return Reply.json(200, new JSONObject().put("id", m.getLong("id")).put("state", state));
    }

    /**
     * POST /message/agree_<what>.json and /message/ignore_<what>.json {"id"}: the caller's open message of
     * one of these types becomes agreed (1, after the deed is done) or ignored (3).
     */
    private void answer(String what, After agreed, int... types) {
        s.auth("POST /message/agree_" + what + ".json", req -> {
            JSONObject m = open(req, types);
            if (m == null) {
                return gone();
            }
            agreed.done(req, m);
            return answered(m, 1);
        });
        s.auth("POST /message/ignore_" + what + ".json", req -> {
            JSONObject m = open(req, types);
            return m == null ? gone() : answered(m, 3);
        });
    }

    private static Reply gone() {
        return Reply.error(404, 404030, "消息不存在或已处理");
    }

    /** Each has the other's mobile in his address book (FeedRoutes' friends). */
    private void befriend(Account a, Account b) throws JSONException {
        if (!s.has(a, b.mobile)) {
            s.addContact(a, new JSONObject().put("given_name", b.name)
                    .put("tels", new JSONArray().put(new JSONObject().put("type", "cell").put("value", b.mobile))));
        }
        if (!s.has(b, a.mobile)) {
            befriend(b, a);
        }
    }

    private void join(JSONObject g, long uid) {
        synchronized (g) {
            if (!StubServer.in(g.optJSONArray("members"), uid)) {
                g.optJSONArray("members").put(uid);
            }
        }
    }

    private void installSysMsgs() {
        // a friend request (FeedRoutes) is type 1 for the receiver
        after("POST /friend/create/*", (req, o) -> {
            Account to = s.accounts.get(o.getLong("to"));
            JSONObject apply = locationAndSex(together(req.user, to), req.user);
            sysMsg(req.user, to, 1, req.json().optString("text"), new JSONObject().put("friend_apply", apply));
        });
        // an introduction of friends (FeedRoutes) is type 4: the suggested accounts
        after("POST /friend/introduce/*", (req, o) -> {
            JSONArray users = new JSONArray();
            for (long id : StubServer.ids(req.json().optString("ids"))) {
                Account a = s.accounts.get(id);
                if (a != null) {
                    users.put(named(a).put("avatar", a.avatar));
                }
            }
            sysMsg(req.user, s.accounts.get(o.getLong("to")), 4, req.json().optString("text"),
                    new JSONObject().put("recommend_friend", users));
        });
        answer("friend", (req, m) -> befriend(req.user, s.accounts.get(m.getLong("src_uid"))), 1);
        // invitations: 16 from a manager of the group, 12 from a member
        s.auth("POST /group/invite/*", req -> {
            JSONObject g = s.groups.get(StubServer.idOf(req.tail));
            if (g == null || !StubServer.in(g.optJSONArray("members"), req.user.uid)) {
                return Reply.error(404, 404031, "群不存在");
            }
            JSONArray sent = new JSONArray();
            for (long id : StubServer.ids(req.json().optString("ids"))) {
                Account to = s.accounts.get(id);
                if (to != null && to.role == 1 && !StubServer.in(g.optJSONArray("members"), to.uid)) {
                    sysMsg(req.user, to, GroupRoutes.manages(g, req.user.uid) ? 16 : 12, "",
                            new JSONObject().put("group_invite", groupPart(g, req.user, to)));
                    sent.put(to.uid);
                }
            }
            return Reply.json(200, new JSONObject().put("ids", sent));
        });
        answer("group", (req, m) -> join(s.groups.get(new JSONObject(m.getString("opt")).getJSONObject("group_invite")
                .getLong("id")), req.user.uid), 7, 12, 16);
        // a request to join goes to the group's master and managers (type 5)
        s.auth("POST /group/apply/*", req -> {
            JSONObject g = s.groups.get(StubServer.idOf(req.tail));
            if (g == null || StubServer.in(g.optJSONArray("members"), req.user.uid)) {
                return Reply.error(404, 404031, "群不存在");
            }
            JSONArray sent = new JSONArray();
            for (Account to : s.accounts.values()) {
                if (GroupRoutes.manages(g, to.uid)) {
                    JSONObject part = groupPart(g, req.user, to).put("friend", locationAndSex(named(req.user), req.user));
                    sysMsg(req.user, to, 5, req.json().optString("text"), new JSONObject().put("group_apply", part));
                    sent.put(to.uid);
                }
            }
            return Reply.json(200, new JSONObject().put("ids", sent));
        });
        answer("group_admin", (req, m) -> join(s.groups.get(new JSONObject(m.getString("opt")).getJSONObject("group_apply")
                .getLong("id")), m.getLong("src_uid")), 5);
    }

    // ---- mentions ----

    /** Stores the mention and publishes it to the receiver's queue on momo_feed. */
    private void mention(Account from, Account to, String feedId, String commentId, String comment, String src, int kind)
            throws JSONException {
        JSONObject m = new JSONObject().put("id", String.valueOf(s.newId())).put("feed_id", feedId).put("comment_id", commentId)
                .put("user", s.user(from.uid))
                .put("comment", comment).put("src_comment", src).put("kind", kind)
                .put("dateline", System.currentTimeMillis()).put("group_name", "");
        synchronized (mentions) {
            mentions.computeIfAbsent(to.uid, k -> new ArrayList<JSONObject>()).add(m);
        }
        broker("mention", () -> channel().basicPublish("momo_feed", String.valueOf(to.uid), null,
                m.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Every account named "@name" in a post or comment, other than its writer. */
    private void mentionAll(Account from, JSONArray at, String feedId, String commentId, String comment, String src,
            int kind) throws JSONException {
        for (int i = 0; at != null && i < at.length(); i++) {
            Account to = s.accounts.get(at.getJSONObject(i).getLong("id"));
            if (to != null && to != from) {
                mention(from, to, feedId, commentId, comment, src, kind);
            }
        }
    }

    private void installMentions() {
        // kind 2: named in a post; 1: in a comment on it; 3: in a reply to a comment (the source is that comment)
        after("POST /record/create.json", (req, o) -> mentionAll(req.user, o.optJSONArray("at_users"),
                o.getString("id"), "", o.optString("text"), o.optString("text"), 2));
        after("POST /comment/create.json", (req, o) -> {
            String src = s.feed.post(o.optString("statuses_id")).json.optString("text"), reply = o.optString("reply_id");
            synchronized (s.feed.comments) {
                for (JSONObject c : s.feed.comments) {
                    if (reply.length() > 0 && c.optString("id").equals(reply)) {
                        src = c.optString("text");
                    }
                }
            }
            mentionAll(req.user, o.optJSONArray("at_users"), o.getString("statuses_id"), o.getString("id"),
                    o.optString("text"), src, reply.length() > 0 ? 3 : 1);
        });
        // the caller's mentions, newest first
        s.auth("GET /statuses/aboutme_alone.json", req -> {
            JSONArray data = new JSONArray();
            synchronized (mentions) {
                List<JSONObject> mine = mentions.getOrDefault(req.user.uid, new ArrayList<JSONObject>());
                for (int i = mine.size() - 1; i >= 0; i--) {
                    data.put(mine.get(i));
                }
            }
            return Reply.json(200, new JSONObject().put("data", data));
        });
    }
}
