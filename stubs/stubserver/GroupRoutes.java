// Part of the stand-in for the app's HTTP API server (StubServer): the calls of groups and events
// (activities), the mass SMS to their members, the event's web page and the contact avatar upload.
// Groups come from groups.json (StubServer), events from activities.json; answers are computed from them.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;

public class GroupRoutes {
    /** Apply types of the mass SMS filter codes 1 join, 2 interest, 3 not join, 4 unconfirmed. */
    private static final int[] FILTER_APPLY_TYPE = {-1, 1, 3, 2, 0};

    private final StubServer s;
    /** activities.json entries by id. */
    private final Map<Long, JSONObject> activities = new TreeMap<Long, JSONObject>();
    /** Every mass SMS accepted: what was sent, with the sender ("from") and the mobiles it went to ("to"). */
    public final List<JSONObject> massSms = Collections.synchronizedList(new ArrayList<JSONObject>());

    GroupRoutes(StubServer s) throws IOException {
        this.s = s;
        try {
            JSONArray a = StubServer.readList("activities");
            for (int i = 0; i < a.length(); i++) {
                activities.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("bad activities.json: " + e.getMessage());
        }
        routes();
    }

    /** Whether uid is the group's master (its creator if none is named) or one of its managers. */
    static boolean manages(JSONObject g, long uid) {
        return g.optLong("master", g.optLong("creator")) == uid || StubServer.in(g.optJSONArray("managers"), uid);
    }

    /** The group if the caller is one of its members, else null. */
    private JSONObject group(long id, long uid) {
        JSONObject g = s.groups.get(id);
        return g != null && StubServer.in(g.optJSONArray("members"), uid) ? g : null;
    }

    /** The member entry of uid in the event, or null. */
    private static JSONObject member(JSONObject event, long uid) {
        JSONArray m = event.optJSONArray("members");
        for (int i = 0; m != null && i < m.length(); i++) {
            if (m.optJSONObject(i).optLong("uid") == uid) {
                return m.optJSONObject(i);
            }
        }
        return null;
    }

    /** An event as /activity.json and /activity/show give it. */
    private JSONObject info(JSONObject e) throws JSONException {
        JSONArray organizer = new JSONArray(), ids = e.optJSONArray("organizer");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            organizer.put(s.who(ids.getLong(i)));
        }
        return new JSONObject().put("id", e.getLong("id")).put("title", e.getString("title"))
                .put("place", e.optString("place")).put("start_at", e.optLong("start_at")).put("is_hide", 0)
                .put("organizer", organizer).put("member_count", e.getJSONArray("members").length());
    }

    /** A group member as a contact card (id = his uid within the group). */
    private JSONObject groupContact(JSONObject g, long uid) throws JSONException {
        StubServer.Account a = s.accounts.get(uid);
        return new JSONObject().put("id", uid).put("momo_user_id", uid).put("given_name", a.name)
                .put("avatar", a.avatar).put("modified_at", g.optLong("created_at") * 1000)
                .put("tels", new JSONArray().put(new JSONObject().put("type", "cell").put("value", a.mobile)));
    }

