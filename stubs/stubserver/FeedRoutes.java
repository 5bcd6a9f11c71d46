// Stands in for the status-feed and friend endpoints of the app's HTTP API server (user and friends;
// DynamicSdk, DynamicPoster, DynamicMgr, FriendsManager), which cannot be had.
// Kept in memory beside StubServer's accounts and address books; every answer is computed from what was sent.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Account;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

public class FeedRoutes {
    /** A status: its JSON as sent plus who liked, stored and hid it. */
    public static class Post {
        public final JSONObject json;
        public final Set<Long> likes = new LinkedHashSet<Long>(), stored = new LinkedHashSet<Long>(),
                hidden = new LinkedHashSet<Long>();
        public boolean deleted;

        Post(JSONObject json) {
            this.json = json;
        }
    }

    private final StubServer s;
    /** Every status in the order made; comments likewise. */
    public final List<Post> posts = new ArrayList<Post>();
    public final List<JSONObject> comments = new ArrayList<JSONObject>();
    /** Friend requests {from, to, text} and introductions {from, to, ids, text} as sent. */
    public final List<JSONObject> requests = new ArrayList<JSONObject>(), introductions = new ArrayList<JSONObject>();
    /** Per account: the may-know suggestions it dismissed. */
    private final Map<Long, Set<Long>> ignored = new ConcurrentHashMap<Long, Set<Long>>();

    FeedRoutes(StubServer s) {
        this.s = s;
        installStatuses();
        installComments();
        installFriends();
    }

    /** The accounts named "@name" in the text. */
    JSONArray atUsers(String text) throws JSONException {
        JSONArray out = new JSONArray();
        for (Account a : s.accounts.values()) {
            if (a.role == 1 && text.contains("@" + a.name)) {
                out.put(s.who(a.uid));
            }
        }
        return out;
    }

    /** Friends: each has the other's mobile in his address book. */
    boolean friends(Account a, Account b) {
        return a != b && a.role == 1 && b.role == 1 && s.has(a, b.mobile) && s.has(b, a.mobile);
    }

    List<Account> friendsOf(Account a) {
        List<Account> out = new ArrayList<Account>();
        for (Account b : s.accounts.values()) {
            if (friends(a, b)) {
                out.add(b);
            }
        }
        return out;
    }

    Post post(String id) {
        synchronized (posts) {
            for (Post p : posts) {
                if (p.json.optString("id").equals(id) && !p.deleted) {
                    return p;
                }
            }
        }
        return null;
    }

    /** A status as the viewer sees it (DynamicItemInfo's keys). */
    private JSONObject item(Post p, Account viewer) throws JSONException {
        JSONArray likers = new JSONArray();
        for (long uid : p.likes) {
            likers.put(s.who(uid));
        }
        return new JSONObject(p.json.toString()).put("user", s.user(p.json.getLong("uid")))
                .put("liked", p.likes.contains(viewer.uid) ? 1 : 0).put("storaged", p.stored.contains(viewer.uid) ? 1 : 0)
                .put("hided", p.hidden.contains(viewer.uid) ? 1 : 0).put("like_list", likers)
                .put("at_users", atUsers(p.json.optString("text")));
    }

    private static Reply missing() {
        return Reply.error(404, 404020, "动态不存在");
    }

