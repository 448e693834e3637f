package com.evtelio.dj_core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evtelio.dj_core.activities.MainActivity;
import com.evtelio.dj_core.network.Api;
import com.parse.ParseTestReset;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Starts the app as Android does, with a local HTTP server standing for the app's server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected HttpServer server;
    protected final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    protected final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    protected volatile int status = 200;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = documents.get(path);
            int code = body == null ? 404 : status;
            if (body == null || code != 200) body = new byte[0];
            exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ParseTestReset.reset();
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves text at path and returns its URL. */
    protected String serve(String path, String text) {
        documents.put(path, text.getBytes(StandardCharsets.UTF_8));
        return url(path);
    }

    protected int hitsOf(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper until the condition holds, as the app's threads answer. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected ListView drawer() {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    /** Taps row n of the drawer. */
    protected Fragment openSection(int n) {
        shadowOf(drawer()).performItemClick(n);
        shadowOf(Looper.getMainLooper()).idle();
        return content();
    }

    protected Fragment content() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected AdapterView<?> list() {
        return (AdapterView<?>) content().getView().findViewById(R.id.tracks);
    }
}
