// Stands in for the push server that the app's push library (im.momo.service.pushable.PushService)
// connects to, which cannot be had. Listens on 127.0.0.1, keeps its
// subscriptions in memory. The wire format is the one in PushService's top comment:
//   frame = [2 bytes header length][header JSON, UTF-8][4 bytes body length][body], big-endian;
//   header "type": subscribe / subscribe_ack / unsubscribe / submit (also: no type) / submit_ack / message.
// A subscription's token is the user's oauth_key; the function given to the constructor maps it to a uid.
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

    /** One app connection. Writes are serialised on it. */
    private static class Conn {
        final Socket socket;
        final DataOutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized boolean send(JSONObject header, byte[] body) {
            try {
                byte[] h = header.toString().getBytes(StandardCharsets.UTF_8);
                out.writeShort(h.length);
                out.write(h);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** One subscription: an app (appkey) of a user (uid, from the token) on a connection. */
    private static class Sub {
        final String id, appkey, token, uid;
        final Conn conn;
        /** Business names asked for; empty = all. */
        volatile Set<String> businesses;

        Sub(String id, String appkey, String token, String uid, Conn conn) {
            this.id = id;
            this.appkey = appkey;
            this.token = token;
            this.uid = uid;
            this.conn = conn;
        }

        boolean wants(String business) {
            return business == null || businesses.isEmpty() || businesses.contains(business);
        }
    }

    /** Chooses where an accepted submit goes (and may store it): the sender's uid, the header, the receivers. */
    public interface Router {
        Set<String> route(String from, JSONObject header, Set<String> to, byte[] message);
    }

    private final Function<String, String> uidOfToken;
    /** Null: to each receiver as given. */
    public volatile Router router;
    /** False: submits are acknowledged but go nowhere (a lossy network: the app's send time-out is tried). */
    public volatile boolean delivering = true;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "push-server");
        t.setDaemon(true);
        return t;
    });
    private final AtomicLong nextSub = new AtomicLong(1);
    /** sub_id -> subscription. */
    private final Map<String, Sub> subs = new ConcurrentHashMap<String, Sub>();
    private ServerSocket server;

    /** uidOfToken: the user's oauth_key -> uid, or null for an unknown token. */
    public PushServer(Function<String, String> uidOfToken) {
        this.uidOfToken = uidOfToken;
    }

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public PushServer start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Whether the user has a subscription (an app of his that listens). */
    public boolean isSubscribed(String uid) {
        for (Sub s : subs.values()) {
            if (s.uid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        for (Sub s : subs.values()) {
            s.conn.close();
        }
        pool.shutdownNow();
    }

    /**
     * Delivers a message to every subscription of the user that takes the header's business_id.
     * The header JSON (e.g. {"business_id":"momo_im"}) gets type "message", the subscription's
     * sub_id and, if it has none, the current timestamp. Returns the number of subscriptions reached.
     */
    public int deliver(String uid, String header, byte[] body) {
        return deliver(uid, header, body, null);
    }

    /** The same, leaving out the subscriptions made with the token except (the client that caused the message). */
    public int deliver(String uid, String header, byte[] body, String except) {
        JSONObject h;
        try {
            h = new JSONObject(header);
            if (!h.has("timestamp")) {
                h.put("timestamp", System.currentTimeMillis());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad push header: " + header);
        }
        String business = h.optString("business_id", null);
        int n = 0;
        for (Sub s : subs.values()) {
            if (s.uid.equals(uid) && s.wants(business) && !s.token.equals(except)) {
                try {
                    JSONObject copy = new JSONObject(h.toString()).put("type", "message").put("sub_id", s.id);
                    if (s.conn.send(copy, body)) {
                        n++;
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return n;
    }

    private void serve(Socket socket) {
        Conn conn = null;
        try {
            conn = new Conn(socket);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                byte[] header = new byte[in.readUnsignedShort()];
                in.readFully(header);
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                try {
                    onFrame(conn, new JSONObject(new String(header, StandardCharsets.UTF_8)), body);
                } catch (JSONException e) {
                    System.out.println("push: bad frame: " + e.getMessage());
                }
            }
        } catch (IOException | RuntimeException e) {
            // connection closed or broken
        } finally {
            for (Sub s : subs.values()) {
                if (s.conn == conn) {
                    subs.remove(s.id);
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void onFrame(Conn conn, JSONObject header, byte[] body) throws JSONException {
        String type = header.optString("type", "submit");
        Sub own = subs.get(header.optString("sub_id"));
        if (own != null && own.conn != conn) {
            own = null;
        }
        if ("subscribe".equals(type)) {
            subscribe(conn, new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } else if ("unsubscribe".equals(type)) {
            if (own != null) {
                subs.remove(own.id);
            }
        } else if ("submit".equals(type)) {
            long now = System.currentTimeMillis();
            JSONObject ack = new JSONObject().put("type", "submit_ack").put("up_seq", header.optInt("up_seq"))
                    .put("timestamp", now);
            int result = 200;
            if (own == null) {
                result = 401;
            } else {
                ack.put("sub_id", own.id);
                try {
                    ByteBuffer b = ByteBuffer.wrap(body);
                    byte[] r = new byte[b.getShort() & 0xffff];
                    b.get(r);
                    byte[] message = new byte[b.getInt()];
                    b.get(message);
                    JSONArray ids = new JSONObject(new String(r, StandardCharsets.UTF_8)).getJSONArray("id");
                    Set<String> to = new LinkedHashSet<String>();
                    for (int i = 0; i < ids.length(); i++) {
                        to.add(ids.getString(i));
                    }
                    JSONObject out = new JSONObject(header.toString());
                    out.remove("type");
                    out.remove("sub_id");
                    out.remove("up_seq");
                    out.put("timestamp", now);
                    Router via = router;
                    for (String uid : !delivering ? new HashSet<String>() : via == null ? to : via.route(own.uid, out, to, message)) {
                        deliver(uid, out.toString(), message);
                    }
                } catch (RuntimeException | JSONException e) {
                    result = 400;
                }
            }
            conn.send(ack, new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One subscription per connection, appkey and token: subscribing again updates it and keeps its id. */
    private void subscribe(Conn conn, JSONObject in) throws JSONException {
        String appkey = in.optString("appkey"), token = in.optString("token");
        String uid = token.length() == 0 ? null : uidOfToken.apply(token);
        JSONObject ack = new JSONObject().put("appkey", appkey).put("token", token);
        if (uid == null) {
            ack.put("result", 401);
        } else {
            Set<String> businesses = new HashSet<String>();
            JSONArray a = in.optJSONArray("businesses");
            for (int i = 0; a != null && i < a.length(); i++) {
                businesses.add(a.getJSONObject(i).getString("name"));
            }
            Sub sub = null;
            for (Sub s : subs.values()) {
                if (s.conn == conn && s.appkey.equals(appkey) && s.token.equals(token)) {
                    sub = s;
                }
            }
            if (sub == null) {
                sub = new Sub("s" + nextSub.getAndIncrement(), appkey, token, uid, conn);
            }
            sub.businesses = businesses;
            subs.put(sub.id, sub);
            ack.put("result", 200).put("sub_id", sub.id);
        }
        conn.send(new JSONObject().put("type", "subscribe_ack"), ack.toString().getBytes(StandardCharsets.UTF_8));
    }
}