    private void installStatuses() {
        // a new status: {"text", "images": [url...], "retweet_id"}
        s.auth("POST /record/create.json", req -> {
            JSONObject in = req.json();
            String text = in.optString("text").trim();
            JSONArray images = in.optJSONArray("images");
            String retweet = in.optString("retweet_id");
            if (text.length() == 0 && (images == null || images.length() == 0) && retweet.length() == 0) {
                return Reply.error(400, 400020, "内容不能为空");
            }
            if (retweet.length() > 0 && post(retweet) == null) {
                return missing();
            }
            Post p = new Post(new JSONObject().put("id", String.valueOf(s.newId())).put("uid", req.user.uid)
                    .put("text", text).put("images", images == null ? new JSONArray() : images)
                    .put("retweet_id", retweet).put("created_at", s.now()).put("source_name", ""));
            synchronized (posts) {
                posts.add(p);
            }
            return Reply.json(200, item(p, req.user));
        });
        // a user's statuses, newest first: downtime = older than, uptime = newer than; "delete" = his destroyed ones
        s.auth("GET /statuses/user.json", req -> {
            long uid = Long.parseLong(req.query.getOrDefault("user_id", String.valueOf(req.user.uid)));
            int count = Integer.parseInt(req.query.getOrDefault("count", "20"));
            String down = req.query.get("downtime"), up = req.query.get("uptime");
            JSONArray data = new JSONArray(), deleted = new JSONArray();
            synchronized (posts) {
                for (int i = posts.size() - 1; i >= 0; i--) {
                    Post p = posts.get(i);
                    long at = p.json.getLong("created_at");
                    if (p.json.getLong("uid") != uid) {
                        continue;
                    } else if (p.deleted) {
                        deleted.put(p.json.getString("id"));
                    } else if (data.length() < count && (down == null || at < Long.parseLong(down))
                            && (up == null || at > Long.parseLong(up))) {
                        data.put(item(p, req.user));
                    }
                }
            }
            return Reply.json(200, new JSONObject().put("data", data).put("delete", deleted));
        });
        s.auth("GET /statuses/show/*", req -> {
            Post p = post(req.tail.replace(".json", ""));
            return p == null ? missing() : Reply.json(200, item(p, req.user));
        });
        s.auth("POST /praise/create.json", req -> mark(req, p -> p.likes, true));
        s.auth("POST /statuses/store.json", req -> mark(req, p -> p.stored, req.json().optInt("store") == 1));
        s.auth("POST /statuses/hide.json", req -> mark(req, p -> p.hidden, req.json().optInt("hide") == 1));
        s.auth("POST /statuses/destroy/*", req -> {
            Post p = post(req.tail.replace(".json", ""));
            if (p == null) {
                return missing();
            }
            if (p.json.getLong("uid") != req.user.uid) {
                return Reply.error(403, 403020, "只能删除自己的动态");
            }
            p.deleted = true;
            return Reply.json(200, new JSONObject().put("id", p.json.getString("id")));
        });
    }

    /** Sets (on) or clears the caller's mark in the set of the status "statuses_id" (likes, stored or hidden). */
    private Reply mark(Request req, Function<Post, Set<Long>> set, boolean on) throws JSONException {
        Post p = post(req.json().optString("statuses_id"));
        if (p == null) {
            return missing();
        }
        synchronized (posts) {
            if (on) {
                set.apply(p).add(req.user.uid);
            } else {
                set.apply(p).remove(req.user.uid);
            }
        }
        return Reply.json(200, item(p, req.user));
    }

    private void installComments() {
        // {"statuses_id", "text", "reply_id"}; created_at counts tenths of milliseconds, as the app reads it
        s.auth("POST /comment/create.json", req -> {
            JSONObject in = req.json();
            String text = in.optString("text").trim();
            if (post(in.optString("statuses_id")) == null) {
                return missing();
            }
            if (text.length() == 0) {
                return Reply.error(400, 400021, "评论不能为空");
            }
            JSONObject c = new JSONObject().put("id", String.valueOf(s.newId())).put("statuses_id", in.optString("statuses_id"))
                    .put("created_at", s.now() * 10).put("user", s.user(req.user.uid)).put("text", text)
                    .put("reply_id", in.optString("reply_id")).put("source_name", "").put("at_users", atUsers(text));
            synchronized (comments) {
                comments.add(c);
            }
            return Reply.json(200, c);
        });
        // oldest first: next = the last count before the time (all when 0), pre = the first count after it
        s.auth("GET /comment.json", req -> {
            String id = req.query.getOrDefault("statuses_id", "");
            int count = Integer.parseInt(req.query.getOrDefault("count", "20"));
            String next = req.query.get("next"), pre = req.query.get("pre");
            List<JSONObject> match = new ArrayList<JSONObject>();
            synchronized (comments) {
                for (JSONObject c : comments) {
                    long at = c.getLong("created_at");
                    if (c.getString("statuses_id").equals(id)
                            && (next == null || Long.parseLong(next) == 0 || at < Long.parseLong(next))
                            && (pre == null || at > Long.parseLong(pre))) {
                        match.add(c);
                    }
                }
            }
            int from = pre != null ? 0 : Math.max(0, match.size() - count);
            return Reply.json(200, new JSONArray(match.subList(from, Math.min(match.size(), from + count))));
        });
    }

