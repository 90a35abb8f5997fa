/*
 * Checks which SDK log lines go to Logcat and which go to a remote log server. The server is the
 * test base's request recorder, and an entry is found by scanning recorded requests to the log
 * push path for a given text. Remote sending and its level are set through applied remote config.
 * The constants are texts the SDK logs at known levels, produced here by tracked events or a
 * second init.
 */
package selrevia.internal;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoggingTest extends SdkTestBase {

    /** What the SDK logs on a tracked event with the system prefix: verbose, debug and info. */
    static final String VERBOSE = "calling 'recordEventInternal'";
    static final String DEBUG = "Recording event with key: [opened]";
    static final String INFO = "custom event key starting with system event prefix";
    /** Logged on a second init and on an empty event name. */
    static final String WARNING = "SDK already initialized";
    static final String ERROR = "event key is required";

    /**
     * Applies the JSON as though it had arrived as remote config.
     */
    static void remoteConfig(String json) throws Exception {
        PushSdk.getInstance().configHandler.applyRemoteConfig(new JSONObject(json), false);
    }

    /** The body of a request to the log server that holds the text, else null. */
    String logSent(String text) {
        // requests and bodies are parallel lists, so one index pairs a request with its body. They
        // are read while holding the requests lock.
        synchronized (requests) {
            for (int i = 0; i < requests.size(); i++) {
                if (requests.get(i).path.equals("/loki/api/v1/push") && bodies.get(i).contains(text)) return bodies.get(i);
            }
        }
        return null;
    }

    /** Waits for a log entry holding the text; returns its stream (streams[0]). */
    JSONObject awaitLogStream(String text) throws Exception {
        awaitRequest(r -> logSent(text) != null);
        // Runs the lookup again once found. A body holds a streams array, and its first stream is
        // returned.
        return new JSONObject(logSent(text)).getJSONArray("streams").getJSONObject(0);
    }

    static String message(JSONObject stream) throws Exception {
        // Each value is a pair of timestamp and line. The line is itself JSON, and its message
        // field holds the logged text.
        return new JSONObject(stream.getJSONArray("values").getJSONArray(0).getString(1)).getString("message");
    }

    @Test
    public void infoAndAboveReachTheLogServer() throws Exception {
        CoreProxy.init(config().setDeviceId("dev-log").setLogServerURL(serverUrl));
        UserDetails user = new UserDetails();
        user.userId = "u-log";
        CoreProxy.identify(user);
        // logLevel 2 sends info and above. The tracked system-prefixed event logs verbose, debug
        // and info lines, the empty event logs an error, and the second init logs a warning. Only
        // the info, warning and error lines should be sent.
        remoteConfig("{\"logIsEnable\": true, \"logLevel\": 2}");
        CoreProxy.track("[SYS]_opened");
        CoreProxy.track("");
        CoreProxy.init(config());

        JSONObject stream = awaitLogStream(INFO);
        assertEquals("MAuto_android", stream.getJSONObject("stream").getString("sdk"));
        JSONArray value = stream.getJSONArray("values").getJSONArray(0);
        // The first value element is a nanosecond timestamp held as a string. Dividing by
        // 1,000,000 gives milliseconds, which must be within 10 s of now.
        assertEquals(System.currentTimeMillis(), Long.parseLong((String) value.get(0)) / 1_000_000, 10_000);
        JSONObject entry = new JSONObject(value.getString(1));
        assertEquals(PushSdk.getInstance().sdkVersion, entry.getString("sdk_version"));
        assertEquals("u-log", entry.getString("user_id"));
        assertEquals("dev-log", entry.getString("device_id"));
        assertEquals(APP_KEY, entry.getString("app_key"));
        assertTrue(entry.getString("message").startsWith("[LEVEL Info] "));
        assertTrue(message(awaitLogStream(WARNING)).startsWith("[LEVEL Warning] "));
        assertTrue(message(awaitLogStream(ERROR)).startsWith("[LEVEL Error] "));
        // A short wait gives any verbose or debug entry time to arrive before the test checks that
        // neither was sent.
        Thread.sleep(300);
        assertNull(logSent(VERBOSE));
        assertNull(logSent(DEBUG));

        // Three info lines in a row may add at most one new thread whose name starts with pool-,
        // not one per line.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (int i = 0; i < 3; i++) PushSdk.getInstance().logger.info("sent " + i);
        awaitLogStream("sent 2");
        awaitLogStream("sent 0");
        Set<Thread> after = new HashSet<>(Thread.getAllStackTraces().keySet());
        after.removeAll(before);
        after.removeIf(t -> !t.getName().startsWith("pool-"));
        assertTrue("one sender thread, not one a message: " + after, after.size() <= 1);
    }

    @Test
    public void nothingIsSentUnlessRemoteLoggingIsEnabled() throws Exception {
        CoreProxy.init(config().setLogServerURL(serverUrl));
        // Sending needs logIsEnable set to true. With it false, and again with it absent, the
        // empty-event error stays local. Once it is enabled, only the later warning is sent.
        remoteConfig("{\"logIsEnable\": false, \"logLevel\": 0}");
        CoreProxy.track("");
        remoteConfig("{\"logLevel\": 0}");
        CoreProxy.track("");
        remoteConfig("{\"logIsEnable\": true, \"logLevel\": 0}");
        CoreProxy.init(config());
        awaitLogStream(WARNING);
        assertNull(logSent(ERROR));
    }

    static boolean inLogcat(int priority, String text) {
        return ShadowLog.getLogsForTag(PushSdk.TAG).stream().anyMatch(l -> l.type == priority && l.msg.contains(text));
    }

    @Test
    public void debugModeWritesVerboseDebugAndInfoToLogcat() {
        CoreProxy.init(config());
        CoreProxy.track("[SYS]_opened");
        // Without debug mode, nothing below WARN is written to Logcat for the SDK tag.
        assertFalse(ShadowLog.getLogsForTag(PushSdk.TAG).stream().anyMatch(l -> l.type < Log.WARN));

        restartSdk();
        CoreProxy.init(config().activateDebug());
        CoreProxy.track("[SYS]_opened");
        assertTrue(inLogcat(Log.VERBOSE, VERBOSE));
        assertTrue(inLogcat(Log.DEBUG, DEBUG));
        assertTrue(inLogcat(Log.INFO, INFO));
    }
}