    private void routes() {
        s.auth("GET /group_contact/*", req -> {
            JSONObject g = group(StubServer.idOf(req.tail), req.user.uid);
            if (g == null) {
                return Reply.error(404, 404010, "群组不存在");
            }
            JSONArray out = new JSONArray(), m = g.getJSONArray("members");
            for (int i = 0; i < m.length(); i++) {
                out.put(new JSONObject().put("id", m.getLong(i)).put("modified_at", g.optLong("created_at") * 1000));
            }
            return Reply.json(200, out);
        });
        s.auth("POST /group_contact/show_batch/*", req -> {
            JSONObject g = group(StubServer.idOf(req.tail), req.user.uid);
            if (g == null) {
                return Reply.error(404, 404010, "群组不存在");
            }
            JSONArray out = new JSONArray();
            for (long id : StubServer.ids(req.json().optString("ids"))) {
                if (StubServer.in(g.getJSONArray("members"), id)) {
                    out.put(groupContact(g, id));
                }
            }
            return Reply.json(200, out);
        });
        s.auth("GET /activity.json", req -> {
            JSONArray data = new JSONArray();
            for (JSONObject e : activities.values()) {
                if (member(e, req.user.uid) != null) {
                    data.put(info(e));
                }
            }
            return Reply.json(200, new JSONObject().put("data", data));
        });
        s.auth("GET /activity/show/*", req -> {
            JSONObject e = activities.get(StubServer.idOf(req.tail));
            if (e == null) {
                return Reply.error(400, 400502, "活动已删除");
            }
            return member(e, req.user.uid) == null ? Reply.error(403, 403010, "不是活动成员") : Reply.json(200, info(e));
        });
        s.auth("GET /activity_member/*", req -> {
            JSONObject e = activities.get(StubServer.idOf(req.tail));
            if (e == null || member(e, req.user.uid) == null) {
                return Reply.error(404, 404011, "活动不存在");
            }
            JSONArray out = new JSONArray(), m = e.getJSONArray("members");
            for (int i = 0; i < m.length(); i++) {
                StubServer.Account a = s.accounts.get(m.getJSONObject(i).getLong("uid"));
                out.put(new JSONObject().put("apply_type", m.getJSONObject(i).getInt("apply_type"))
                        .put("grade", m.getJSONObject(i).getInt("grade")).put("user", s.user(a.uid).put("mobile", a.mobile)));
            }
            return Reply.json(200, out);
        });
        // {"id", "type": "group"|"action", "filter": [codes], "text"}: a manager (group) or organizer
        // (event) sends the text to the other members, an event's only to those the filter names
        s.auth("POST /sms/mass.json", req -> {
            JSONObject in = req.json();
            String text = in.optString("text").trim();
            if (text.length() == 0 || text.length() > 140) {
                return Reply.error(400, 400926, "短信内容应为1到140个字");
            }
            List<Long> to = new ArrayList<Long>();
            if ("group".equals(in.optString("type"))) {
                JSONObject g = group(in.optLong("id"), req.user.uid);
                if (g == null || !manages(g, req.user.uid)) {
                    return Reply.error(403, 403011, "只有管理员可以群发短信");
                }
                JSONArray m = g.getJSONArray("members");
                for (int i = 0; i < m.length(); i++) {
                    to.add(m.getLong(i));
                }
            } else {
                JSONObject e = activities.get(in.optLong("id"));
                if (e == null || !StubServer.in(e.optJSONArray("organizer"), req.user.uid)) {
                    return Reply.error(403, 403011, "只有组织者可以群发短信");
                }
                JSONArray filter = in.optJSONArray("filter"), m = e.getJSONArray("members");
                for (int i = 0; i < m.length(); i++) {
                    for (int j = 0; filter != null && j < filter.length(); j++) {
                        int code = filter.optInt(j);
                        if (code > 0 && code < FILTER_APPLY_TYPE.length
                                && m.getJSONObject(i).getInt("apply_type") == FILTER_APPLY_TYPE[code]) {
                            to.add(m.getJSONObject(i).getLong("uid"));
                        }
                    }
                }
            }
            JSONArray mobiles = new JSONArray();
            for (long uid : to) {
                if (uid != req.user.uid) {
                    mobiles.put(s.accounts.get(uid).mobile);
                }
            }
            if (mobiles.length() == 0) {
                return Reply.error(400, 400927, "没有符合条件的接收人");
            }
            massSms.add(new JSONObject(in.toString()).put("from", req.user.uid).put("to", mobiles));
            return Reply.json(200, new JSONObject().put("count", mobiles.length()));
        });
        // the event's page (class 7) as the web view shows it; the caller by its oauth_token
        s.route("GET /transfer/apiserver.php", req -> {
            JSONObject e = "7".equals(req.query.get("class")) && req.query.getOrDefault("id", "").matches("\\d+")
                    ? activities.get(Long.parseLong(req.query.get("id"))) : null;
            if (req.user == null || e == null || member(e, req.user.uid) == null) {
                return new Reply(404, "text/html; charset=utf-8", "<html><body>页面不存在</body></html>".getBytes(StandardCharsets.UTF_8));
            }
            int[] counts = new int[4];
            JSONArray m = e.getJSONArray("members");
            for (int i = 0; i < m.length(); i++) {
                counts[m.getJSONObject(i).getInt("apply_type")]++;
            }
            String html = "<html><head><title>" + e.getString("title") + "</title></head><body><h1>" + e.getString("title")
                    + "</h1><p>地点：" + e.optString("place") + "</p><p>时间："
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(e.optLong("start_at") * 1000))
                    + "</p><p>参加 " + counts[1] + "，感兴趣 " + counts[3] + "，不参加 " + counts[2] + "，未确认 " + counts[0]
                    + "</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
        // a contact's avatar, the picture's bytes as the body: stored and served under /photo/;
        // {"small", "big"} (HttpToolkit.uploadMyAvatar) is the account's own, as /photo/avatar.json
        s.auth("POST /photo/update_avatar.json", req -> {
            if (req.body.length > 0 && req.body[0] == '{') {
                return s.person.ownAvatar(req);
            }
            if (req.body.length == 0) {
                return Reply.error(400, 400008, "图片不能为空");
            }
            long id = s.newId();
            s.photos.put(id, req.body);
            return Reply.json(200, new JSONObject().put("id", id).put("src", StubServer.photoUrl(req, id)));
        });
    }
}
