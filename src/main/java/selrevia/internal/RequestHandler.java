/*
 * Turns SDK actions into form-encoded POST bodies and drains them to the server in the order they
 * were stored. Each builder calls add, which puts the shared header fields first, hands the body
 * to storage and queues a drain on the single executor thread. sendStored then walks the stored
 * list and removes each entry once it has been posted. One thread runs every drain, so drains
 * never overlap and storage order is send order.
 */
package selrevia.internal;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's request queue. Each request is a form-encoded body kept with storage.addConnection,
 * so it survives a restart, and is posted in order on one background thread to
 * {serverUrl}/i. A request leaves storage only after a 2xx answer.
 */
class RequestHandler {
    private final PushSdk sdk;
    /**
     * One worker thread runs the queued drains one after another, never side by side.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    RequestHandler(PushSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * An empty collection still stores a request, with events=[] as its value.
     */
    void events(Collection<SdkEvent> events) {
        JSONArray array = new JSONArray();
        for (SdkEvent event : events) array.put(event.toJson());
        add("events", array.toString());
    }

    void start() {
        add("begin_session", "1");
    }

    void update(int seconds) {
        add("session_duration", String.valueOf(seconds));
    }

    void end(int seconds, String properties) {
        add("end_session", "1", "session_duration", String.valueOf(seconds), "properties", properties);
    }

    void token(String token, String provider) {
        add("token", token, "provider", provider);
    }

    void crash(JSONObject crash) {
        add("crash", crash.toString());
    }

    /**
     * Stores the request, then sends everything pending. Null values are left out.
     */
    private void add(String... params) {
        // Header fields come first in every body. The timestamp is appended without encoding, and
        // the user id is added only once one is set.
        StringBuilder body = new StringBuilder()
                .append("app_key=").append(encode(sdk.config.projectId))
                .append("&device_id=").append(encode(sdk.getDeviceId()))
                .append("&timestamp=").append(sdk.currentTimeMs())
                .append("&sdk_version=").append(encode(sdk.sdkVersion));
        String userId = sdk.getUserId();
        if (userId != null) body.append("&user_id=").append(encode(userId));
        // Reads params as key and value pairs, with the keys left unencoded. For end(30, null) the
        // body gains &end_session=1&session_duration=30 and no properties field. A trailing key
        // without a value is ignored.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) body.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        // The request is stored before sending, so one made offline, or while a drain is failing,
        // waits in storage for a later drain.
        sdk.storage.addConnection(body.toString());
        sendNow();
    }

    void sendNow() {
        executor.execute(this::sendStored);
    }

    /**
     * Stops at the first failure, so the order is kept for the next try.
     */
    private void sendStored() {
        String serverUrl = sdk.config.serverUrl;
        if (serverUrl == null) {
            sdk.logger.warn("<MRequests> no server url, requests stay stored");
            return;
        }
        // A request stored during this loop is not in the array being walked; the drain queued by
        // its own add sends it.
        for (String request : sdk.storage.getConnections()) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(serverUrl + "/i").openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setDoOutput(true);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(request.getBytes(StandardCharsets.UTF_8));
                }
                int code = con.getResponseCode();
                // Only 200 to 299 count as sent. For 204, 204/100 is 2; a 302 or 500 stops the
                // drain and keeps this request and every later one.
                if (code / 100 != 2) {
                    sdk.logger.warn("<MRequests> server answered " + code + ", request kept");
                    return;
                }
                sdk.storage.removeConnection(request);
            } catch (Exception e) {
                sdk.logger.warn("<MRequests> request failed, kept for later: " + e);
                return;
            } finally {
                if (con != null) con.disconnect();
            }
        }
    }

    /**
     * A null value is sent as an empty field, such as device_id= with nothing after it.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            Log.e(PushSdk.TAG, "<MRequests> " + e);
            return "";
        }
    }
}
