package selrevia.internal;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The in-app MQTT controller is one object per class loader and connects once. An extra instrumented
 * package gives this class a Robolectric sandbox of its own, and every test here starts the controller
 * with the same device id, so whichever test runs first makes the connection the others see.
 */
@org.robolectric.annotation.Config(instrumentedPackages = "selrevia.internal.mqttsandbox")
public class MqttTest extends BrokerTestBase {
    /**
     * Ids include RUN so sessions the broker kept from earlier runs do not interfere.
     */
    static final String DEVICE = "iam" + RUN;
    static final String CONFIG_TOPIC = "APP_CONFIG/258";

    Config inApp() {
        return config().setDeviceId(DEVICE).setInternalProvider("user", "127.0.0.1", "token").activateInAppMessaging().activateDebug();
    }

    /** Publishes to the topic until the controller reports a message that arrived on it. */
    void awaitSubscribed(String topic) throws Exception {
        // An array so the lambda can count; a message goes out every fifth poll, about every 1 s
        // of looper time.
        int[] polls = {0};
        await(topic, () -> {
            // Not retained, so nothing is left on the broker for later tests.
            if (polls[0]++ % 5 == 0) publish(topic, RUN, false);
            return logged("subscribe to MQTT topic succeeded: " + topic) > 0;
        });
    }

    @Test
    public void inAppClientConnectsAndItsTopicFollowsTheUser() throws Exception {
        CoreProxy.init(inApp());
        assertTrue(PushSdk.getInstance().inAppMessages.enabled);
        await("client id", () -> brokerAccepted("ANDROID_258_" + DEVICE));
        // Before identify the topic is A plus the device id; after identify it is U plus the user
        // id.
        awaitSubscribed("IN_APP/258/A" + DEVICE);

        UserDetails user = new UserDetails();
        user.userId = "u" + RUN;
        CoreProxy.identify(user);
        awaitSubscribed("IN_APP/258/Uu" + RUN);
    }

    @Test
    public void remoteConfigIsAppliedKeptAndAppliedAgainAtNextInit() throws Exception {
        CoreProxy.init(inApp());
        ConfigHandler remote = PushSdk.getInstance().configHandler;
        try {
            // Retained, so it is delivered whenever the controller subscribes.
            publish(CONFIG_TOPIC, new JSONObject().put("run", RUN).put("count", 7).put("on", true).toString(), true);
            await("remote config", () -> RUN.equals(remote.getValue("run")));
            assertEquals(7, remote.getValue("count"));
            assertEquals(Boolean.TRUE, remote.getValue("on"));

            // Counts existing failures first so only a new one ends the wait.
            long failures = logged("dynamic config failed to parse");
            publish(CONFIG_TOPIC, "not json", false);
            await("bad config", () -> logged("dynamic config failed to parse") > failures);
            // An unparsable payload leaves the earlier values in place.
            assertEquals(RUN, remote.getValue("run"));
        } finally {
            // An empty retained payload removes the retained config from the broker, even if the
            // test failed.
            publish(CONFIG_TOPIC, "", true);
        }

        restartSdk();
        // Without in-app messaging the value can only come from what was stored earlier.
        CoreProxy.init(config());
        assertEquals(7, PushSdk.getInstance().configHandler.getValue("count"));
    }
}
