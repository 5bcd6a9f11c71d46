/*
 * Tests voice messages and location sharing on the chat page opened through ChatRig. record()
 * imitates push-to-talk: it holds the button, swaps the recorder's output file for a generated AMR
 * file and reads the sender's state by reflection. voiceFromPeer() splits a file into framed
 * pushes as the peer's phone sends them. setUp makes every clip report 400 ms, so the looper clock
 * drives playback and the play queue. The location tests feed a position through rig.locate, drive
 * LocationPickerActivity and WebMapActivity, and check the JavaScript calls made to the map page.
 */
package cn.com.nd.momo.im.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.buss.TalkHistoryAdapter;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.im.view.LocationSearchTextView;
import cn.com.nd.momo.util.HttpToolkit;

/** Voice and location in the chat page of the person's pager. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAndLocationTest {
    /**
     * As a rule the rig is started and ended around every test.
     */
    @Rule
    public final ChatRig rig = new ChatRig();

    @Before
    public void setUp() {
        // the device's decoder: every clip of these tests is 20 AMR frames, 400 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /** An AMR-NB file (12.2 kbit/s) of so many 20 ms frames, each frame its own bytes. */
    private static byte[] amr(int frames, int seed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 6-byte AMR magic header; voiceFromPeer skips these 6 bytes and sends only frames.
        out.writeBytes("#!AMR\n".getBytes());
        for (int f = 0; f < frames; f++) {
            // 0x3C is the AMR frame header for mode 7 (12.2 kbit/s) with the quality bit set; a
            // frame in that mode is this byte plus 31 bytes, so amr(20, s) is 6 + 20 × 32 = 646
            // bytes.
            out.write(0x3C);
            for (int i = 0; i < 31; i++) {
                // write keeps only the low 8 bits, so values wrap past 255; the f × 31 shift makes
                // neighbouring frames differ, so a lost or reordered frame changes the file.
                out.write(seed + f * 31 + i);
            }
        }
        return out.toByteArray();
    }

    private static TalkHistoryAdapter adapter(ListView list) {
        // The chat list has header views, so its adapter is a HeaderViewListAdapter around the
        // TalkHistoryAdapter.
        return (TalkHistoryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static void touch(View v, int action) {
        // Press and release are separate single events at (1, 1), inside the button, with no meta
        // state.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** Holds the push-to-talk button while the microphone's encoder writes the voice into the recording; the chat's id. */
    private static String record(Activity chat, byte[] voice) throws Exception {
        View button = chat.findViewById(R.id.btn_record);
        assertEquals(View.VISIBLE, button.getVisibility());
        ListView list = (ListView) chat.findViewById(R.id.talk_history);
        // The helper is found from the root view because the chat page sits inside a host
        // activity, ContactFragmentActivity or ConversationGroupActivity.
        Object helper = ReflectionHelpers.getField(ChatRig.find(list.getRootView(), ConversationActivity.class), "audioRecorderHelper");
        touch(button, MotionEvent.ACTION_DOWN);
        // Read only after the press, which is when the recorder and its path are read from the
        // adapter's audio util.
        Object recorder = ReflectionHelpers.getField(adapter(list).getAudioUtil(), "mRecorder");
        File recording = new File((String) ReflectionHelpers.getField(recorder, "mPath"));
        // The voice is written beside the recording and moved over it, so the recording holds the
        // whole voice at once instead of growing while the helper reads it.
        File encoded = new File(recording.getParent(), "encoded.tmp");
        Files.write(encoded.toPath(), voice);
        Files.move(encoded.toPath(), recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ChatRig.waitFor(() -> ReflectionHelpers.getField(helper, "income") != null); // the first piece went out
        // Released only after the first piece went out, so the sending of pieces has begun before
        // the recording ends.
        touch(button, MotionEvent.ACTION_UP);
        // The id of the ChatLocal the helper recorded into, used by callers to find the message in
        // RabbitDB.
        return ((ChatLocal) ReflectionHelpers.getField(helper, "mRecordingChat")).getId();
    }

    @Test
    public void voiceRecordedInTheChatGoesOutInFramesAndIsStoredForThePeer() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        byte[] voice = amr(20, 1);
        record(cfa, voice);
        // Waits for the peer's newest message in state 3, the state every test here waits for
        // before reading sent content.
        ChatLocal sent = ChatRig.latestWithState(ChatRig.PEER, 3);
        ChatContent.Audio audio = (ChatContent.Audio) sent.getContent();
        assertEquals(400, audio.getDuration());
        // Downloading the message's URL yields exactly the generated bytes, so the upload in
        // pieces loses nothing.
        assertArrayEquals(voice, new HttpToolkit(audio.getUrl()).DownLoadBytes());
        // The peer's own history, read as 13800000002, holds the same id and URL.
        JSONObject seen = ChatRig.history("13800000002", ChatRig.ME).getJSONObject(0);
        assertEquals(sent.getId(), seen.getString("id"));
        assertEquals(audio.getUrl(), seen.getJSONObject("content").getString("url"));
    }

    @Test
    public void voiceWhosePushIsLostIsPostedWholeAfterTheTimeOut() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        byte[] voice = amr(20, 9);
        // With push delivery off the pieces get no delivery; the finally restores it because the
        // server object is static and shared by the tests.
        ChatRig.server.push.delivering = false;
        try {
            String id = record(cfa, voice);
            // Polls until the message exists and reaches state 3, which here comes only after the
            // sender's timeout.
            ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null && RabbitDB.instance().getTalk(id).getState() == 3);
            ChatContent.Audio sent = (ChatContent.Audio) RabbitDB.instance().getTalk(id).getContent();
            assertArrayEquals(voice, new HttpToolkit(sent.getUrl()).DownLoadBytes());
        } finally {
            ChatRig.server.push.delivering = true;
        }
    }

    @Test
    public void voiceToSeveralReceiversGoesUpAsAWholeFile() throws Exception {
        // The receivers extra is a JSON array of id and name pairs, two here.
        Intent i = new Intent(rig.app, ConversationGroupActivity.class).putExtra("receivers",
                "[{\"id\":\"10002\",\"name\":\"李四\"},{\"id\":\"10003\",\"name\":\"王五\"}]");
        byte[] voice = amr(40, 7);
        record(Robolectric.buildActivity(ConversationGroupActivity.class, i).setup().get(), voice);
        // The group chat is keyed by the receiver ids joined with a comma.
        ChatContent.Audio sent = (ChatContent.Audio) ChatRig.latestWithState("10002,10003", 3).getContent();
        assertArrayEquals(voice, new HttpToolkit(sent.getUrl()).DownLoadBytes());
        // Seen from 13800000003 the same conversation is keyed by the other two members, 10001 and
        // 10002.
        assertEquals(sent.getUrl(), ChatRig.history("13800000003", "10001,10002").getJSONObject(0)
                .getJSONObject("content").getString("url"));
    }

    /** One voice message of 李四 as his phone sends it: 320-byte frames, then the end frame with the duration. */
    private static String voiceFromPeer(byte[] voice) throws Exception {
        String id = UUID.randomUUID().toString();
        // Offsets count from after the header: a 646-byte file has 640 frame bytes, giving pushes
        // at 0 and 320 with 320 bytes each and one at 640 with length 0, the end frame; a length
        // not a multiple of 320 ends on a short frame instead.
        for (int offset = 0; offset <= voice.length - 6; offset += 320) {
            int length = Math.min(320, voice.length - 6 - offset);
            JSONObject frame = new JSONObject().put("type", "audio_frame").put("offset", offset).put("length", length);
            if (length == 0) {
                frame.put("duration", 400);
            }
            // Every push carries the same id, so the receiver joins them into one message.
            JSONObject chat = new JSONObject().put("kind", "sms").put("id", id).put("clientid", 2).put("content", frame)
                    .put("sender", new JSONObject().put("id", ChatRig.PEER).put("name", "李四"))
                    .put("receiver", new JSONArray().put(new JSONObject().put("id", ChatRig.ME).put("name", "张三")));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.writeBytes(chat.toString().getBytes("UTF-8"));
            // The body is the JSON, one zero byte, then the raw frame bytes.
            body.write(0);
            body.write(voice, 6 + offset, length);
            ChatRig.server.push.deliver(ChatRig.ME, "{\"business_id\":\"momo_audio\",\"contentType\":\"audio/amr\"}",
                    body.toByteArray());
        }
        return id;
    }

    @Test
    public void voiceFramesOfThePeerArriveWholeThePlayedOneIsMarkedAndTheNextFollows() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ListView list = (ListView) cfa.findViewById(R.id.talk_history);
        byte[] first = amr(20, 3), second = amr(20, 5);
        String one = voiceFromPeer(first);
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(one) != null);
        // The stored file equals the whole original, header included, although the pushes carried
        // only frame bytes.
        assertArrayEquals(first, Files.readAllBytes(new File(IMUtil.getAudioBitmapToolkit(one).getAbsolutePath()).toPath()));
        String playing = IMUtil.getAudioBitmapToolkit(one).getAbsolutePath();
        ChatRig.waitFor(() -> playing.equals(adapter(list).getAudioUtil().playingFile)); // nothing played: it plays at once
        String two = voiceFromPeer(second);
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(two) != null && list.getAdapter().getCount() > 2);
        // The first clip is marked played once it starts; the second is not, as the first is still
        // playing.
        assertTrue(((ChatContent.Audio) RabbitDB.instance().getTalk(one).getContent()).isPlayed());
        assertFalse(((ChatContent.Audio) RabbitDB.instance().getTalk(two).getContent()).isPlayed());
        // 500 ms of looper time passes the 400 ms reported duration, so completion fires and the
        // next unplayed clip starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the first clip ends
        String next = IMUtil.getAudioBitmapToolkit(two).getAbsolutePath();
        ChatRig.waitFor(() -> next.equals(adapter(list).getAudioUtil().playingFile));
        assertTrue(((ChatContent.Audio) RabbitDB.instance().getTalk(two).getContent()).isPlayed());
    }

    @Test
    public void placeFoundBySearchNearTheOwnPositionIsSentAsALocation() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        // The picker is started for a result; peek leaves that start recorded for ChatRig.answer
        // to use later.
        ChatRig.chatPage(cfa).onActionLocation();
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class,
                shadowOf(cfa).peekNextStartedActivityForResult().intent).setup().get();
        rig.locate(39.9, 116.4); // the device's fix
        ImageView map = (ImageView) picker.findViewById(R.id.search_img);
        // The search image is awaited after the position is fed, before any search text is
        // entered.
        ChatRig.waitFor(() -> map.getDrawable() instanceof BitmapDrawable);
        ((TextView) picker.findViewById(R.id.search_text)).setText("书店");
        ListView results = (ListView) picker.findViewById(R.id.search_results);
        // Two rows: the current-position row first, then the single search hit.
        ChatRig.waitFor(() -> results.getAdapter().getCount() == 2);
        assertEquals("当前位置", ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.location_name)).getText());
        assertEquals("王府井书店", ((TextView) results.getAdapter().getView(1, null, results).findViewById(R.id.location_name)).getText());
        // Selects row 1, the hit, with no view and id 0.
        results.performItemClick(null, 1, 0);
        ChatRig.answer(cfa, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ChatContent.Location sent = (ChatContent.Location) ChatRig.latestWithState(ChatRig.PEER, 3).getContent();
        // The sent latitude is the hit's, not the device's 39.9.
        assertEquals(39.9132, sent.getLatitude(), 1e-6);
        assertEquals("北京市东城区王府井大街218号", sent.getAddress());
    }

    @Test
    public void sharedLocationOpensOnTheMapPageWithBothPositionsAndItsSwitches() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        String id = ChatRig.sendAs("13800000002", new JSONObject("{\"type\":\"location\",\"latitude\":31.24,"
                + "\"longitude\":121.49,\"address\":\"外滩\",\"correct\":false}"), ChatRig.ME).getString("id");
        ListView list = (ListView) cfa.findViewById(R.id.talk_history);
        // The last list item must be this location's ChatLocal before the last child view is
        // clicked.
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null && list.getChildCount() > 1
                && list.getItemAtPosition(list.getCount() - 1) instanceof ChatLocal
                && id.equals(((ChatLocal) list.getItemAtPosition(list.getCount() - 1)).getId()));
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.conv_imageview).performClick(); // the location
        WebMapActivity page = Robolectric.buildActivity(WebMapActivity.class, shadowOf(cfa).getNextStartedActivity()).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page's base address comes from the app.maps system property.
        assertEquals(System.getProperty("app.maps") + "/android.html", url);
        // Robolectric's WebView loads nothing, so the page-finished callback is raised by hand to
        // start the page's flow.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ChatRig.waitFor(() -> { // the device reports its fix until the page has asked for it
            rig.locate(39.9, 116.4);
            return shadowOf(web).getLastLoadedUrl().startsWith("javascript:showBoth(");
        });
        // The bridge object the activity registered under the name "android".
        WebMapActivity.JavaScriptInterface bridge = (WebMapActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("android");
        assertEquals(31.24, bridge.getOtherLatitude(), 0.01); // corrected by the map service
        // The peer's latitude stays within 0.01 of 31.24 yet differs from it, and the own latitude
        // is within 0.01 of 39.9.
        assertTrue(bridge.getOtherLatitude() != 31.24 && Math.abs(bridge.getLatitude() - 39.9) < 0.01);
        assertEquals("javascript:showBoth(" + bridge.getOtherLatitude() + "," + bridge.getOtherLongitude() + ","
                + bridge.getLatitude() + "," + bridge.getLongitude() + ")", shadowOf(web).getLastLoadedUrl());
        // The switch shows only the peer's position, as the next call checks.
        page.findViewById(R.id.single_or_both).performClick();
        assertEquals("javascript:showSingle(" + bridge.getOtherLatitude() + "," + bridge.getOtherLongitude() + ")",
                shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.map_satellite).performClick();
        assertEquals("javascript:setMapType('SATELLITE')", shadowOf(web).getLastLoadedUrl());
        assertEquals("SATELLITE", bridge.getMapType());
    }

    /** The live threads whose run is the location search's looper. */
    private static long searchLoopers() {
        // A prefix match on the class name also counts nested classes of LocationSearchTextView.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(LocationSearchTextView.class.getName()))).count();
    }

    @Test
    public void closedLocationPickerEndsItsSearchThread() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ChatRig.chatPage(cfa).onActionLocation();
        // Counted before the picker opens, so only the difference matters and threads of earlier
        // tests do not.
        long before = searchLoopers();
        ActivityController<LocationPickerActivity> picker = Robolectric.buildActivity(LocationPickerActivity.class,
                shadowOf(cfa).peekNextStartedActivityForResult().intent).setup();
        ChatRig.waitFor(() -> searchLoopers() == before + 1);
        // Walks the picker through pause, stop and destroy as the framework would on close.
        picker.pause().stop().destroy();
        ChatRig.waitFor(() -> searchLoopers() == before);
    }
}
