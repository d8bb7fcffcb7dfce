/*
 * Robolectric tests for XinydShareUtils.share and onActivityResult. The twitter, vk and line
 * platforms must start a VIEW intent, mobile and instagram a SEND chooser, and a non-empty action
 * type must POST to record_share_data. A loopback HttpServer, started once for the class, queues
 * each request and replies with a shared string that each test sets. Before every test, setUp
 * resets the Constant globals and clears that queue.
 */
package com.bravalio.platform.android.login;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydInterface;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class XinydShareUtilsTest {
    /**
     * Filled on the server's thread and drained by the test thread; each entry is the request
     * path, '?', then the raw form body.
     */
    private static final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server's handler thread reads it after the test thread has written it.
     */
    private static volatile String answer;
    private static String serverURL;
    private ShadowActivity activity;
    private int fired;
    /**
     * JUnit makes a new instance for each test, so fired starts at 0 every time.
     */
    private final XinydInterface.onThirdPartyShareListener listener = () -> fired++;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, which serverURL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + "?" + new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            exchange.sendResponseHeaders(200, 0);
            // A response length of 0 means a chunked body, so an answer of any size can be
            // written.
            exchange.getResponseBody().write(answer.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        serverURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Before
    public void setUp() {
        Constant.activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity = shadowOf(Constant.activity);
        // The link tests expect this prefix inside the encoded share URL, as
        // https%3A%2F%2Fp%2Fhome%2F....
        Constant.platformURL = "https://p/";
        Constant.deviceID = "d1";
        Constant.currentPlayerID = "p1";
        Constant.currentUser = new XinydUser("u1");
        posts.clear();
    }

    private void assertLinkStarted(String platform, String link) {
        // The action type is empty, so nothing is posted; the space, '&' and ',' in the inputs
        // exercise each layer of encoding.
        XinydShareUtils.share(platform, "", "a b", "h&i", "i&j", "r", "#a,#b", listener);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(link, started.intent.getDataString());
        // 1015 is the request code for which onActivityResult later fires the listener.
        assertEquals(1015, started.requestCode);
    }

    private Intent assertChooserStarted(int requestCode, String type) {
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send;
    }

    @Test
    public void twitterLink() {
        // The inner URL is encoded twice: "a b" becomes a+b and then a%2Bb, "i&j" becomes i%26j
        // and then i%2526j. The hashtags "#a,#b" drop their '#' marks and become a%2Cb.
        assertLinkStarted("twitter", "https://twitter.com/intent/tweet?text=h%26i&hashtags=a%2Cb&url=https%3A%2F%2Fp%2Fhome%2Ftwitter_share%3F%26title%3Da%2Bb%26image%3Di%2526j%26redirect_url%3Dr");
    }

    @Test
    public void vkLink() {
        assertLinkStarted("vk", "https://vk.com/share.php?url=https%3A%2F%2Fp%2Fhome%2Fvk_share%3F%26title%3Da%2Bb%26image%3Di%2526j%26redirect_url%3Dr");
    }

    @Test
    public void lineLink() {
        // Line encodes the space as %20, so a%2520b, has no '&' after '?', and also carries the
        // text as description.
        assertLinkStarted("line", "https://social-plugins.line.me/lineit/share?url=https%3A%2F%2Fp%2Fhome%2Fline_share%3Ftitle%3Da%2520b%26description%3Dh%2526i%26image%3Di%2526j%26redirect_url%3Dr");
    }

    @Test
    public void mobileStartsTextChooserWithoutResult() {
        XinydShareUtils.share("mobile", "", "", "hi", "", "", "", listener);
        // A request code of -1 means the chooser was started without asking for a result.
        assertEquals("hi", assertChooserStarted(-1, "text/plain").getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instagramSharesImageContentUri() throws Exception {
        File image = new File(Constant.activity.getFilesDir(), "shot.png");
        byte[] bytes = {1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(bytes);
        }
        // Robolectric has no MediaStore: this stream stands in for its storage.
        Uri inserted = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // The test expects the shadow resolver's first insert to return the Uri ending in /1.
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(Constant.activity.getContentResolver()).registerOutputStream(inserted, stored);
        XinydShareUtils.share("instagram", "", "", "", image.getPath(), "", "", listener);
        assertEquals(inserted, assertChooserStarted(1015, "image/*").getParcelableExtra(Intent.EXTRA_STREAM));
        // Proves that the file's bytes were copied through the resolver rather than only
        // referenced.
        assertArrayEquals(bytes, stored.toByteArray());
    }

    @Test
    public void resultFiresNewestListenerOnceFor1015Only() {
        XinydShareUtils.share("vk", "", "", "", "", "", "", () -> fired += 100);
        // This second share replaces the listener registered by the first.
        XinydShareUtils.share("vk", "", "", "", "", "", "", listener);
        XinydShareUtils.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(0, fired);
        XinydShareUtils.onActivityResult(1015, Activity.RESULT_CANCELED, null);
        XinydShareUtils.onActivityResult(1015, Activity.RESULT_OK, null);
        // Request code 1 and RESULT_CANCELED are both ignored, and RESULT_OK fires only the newest
        // listener once, so fired is 1 rather than 100 or 101.
        assertEquals(1, fired);
    }

    /**
     * Waits up to 5 s for each of count posts, then 500 ms to confirm no extra post follows. It
     * returns the last post, or null when count is 0.
     */
    private String assertPosts(String platform, String actionType, String serverAnswer, int count) throws Exception {
        answer = serverAnswer;
        Constant.platformURL = serverURL;
        XinydShareUtils.share(platform, actionType, "", "", "", "", "", listener);
        String post = null;
        for (int i = 0; i < count; i++) {
            assertNotNull(post = posts.poll(5, SECONDS));
        }
        // The recording happens off the test thread, so the test can only observe it by polling.
        assertNull(posts.poll(500, MILLISECONDS));
        return post;
    }

    @Test
    public void unknownPlatformDoesNothingAndClearsListener() throws Exception {
        assertPosts("unknown", "invite", "{\"error_code\":0}", 0);
        // The unknown platform also cleared the listener, so a 1015 OK result fires nothing.
        XinydShareUtils.onActivityResult(1015, Activity.RESULT_OK, null);
        assertEquals(0, fired);
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void shareRecordsEveryFieldOnlyWithActionType() throws Exception {
        // An empty action type sends no record at all.
        assertPosts("twitter", "", "{\"error_code\":0}", 0);
        String post = assertPosts("twitter", "invite", "{\"error_code\":0}", 1);
        // Only the timestamp key is checked, since its value changes; "share:send" arrives encoded
        // as share%3Asend.
        for (String field : new String[] {"/record_share_data?", "timestamp=", "event_name=share%3Asend", "device_id=d1", "uid=u1", "player_id=p1", "value_1=invite", "value_2=android", "value_3=twitter"}) {
            assertTrue(post, post.contains(field));
        }
    }

    @Test
    public void recordTriesThreeTimesWhileErrorCodeIsNotZero() throws Exception {
        // With error_code 1 the record is sent exactly three times and then abandoned.
        assertPosts("line", "invite", "{\"error_code\":1}", 3);
    }

    @Test
    public void recordStopsAfterAnAnswerThatIsNotJson() throws Exception {
        // A reply that is not JSON ends the retries after the first post.
        assertPosts("line", "invite", "not json", 1);
    }
}
