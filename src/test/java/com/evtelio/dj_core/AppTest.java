/*
 * Gives each app test a running MainActivity wired to a loopback HTTP server that stands in for
 * the app's backend. A test stores response bodies in documents under a path, points an Api
 * endpoint at url(path), starts the activity and drives it through the helpers. The server's
 * handler thread and the test thread share documents, hits, status and chunked, so those fields
 * are concurrent or volatile. waitFor connects the two sides: it advances the paused main looper
 * while real threads fetch and parse. tearDown takes the activity down before it stops the server.
 */
package com.evtelio.dj_core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evtelio.dj_core.activities.MainActivity;
import com.evtelio.dj_core.network.Api;
import com.evtelio.dj_core.services.MusicService;
import com.evtelio.dj_core.views.MusicDashboard;
import com.parse.ParseTestReset;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Starts the app as Android does, with a local HTTP server standing for the app's server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Recreated for every test on a port the system picks, so the real port is known only through
     * url().
     */
    protected HttpServer server;
    /**
     * Response bodies by request path; a path with no entry is answered 404.
     */
    protected final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    /**
     * Request count by path, raised before the lookup so 404s count too; FeedsTest uses it to tell
     * cache answers from network ones.
     */
    protected final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Applied only to paths that have a body; with 500, a served path gets that code and an empty
     * body.
     */
    protected volatile int status = 200;
    /** Whether bodies are sent chunked, with no length. */
    protected volatile boolean chunked;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MusicService musicService;
    /** Length of every served track, in ms. */
    protected static final int DURATION = 60000;

    @Before
    public void startServer() throws Exception {
        // Port 0 binds a free port; backlog 0 leaves the queue size to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = documents.get(path);
            // For example, a known path with status 500 gets code 500, and an unknown path gets
            // 404 whatever status holds.
            int code = body == null ? 404 : status;
            if (body == null || code != 200) body = new byte[0];
            // Lets the app's HTTP cache answer a repeat request for ten minutes without reaching
            // the server, unless the request bypasses the cache.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
            // In sendResponseHeaders, -1 sends no body, 0 sends a chunked body of any length, and
            // a positive value is the exact Content-Length, such as 20000 for a 20000-byte
            // download.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : chunked ? 0 : body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Only start() sets controller, so tests that never start the activity skip this step; the
        // activity goes down before the server it may still be calling.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
        ParseTestReset.reset();
    }

    protected String url(String path) {
        // Valid only after startServer, because the port comes from the bound socket.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves text at path and returns its URL. */
    protected String serve(String path, String text) {
        documents.put(path, text.getBytes(StandardCharsets.UTF_8));
        return url(path);
    }

    protected int hitsOf(String path) {
        AtomicInteger n = hits.get(path);
        // A path that was never requested counts as 0.
        return n == null ? 0 : n.get();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // tearDown and newIntent can drive it later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper until the condition holds, as the app's threads answer. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time, because the work being waited on runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round first delivers what other threads posted to the main looper, plus 10 ms
            // of simulated time for delayed messages, and only then checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return;
            // Checked after the condition, so a condition met in the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the server and the app's network threads real time to progress, which idling
            // the looper does not.
            Thread.sleep(20);
        }
    }

    protected ListView drawer() {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    /** Taps row n of the drawer. */
    protected Fragment openSection(int n) {
        shadowOf(drawer()).performItemClick(n);
        // Runs the fragment transaction the click posted, so content() already returns the new
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return content();
    }

    protected Fragment content() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected AdapterView<?> list() {
        return (AdapterView<?>) content().getView().findViewById(R.id.tracks);
    }

    /** Serves the bytes of a file of the project at path and returns its URL. */
    protected String serveFile(String path, String file) throws Exception {
        // file is resolved against the working directory, so callers' relative paths such as
        // src/main/res/... need the module directory to be that directory.
        documents.put(path, Files.readAllBytes(Paths.get(file)));
        return url(path);
    }

    /** The device's part of playing a URL or file. */
    protected static void knownMedia(String source, int duration) {
        // ShadowMediaPlayer plays only data sources it has info for; this registers a track of the
        // given length in ms that prepares after 10 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 10));
    }

    /**
     * Serves an RSS feed of n tracks "Track i" at path, with their art and media; track 1 has an
     * empty description.
     */
    protected String feed(String path, int n) throws Exception {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        // For n = 2: items g0 and g1, titled Track 0 and Track 1, linking to /media/0.mp3 and
        // /media/1.mp3, with art at /art/0.png and /art/1.png and descriptions Tracklist 0 and an
        // empty one.
        for (int i = 0; i < n; i++) {
            // The media URL is only registered with the player here; its bytes are served only if
            // a test puts them in documents.
            String media = url("/media/" + i + ".mp3");
            knownMedia(media, DURATION);
            rss.append("<item><guid>g").append(i).append("</guid><title>Track ").append(i)
                    .append("</title><link>").append(media).append("</link><description>")
                    .append(i == 1 ? "" : "Tracklist " + i).append("</description><enclosure url=\"")
                    .append(serveFile("/art/" + i + ".png", "src/main/res/mipmap/ic_launcher.png"))
                    .append("\" type=\"image/png\"/></item>");
        }
        return serve(path, rss.append("</channel></rss>").toString());
    }

    /** Lets MainActivity's bindService reach a MusicService, as Android would. */
    protected MusicService bindMusicService() {
        // create() runs the service's onCreate, and its onBind binder is what the activity's
        // connection receives; this must be registered before the activity binds, so callers run
        // it before start().
        musicService = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicService.class), musicService.onBind(null));
        return musicService;
    }

    /** Starts the app on a feed of n tracks and taps the one at position, until it plays. */
    protected void playFromFeed(int n, int position) throws Exception {
        // Set before start(), since the screen the activity opens on loads this feed.
        Api.endpoints.CMS_FEED = feed("/cms.xml", n);
        bindMusicService();
        start();
        waitFor(() -> list().getCount() == n);
        // A tap with no row view that uses the position as the row id.
        list().performItemClick(null, position, position);
        // Waits for playback and not just the tap, so callers begin from a playing track.
        waitFor(() -> musicService.isPlaying());
    }

    protected void waitForPlaying(String name) throws Exception {
        waitFor(() -> musicService.isPlaying() && name.equals(musicService.getCurrentTrack().getName()));
    }

    protected MusicDashboard dashboard() {
        return (MusicDashboard) content().getView().findViewById(R.id.player_surface);
    }

    protected ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The player notification's title and text. */
    protected String playerNotification() {
        // Id 1 is the player's notification; DownloadsTest reads the download notification under
        // id 2.
        Notification n = notifications().getNotification(1);
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