    private JSONObject friendJson(Account a, Account viewer) throws JSONException {
        return s.user(a.uid).put("is_common", friends(viewer, a) ? 1 : 0);
    }

    private void installFriends() {
        // the friends of user_id (the caller's without it); is_common = a friend of the caller too
        s.auth("GET /friend.json", req -> {
            Account of = s.accounts.get(Long.parseLong(req.query.getOrDefault("user_id", String.valueOf(req.user.uid))));
            if (of == null) {
                return Reply.error(404, 404002, "用户不存在");
            }
            JSONArray data = new JSONArray();
            for (Account b : friendsOf(of)) {
                data.put(friendJson(b, req.user));
            }
            return Reply.json(200, new JSONObject().put("data", data));
        });
        // may know: in the caller's address book or friends of his friends, not friends yet, not dismissed
        s.auth("GET /friend/pending.json", req -> {
            Set<Account> may = new LinkedHashSet<Account>();
            for (Account b : s.accounts.values()) {
                if (b.role == 1 && s.has(req.user, b.mobile)) {
                    may.add(b);
                }
            }
            for (Account f : friendsOf(req.user)) {
                may.addAll(friendsOf(f));
            }
            JSONArray data = new JSONArray();
            Set<Long> no = ignored.getOrDefault(req.user.uid, Set.of());
            for (Account b : may) {
                if (b != req.user && !friends(req.user, b) && !no.contains(b.uid)) {
                    data.put(friendJson(b, req.user));
                }
            }
            return Reply.json(200, new JSONObject().put("data", data));
        });
        s.auth("POST /friend/ignored_pending.json", req -> {
            long id = req.json().optLong("ids");
            ignored.computeIfAbsent(req.user.uid, k -> ConcurrentHashMap.newKeySet()).add(id);
            return Reply.json(200, new JSONObject().put("ids", id));
        });
        s.auth("POST /friend/create/*", req -> {
            Account to = s.accounts.get(StubServer.idOf(req.tail));
            if (to == null || to == req.user) {
                return Reply.error(404, 404002, "用户不存在");
            }
            synchronized (requests) {
                for (JSONObject r : requests) {
                    if (r.getLong("from") == req.user.uid && r.getLong("to") == to.uid) {
                        return Reply.json(400, new JSONObject().put("error", "已经发送过好友请求"));
                    }
                }
                requests.add(new JSONObject().put("from", req.user.uid).put("to", to.uid)
                        .put("text", req.json().optString("text")));
            }
            return Reply.json(200, new JSONObject().put("to", to.uid));
        });
        s.auth("POST /friend/introduce/*", req -> {
            Account to = s.accounts.get(StubServer.idOf(req.tail));
            JSONObject in = req.json();
            if (to == null || in.optString("ids").length() == 0) {
                return Reply.error(404, 404002, "用户不存在");
            }
            synchronized (introductions) {
                introductions.add(new JSONObject().put("from", req.user.uid).put("to", to.uid)
                        .put("ids", in.optString("ids")).put("text", in.optString("text")));
            }
            return Reply.json(200, new JSONObject().put("to", to.uid));
        });
        // another user's profile: gender, birthday and residence as filled in on his card
        s.auth("GET /user/show/*", req -> {
            Account a = s.accounts.get(StubServer.idOf(req.tail));
            if (a == null) {
                return Reply.error(404, 404002, "用户不存在");
            }
            JSONObject card = s.cards.getOrDefault(a.uid, new JSONObject());
            return Reply.json(200, s.user(a.uid).put("nickname", "").put("sign", a.sign).put("gender", card.optInt("gender"))
                    .put("birthplace", "").put("birthday", card.optString("birthday")).put("residence", card.optString("residence"))
                    .put("friends_count", friendsOf(a).size()));
        });
    }
}
