/*
 * Gives each Robolectric test a fresh PushSdk instance and a loopback HTTP server that records
 * every request the SDK sends. The server handler parses each request into a Request, appends it
 * to the shared requests list under that list's monitor and calls notifyAll. awaitRequest and
 * awaitEvent wait on that same monitor until a matching request shows up or ten seconds pass.
 * config() points the SDK at the server, so tests must run resetSdk first; stopServer shuts the
 * server down after each test.
 */
package selrevia.internal;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;

/**
 * Starts each test with a fresh SDK and a local HTTP server that records every request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /** Base64 of the bytes 0x01 0x02: product id 258. */
    static final String APP_KEY = "AQI=";

    /**
     * One recorded request. Query parameters are read first, then form-body parameters, so a body
     * key replaces a query key of the same name. A pair without '=' maps to "": the query "a=1&b"
     * gives a="1" and b="".
     */
    static class Request {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            for (String part : new String[]{query, body}) {
                if (part == null || part.isEmpty()) continue;
                for (String pair : part.split("&")) {
                    int eq = pair.indexOf('=');
                    // The string is split on '&' and '=' before decoding, so an encoded %26 inside
                    // a value stays part of that value.
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        String get(String key) {
            return params.get(key);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    Application app;
    HttpServer server;
    String serverUrl;
    final List<Request> requests = new ArrayList<>();
    /**
     * Holds the raw body of every request, form-encoded or not, in the same order as requests.
     */
    final List<String> bodies = new ArrayList<>();

    @Before
    public void resetSdk() throws IOException {
        app = RuntimeEnvironment.getApplication();
        restartSdk();
        PushHandler.useAdditionalIntentRedirectionChecks = false;
        // Port 0 lets the OS choose a free port; serverUrl later reads back the port actually
        // bound.
        startServer(0);
    }

    /** A new SDK object over the same storage, as after an app restart. */
    static void restartSdk() {
        PushSdk.instance = new PushSdk();
        OpenUdid.openUdid = null;
    }

    void startServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only form-encoded bodies are parsed into params; any other body yields query
            // parameters alone.
            boolean form = "application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), form ? body : null));
                bodies.add(body);
                requests.notifyAll();
            }
            // A length of -1 sends the 200 status with an empty body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    Config config() {
        return new Config(app, APP_KEY).setServerUrl(serverUrl);
    }

    /** Waits up to ten seconds for a request that matches. */
    Request awaitRequest(Predicate<Request> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (requests) {
            while (System.currentTimeMillis() < end) {
                // Already recorded requests are checked too, so a request that arrived before the
                // call matches at once.
                for (Request r : requests) if (match.test(r)) return r;
                // The timed wait releases the lock so the handler can add requests, and it wakes
                // at least every 100 ms to check the deadline.
                requests.wait(100);
            }
        }
        fail("no matching request among " + requests.size());
        // Unreachable because fail throws, but the method still needs a return statement.
        return null;
    }

    /** Waits for an events request holding an event with this key. */
    org.json.JSONObject awaitEvent(String key) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Flush is called on every round so that queued events get sent to the server.
            PushSdk.getInstance().flush();
            synchronized (requests) {
                for (Request r : requests) {
                    if (r.get("events") == null) continue;
                    // The events parameter must be a JSON array of objects that each have a "key"
                    // string, or parsing throws.
                    org.json.JSONArray events = new org.json.JSONArray(r.get("events"));
                    for (int i = 0; i < events.length(); i++) {
                        if (key.equals(events.getJSONObject(i).getString("key"))) return events.getJSONObject(i);
                    }
                }
                requests.wait(200);
            }
        }
        fail("no event " + key);
        return null;
    }
}
