package selrevia.internal;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests against the local TLS broker (scripts/broker.sh, 127.0.0.1:8883).
 */
public abstract class BrokerTestBase extends SdkTestBase {
    /** Ids unique to this run: the broker keeps the sessions of clients that connect with cleanSession false. */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    /**
     * A condition for await to poll; an exception it throws ends the wait with that exception.
     */
    interface Check {
        boolean done() throws Exception;
    }

    static void publish(String topic, String payload, boolean retained) throws Exception {
        // Each call uses its own connection with a generated id, so it never takes over a client
        // id the tests look for.
        MqttClient client = new MqttClient("ssl://127.0.0.1:8883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, retained);
        client.disconnect();
        client.close();
    }

    /** Polls for up to 15 s; the main looper runs meanwhile (the in-app controller collects and debounces on it). */
    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!check.done()) {
            // The deadline is checked only after a false result, so a check that turns true late
            // still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Each poll moves the looper clock 200 ms but sleeps only 50 ms, so looper-side
            // debouncing runs ahead of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** Counts the SDK's Logcat lines that contain the text. */
    static long logged(String text) {
        return ShadowLog.getLogsForTag(PushSdk.TAG).stream().filter(l -> l.msg.contains(text)).count();
    }

    /** The broker logs the client id of every connection it accepts. */
    static boolean brokerAccepted(String clientId) throws Exception {
        // The spaces on both sides keep an id from matching a longer id it is a prefix of.
        return brokerLog().contains(" as " + clientId + " ");
    }

    static String brokerLog() throws Exception {
        // The path is relative to the working directory the tests run in.
        return Files.readString(Path.of("target/mqtt/mosquitto.log"));
    }
}
