// Part of the stand-in for the app's HTTP API server (StubServer) and for the map service the app
// reaches under the system property app.maps (IMUtil, WebMapActivity): weibo binding and avatars of
// the own card, voice messages (uploads, and audio frames of the push channel joined into stored
// chats), the robots' pages, and the map calls (static map image, coordinate correction, place search
// in places.json, the map page). Kept in memory; every answer is computed from the requests.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;

class PersonRoutes {
    private static final byte[] AMR = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);

    private final StubServer s;
    /** Avatars: "<uid>_<version>" -> {small JPEG, big JPEG}. */
    private final Map<String, byte[][]> avatars = new ConcurrentHashMap<String, byte[][]>();
    /** Voice files (uploaded or joined from frames) by id, and the frames of voice chats in progress by chat id. */
    private final Map<Long, byte[]> audios = new ConcurrentHashMap<Long, byte[]>();
    private final Map<String, ByteArrayOutputStream> incoming = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    private final JSONArray places;

    PersonRoutes(StubServer s) throws IOException {
        this.s = s;
        places = StubServer.readList("places");
        installCard();
        installVoice();
        installMaps();
    }

    // ---- the own card: weibo binding, avatar and robot pages ----

    private void installCard() {
        s.auth("POST /weibo/bind.json", req -> {
            JSONObject in = req.json();
            String site = in.optString("site").toLowerCase(), account = in.optString("account").trim();
            if (!site.equals("sina") && !site.equals("tencent")) {
                return Reply.error(400, 400020, "不支持的微博");
            }
            if (account.length() == 0 || in.optString("password").length() == 0) {
                return Reply.error(403, 403020, "微博帐号或密码错误");
            }
            String url = "http://" + site + ".weibo.example/" + account;
            JSONObject card = s.cards.computeIfAbsent(req.user.uid, k -> new JSONObject());
            synchronized (card) {
                JSONArray urls = card.optJSONArray("urls"), keep = new JSONArray();
                for (int i = 0; urls != null && i < urls.length(); i++) {
                    if (!site.equalsIgnoreCase(urls.getJSONObject(i).optString("type"))) {
                        keep.put(urls.get(i));
                    }
                }
                card.put("urls", keep.put(new JSONObject().put("type", site).put("value", url)));
            }
            return Reply.json(200, new JSONObject().put("site", site).put("url", url).put("follow", in.optBoolean("follow")));
        });
        // {"small", "big"}: Base64 JPEGs; the card's avatar becomes .../<uid>_<version>_48.jpg (sizes up to 130: small, else big)
        s.auth("POST /photo/avatar.json", this::ownAvatar);
        s.route("GET /photo/avatar/*", req -> {
            String[] p = req.tail.split("[_.]");
            byte[][] a = p.length == 4 ? avatars.get(p[0] + "_" + p[1]) : null;
            return a == null ? Reply.error(404, 404008, "图片不存在") : new Reply(200, "image/jpeg",
                    a[p[2].matches("\\d+") && Integer.parseInt(p[2]) <= 130 ? 0 : 1]);
        });
        // the robot's page (RequestUrl.ROBOT_3G_URL + uid + "?token="); its buttons call the app's "robot" bridge
        s.auth("GET /3g/robot/*", req -> {
            JSONObject r = s.robots.get(req.tail.matches("\\d+") ? Long.parseLong(req.tail) : -1L);
            if (r == null) {
                return Reply.error(404, 404006, "机器人不存在");
            }
            long id = r.getLong("uid");
            boolean on = s.subscriptions.getOrDefault(req.user.uid, new ConcurrentHashMap<Long, String>()).containsKey(id);
            String info = new JSONObject().put("robot_id", id).put("name", r.getString("name")).toString();
            String html = "<html><head><meta charset=\"utf-8\"><title>" + r.getString("name") + "</title></head><body>"
                    + "<h3>" + r.getString("name") + "</h3><p>" + (on ? "已订阅" : "未订阅") + "</p>"
                    + (on ? "<button onclick=\"robot.cancelSubscribe('" + id + "');location.reload()\">取消订阅</button>"
                          : "<button onclick='robot.subscribe(\"" + id + "\"," + JSONObject.quote(info) + ");location.reload()'>订阅</button>")
                    + "</body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The account's own avatar from {"small", "big"} (Base64 JPEGs), served back under /photo/avatar/. */
    Reply ownAvatar(StubServer.Request req) throws Exception {
        JSONObject in = req.json();
        byte[] small = Base64.getDecoder().decode(in.optString("small")), big = Base64.getDecoder().decode(in.optString("big"));
        if (small.length == 0 || big.length == 0) {
            return Reply.error(400, 400021, "头像不能为空");
        }
        String key = req.user.uid + "_" + s.newId();
        avatars.put(key, new byte[][] {small, big});
        req.user.avatar = "http://" + req.headers.getFirst("Host") + "/photo/avatar/" + key + "_48.jpg";
        return Reply.json(200, new JSONObject().put("src", req.user.avatar));
    }

    // ---- voice: whole files (POST /audio/upload.json) and push frames joined into a stored chat ----

    private String audioUrl(long id) {
        return "http://127.0.0.1:" + s.getPort() + "/audio/" + id + ".amr";
    }

    private void installVoice() {
        s.auth("POST /audio/upload.json", req -> {
            if (req.body.length <= AMR.length || !new String(req.body, 0, AMR.length, StandardCharsets.US_ASCII).equals("#!AMR\n")) {
                return Reply.error(400, 400022, "不是AMR文件");
            }
            long id = s.newId();
            audios.put(id, req.body);
            return Reply.json(200, new JSONObject().put("src", audioUrl(id)));
        });
        s.route("GET /audio/*", req -> StubServer.file(audios, req.tail, "audio/amr", 404009, "语音不存在"));
    }

    /**
     * A frame of a voice chat (business momo_audio, contentType audio/amr): chat JSON, one 0 byte,
     * AMR bytes at the frame's offset. The end frame (length 0) stores the joined file as an audio
     * chat with the chat's id, echoed to the sender; the frames themselves go on to the receivers.
     */
    void audioFrame(String from, JSONObject header, byte[] message) {
        int zero = 0;
        while (zero < message.length && message[zero] != 0) {
            zero++;
        }
        try {
            JSONObject chat = new JSONObject(new String(message, 0, zero, StandardCharsets.UTF_8));
            JSONObject frame = chat.getJSONObject("content");
            String id = chat.getString("id");
            if (!from.equals(chat.getJSONObject("sender").optString("id"))) {
                return;
            }
            ByteArrayOutputStream file = incoming.computeIfAbsent(id, k -> new ByteArrayOutputStream());
            synchronized (file) {
                if (file.size() == 0) {
                    file.write(AMR, 0, AMR.length);
                }
                if (frame.optLong("length") > 0 && file.size() == frame.optLong("offset") + AMR.length) {
                    file.write(message, zero + 1, message.length - zero - 1);
                    return;
                }
            }
            if (frame.optLong("length") == 0 && incoming.remove(id) != null && file.size() > AMR.length) {
                long audio = s.newId();
                audios.put(audio, file.toByteArray());
                chat.put("content", new JSONObject().put("type", "audio").put("url", audioUrl(audio))
                        .put("duration", frame.optLong("duration")).put("played", false));
                chat = s.store(chat, header.optLong("timestamp", System.currentTimeMillis()));
                s.push.deliver(from, new JSONObject().put("business_id", "momo_im").put("timestamp", chat.getLong("timestamp"))
                        .toString(), chat.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            System.out.println("stub: bad audio frame: " + e.getMessage());
        }
    }

    // ---- maps under /maps (app.maps): static image, fix.json, search.json, the map page ----

    /** Web Mercator pixel of a coordinate at a zoom level: {x, y}. */
    private static double[] pixel(double lat, double lng, int zoom) {
        double size = 256 * Math.pow(2, zoom), sin = Math.sin(Math.toRadians(lat));
        return new double[] {(lng + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    /** WGS-84 to the map's offset coordinates (GCJ-02) inside China; elsewhere unchanged. */
    private static double[] fix(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[] {lat, lng};
        }
        double x = lng - 105, y = lat - 35, a = 6378245.0, ee = 0.00669342162296594323;
        double wave = (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + wave
                + (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3
                + (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
        double dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + wave
                + (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3
                + (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
        double rad = Math.toRadians(lat), magic = 1 - ee * Math.sin(rad) * Math.sin(rad), sqrt = Math.sqrt(magic);
        return new double[] {lat + dLat * 180 / ((a * (1 - ee)) / (magic * sqrt) * Math.PI),
                lng + dLng * 180 / (a / sqrt * Math.cos(rad) * Math.PI)};
    }

    /** Metres between two coordinates. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(h));
    }

    /** An RGB PNG of the pixels (0xRRGGBB, row by row). */
    private static byte[] png(int w, int h, int[] rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, rgb, 0, w);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ImageIO.write(image, "png", file);
        return file.toByteArray();
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private void installMaps() {
        // staticmap?center=lat,lng&zoom=z&size=WxH&markers=lat,lng|lat,lng: a PNG with a grid fixed to the world and the markers
        s.route("GET /maps/staticmap", req -> {
            double[] c = latLng(req.query.getOrDefault("center", "0,0"));
            int zoom = Integer.parseInt(req.query.getOrDefault("zoom", "15"));
            String[] wh = req.query.getOrDefault("size", "400x240").split("x");
            int w = Math.min(2048, Integer.parseInt(wh[0])), h = Math.min(2048, Integer.parseInt(wh[1]));
            double[] cp = pixel(c[0], c[1], zoom);
            int[] rgb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) { // grid lines every 64 world pixels
                    boolean line = Math.floorMod((long) (cp[0] - w / 2.0) + x, 64) == 0 || Math.floorMod((long) (cp[1] - h / 2.0) + y, 64) == 0;
                    rgb[y * w + x] = line ? 0xC8C8C0 : 0xEEEEE0;
                }
            }
            for (String m : req.query.getOrDefault("markers", "").split("\\|")) {
                if (m.contains(",")) {
                    double[] mp = pixel(latLng(m)[0], latLng(m)[1], zoom);
                    int mx = (int) (mp[0] - cp[0] + w / 2.0), my = (int) (mp[1] - cp[1] + h / 2.0);
                    for (int y = Math.max(0, my - 6); y < Math.min(h, my + 7); y++) {
                        for (int x = Math.max(0, mx - 6); x < Math.min(w, mx + 7); x++) {
                            rgb[y * w + x] = (x - mx) * (x - mx) + (y - my) * (y - my) <= 36 ? 0xFF0000 : rgb[y * w + x];
                        }
                    }
                }
            }
            return new Reply(200, "image/png", png(w, h, rgb));
        });
        s.route("GET /maps/fix.json", req -> {
            double[] f = fix(Double.parseDouble(req.query.get("lat")), Double.parseDouble(req.query.get("lng")));
            return Reply.json(200, new JSONObject().put("latitude", f[0]).put("longitude", f[1]));
        });
        // search.json?q=&lat=&lng=: places whose name or address holds q, nearest first
        s.route("GET /maps/search.json", req -> {
            String q = req.query.getOrDefault("q", "").trim();
            double lat = Double.parseDouble(req.query.getOrDefault("lat", "0")), lng = Double.parseDouble(req.query.getOrDefault("lng", "0"));
            ArrayList<JSONObject> found = new ArrayList<JSONObject>();
            for (int i = 0; q.length() > 0 && i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                if (p.getString("name").contains(q) || p.getString("address").contains(q)) {
                    found.add(new JSONObject(p.toString()).put("distance",
                            Math.round(distance(lat, lng, p.getDouble("latitude"), p.getDouble("longitude")))));
                }
            }
            found.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
            return Reply.json(200, new JSONArray(found));
        });
        // the map page of WebMapActivity: its "android" bridge gives the positions, the page shows them on a static map
        s.route("GET /maps/android.html", req -> new Reply(200, "text/html; charset=utf-8", ("<html><body style=\"margin:0\">"
                + "<img id=\"map\" style=\"width:100%\"><script>var type='ROADMAP', at = [];"
                + "function show(){document.getElementById('map').src='staticmap?center='+at[0]+'&zoom=15&size=480x800&maptype='+type+'&markers='+at.join('|');}"
                + "function showSingle(lat,lng){at=[lat+','+lng];show();}"
                + "function showBoth(lat,lng,myLat,myLng){at=[lat+','+lng,myLat+','+myLng];show();}"
                + "function setMapType(t){type=t;show();}"
                + "type=android.getMapType();showSingle(android.getOtherLatitude(),android.getOtherLongitude());"
                + "</script></body></html>").getBytes(StandardCharsets.UTF_8)));
    }
}
