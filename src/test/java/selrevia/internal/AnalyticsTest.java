/*
 * Drives the SDK end to end through CoreProxy. Each test initialises with the base class's
 * config(), acts, then waits with awaitEvent or awaitRequest for what the base class's server
 * received. Together the tests cover identifiers kept across restartSdk, event validation and
 * typed segmentation, storage ordering and limits, login, profile update and logout, session
 * boundaries, crash reports, screen events, and the request queue outliving an unreachable server.
 * The tests lock requests before reading it.
 */
package selrevia.internal;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AnalyticsTest extends SdkTestBase {

    @Test
    public void initStoresKeyAndKeepsGeneratedDeviceAndAdvertisingIdsAcrossRestart() {
        CoreProxy.init(config());
        assertTrue(CoreProxy.isInitialized());
        // Init persists the app key in SDK storage under this key.
        assertEquals(APP_KEY, PushSdk.getInstance().storage.getStoredValue("mauto.internal.api.appkey"));
        String deviceId = CoreProxy.getDeviceId();
        assertNotNull(deviceId);
        String adId = PushSdk.getInstance().getAdvertisingId();
        assertNotNull(adId);
        // The advertising id is generated on its own and must not coincide with the device id.
        assertNotEquals(deviceId, adId);
        long now = System.currentTimeMillis();
        // A one-second tolerance lets the SDK clock be compared with the test's own clock reading.
        assertTrue(Math.abs(CoreProxy.getCurrentTimeMs() - now) < 1000);

        // After a restart, init must read both ids back from storage rather than generate new
        // ones.
        restartSdk();
        CoreProxy.init(config());
        assertEquals(deviceId, CoreProxy.getDeviceId());
        assertEquals(adId, PushSdk.getInstance().getAdvertisingId());
    }

    @Test
    public void initUsesGivenDeviceIdAndIgnoresSecondInit() {
        CoreProxy.init(config().setDeviceId("dev-1"));
        // The second init is ignored, so dev-2 never applies.
        CoreProxy.init(config().setDeviceId("dev-2"));
        assertEquals("dev-1", CoreProxy.getDeviceId());
    }

    @Test
    public void initWithoutContextLeavesSdkOff() {
        // A Config with no context set leaves the SDK uninitialised.
        CoreProxy.init(new Config());
        assertFalse(CoreProxy.isInitialized());
    }

    @Test
    public void trackedEventReachesServerWithTypedSegmentation() throws Exception {
        CoreProxy.init(config().setDeviceId("dev-1"));
        Map<String, Object> data = new HashMap<>();
        data.put("item", "book");
        data.put("count", 2);
        data.put("price", 9.5);
        data.put("tags", new Object());
        CoreProxy.track("purchase", data);

        JSONObject event = awaitEvent("purchase");
        JSONObject segmentation = event.getJSONObject("segmentation");
        assertEquals("book", segmentation.get("item"));
        // The Integer 2 keeps its integer type in the segmentation, so it equals the boxed int 2,
        // while 9.5 is compared as a double.
        assertEquals(2, segmentation.get("count"));
        assertEquals(9.5, segmentation.getDouble("price"), 0);
        assertFalse("unsupported types are left out", segmentation.has("tags"));
        assertTrue(event.getLong("timestamp") > 0);
        // Header fields from the request body, not the event JSON, are checked here.
        Request request = awaitRequest(r -> r.get("events") != null);
        assertEquals("dev-1", request.get("device_id"));
        assertEquals(APP_KEY, request.get("app_key"));
    }

    @Test
    public void tenStoredEventsAreSentWithoutFlush() throws Exception {
        CoreProxy.init(config());
        // Ten tracked events go out as one request without any flush call, and the store is empty
        // afterwards.
        for (int i = 0; i < 10; i++) CoreProxy.track("e" + i);
        Request request = awaitRequest(r -> r.get("events") != null);
        assertEquals(10, new org.json.JSONArray(request.get("events")).length());
        assertEquals(0, PushSdk.getInstance().storage.getSortedEvents().size());
    }

    @Test
    public void eventsSortOldestFirstAndAStoreOverItsSizeStillTakesAndSendsTheFirst() throws Exception {
        CoreProxy.init(config());
        InboxMessageHelper storage = PushSdk.getInstance().storage;
        long now = System.currentTimeMillis();
        storage.recordEvent("late", null, null, null, null, null, null, null, null, now);
        // 30L keeps the product a long: 30 × 24 × 3,600,000 = 2,592,000,000 ms, which would
        // overflow int's maximum of 2,147,483,647.
        storage.recordEvent("early", null, null, null, null, null, null, null, null, now - 30L * 24 * 3_600_000);
        assertEquals("early", ((SdkEvent) storage.getSortedEvents().get(0)).name);

        storage.removeEvents(storage.getSortedEvents());
        // Shrinks the allowed store size so the preferences file is over it before the next event
        // is tracked.
        PushSdk.getInstance().config.sdkLocalStorageMaxFileSize = 0.01;
        File prefs = new File(app.getFilesDir().getParent(), "shared_prefs/MAUTO_STORE.xml");
        // Polls up to 100 times at 50 ms, about 5 s, until the asynchronously written preferences
        // file holds more than 10 bytes.
        for (int i = 0; i < 100 && prefs.length() <= 10; i++) Thread.sleep(50);
        CoreProxy.track("first");
        // Even over its size, the store keeps the first event, which is then sent.
        assertEquals(1, storage.getSortedEvents().size());
        awaitEvent("first");
    }

    @Test
    public void emptyNameIsRefusedAndSystemPrefixIsStripped() throws Exception {
        CoreProxy.init(config());
        // Empty and null names are refused, so nothing reaches storage.
        CoreProxy.track("");
        CoreProxy.track(null);
        assertEquals(0, PushSdk.getInstance().storage.getSortedEvents().size());

        // A user-tracked name loses the [SYS]_ prefix, unlike the internally recorded view event
        // checked below.
        CoreProxy.track("[SYS]_opened");
        assertEquals("opened", awaitEvent("opened").getString("key"));
    }

    @Test
    public void identifyAndResetFollowTheUser() throws Exception {
        CoreProxy.init(config());
        UserDetails nobody = new UserDetails();
        // Identifying with no user id sets no user id.
        CoreProxy.identify(nobody);
        assertNull(CoreProxy.getUserId());

        UserDetails user = new UserDetails();
        user.userId = "u1";
        user.profile = new HashMap<>();
        user.profile.put("name", "Ann");
        CoreProxy.identify(user);
        assertEquals("u1", CoreProxy.getUserId());
        JSONObject login = awaitEvent("login");
        assertEquals("u1", login.getString("user_id"));
        assertEquals("Ann", login.getJSONObject("user").getJSONObject("profile").getString("name"));

        UserDetails update = new UserDetails();
        // The first call has no profile and is rejected by validate; only the second, with a
        // profile, is recorded.
        CoreProxy.updateProfile(update);
        update.profile = new HashMap<>();
        update.profile.put("city", "Oslo");
        CoreProxy.updateProfile(update);
        // The accepted profile update arrives as an event keyed dummy that carries the new
        // profile.
        assertEquals("Oslo", awaitEvent("dummy").getJSONObject("user").getJSONObject("profile").getString("city"));

        // Reset records logout with the previous user id and only then clears it.
        CoreProxy.reset();
        assertEquals("u1", awaitEvent("logout").getString("user_id"));
        assertNull(CoreProxy.getUserId());
    }

    @Test
    public void sessionBeginsOnFirstStartAndEndsOnLastStop() throws Exception {
        CoreProxy.init(config());
        Activity first = Robolectric.buildActivity(Activity.class).get();
        // Two starts and two stops: exactly one begin_session, and end_session with a duration
        // only after the last stop.
        CoreProxy.onStart(first);
        CoreProxy.onStart(Robolectric.buildActivity(Activity.class).get());
        CoreProxy.track("during");
        CoreProxy.onStop();
        CoreProxy.onStop();

        Request end = awaitRequest(r -> r.get("end_session") != null);
        assertNotNull(end.get("session_duration"));
        awaitRequest(r -> r.get("events") != null && r.get("events").contains("during"));
        synchronized (requests) {
            assertEquals(1, requests.stream().filter(r -> r.get("begin_session") != null).count());
        }
    }

    @Test
    public void crashesAreSentWithStackAndHandledFlag() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> earlier = new ArrayList<>();
        // Installs a prior default handler so the test can check that the SDK passes uncaught
        // errors on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> earlier.add(error));
        try {
            CoreProxy.init(config().activateCrashReporting());
            CoreProxy.recordHandledException(new Exception("x"));
            CoreProxy.recordUnhandledException(new Error("y"));
            Request handled = awaitRequest(r -> r.get("crash") != null && r.get("crash").contains("\"x\""));
            Request unhandled = awaitRequest(r -> r.get("crash") != null && r.get("crash").contains("\"y\""));
            assertTrue(new JSONObject(handled.get("crash")).getBoolean("handled"));
            assertFalse(new JSONObject(unhandled.get("crash")).getBoolean("handled"));
            // The error field holds the stack trace, which names this test class.
            assertTrue(new JSONObject(unhandled.get("crash")).getString("error").contains("AnalyticsTest"));

            Error uncaught = new Error("z");
            // Invokes the current default handler directly; after init with crash reporting this
            // reaches the SDK's handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), uncaught);
            Request crash = awaitRequest(r -> r.get("crash") != null && r.get("crash").contains("\"z\""));
            assertFalse(new JSONObject(crash.get("crash")).getBoolean("handled"));
            assertTrue("the earlier handler still receives it", earlier.contains(uncaught));
        } finally {
            // Restores the process-wide handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void screensAndTheirDataReachTheServer() throws Exception {
        CoreProxy.init(config());
        CoreProxy.customNavigatedTo("Home");
        Map<String, Object> cart = new HashMap<>();
        cart.put("items", 3);
        CoreProxy.customNavigatedTo("Cart", cart);
        // The internally recorded view event keeps its [SYS]_ prefix, and its segmentation carries
        // the screen name.
        assertEquals("Home", awaitEvent("[SYS]_view").getJSONObject("segmentation").getString("name"));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Fragment fragment = new Fragment();
        // The tests expect the screen names derived for an activity and a fragment to contain
        // their class names.
        CoreProxy.updateScreenData(activity, cart);
        CoreProxy.updateScreenData(fragment, cart);
        CoreProxy.updateScreenData("Cart", cart);
        // Flush sends the queued screen_data events now instead of waiting.
        PushSdk.getInstance().flush();
        Request request = awaitRequest(r -> r.get("events") != null && r.get("events").contains("screen_data"));
        String events = request.get("events");
        assertTrue(events.contains("\"name\":\"Cart\""));
        assertTrue(events.contains("Activity"));
        assertTrue(events.contains("Fragment"));
    }

    @Test
    public void requestsWaitForTheServerAcrossRestart() throws Exception {
        int port = server.getAddress().getPort();
        // Stops the server but keeps its port, so every post fails and a restart on the same port
        // can succeed later.
        server.stop(0);
        CoreProxy.init(config());
        CoreProxy.track("first");
        CoreProxy.track("second");
        PushSdk.getInstance().flush();
        CoreProxy.recordHandledException(new Exception("later"));
        Thread.sleep(500);
        // Two stored requests: the flushed events batch and the crash.
        assertEquals(2, PushSdk.getInstance().storage.getConnections().length);

        restartSdk();
        startServer(port);
        CoreProxy.init(config());
        // Init after restart drains the stored queue; waiting for the crash, the later entry,
        // means both have arrived.
        Request crash = awaitRequest(r -> r.get("crash") != null);
        synchronized (requests) {
            assertTrue(requests.get(0).get("events").contains("first"));
            // The events request went out before the crash, matching the order in which they were
            // stored.
            assertEquals(crash, requests.get(1));
        }
        // Gives the drain time to remove both entries after their 2xx answers.
        Thread.sleep(300);
        assertEquals(0, PushSdk.getInstance().storage.getConnections().length);
    }
}
