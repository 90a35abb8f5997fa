/*
 * Exercises the periodic inbox worker against the local broker. The tests cover scheduling it as
 * unique periodic work and connecting under the advertising id. They also cover showing inbox
 * messages as notifications and caching messages that are held back, then showing them on a later
 * run. Each test calls the worker directly, publishes to the inbox topic for the advertising id or
 * the user id, and polls until notifications or cache entries appear.
 */
package selrevia.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each worker run keeps its MQTT client connected as ANDROID_258_<advertising id> until the next run; every test starts with
 * new storage, so with an advertising id of its own.
 */
public class PushAmpTest extends BrokerTestBase {
    static final long HOUR = 3_600_000;

    /**
     * RUN is appended so that each device id is new for this run of the tests.
     */
    Config amp(String device) {
        return config().setDeviceId(device + RUN).setInternalProvider("user", "127.0.0.1", "token").activateDebug();
    }

    /**
     * Runs doWork directly on the test thread rather than through a scheduler.
     */
    void runWorker() {
        TestWorkerBuilder.from(app, PushAmpWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    Notification shown(String title) {
        return shown().stream().filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }

    /**
     * Builds an inbox payload whose id and title are both the given id. rest is placed after the
     * data object, for example a time_to_live field.
     */
    static String inbox(String id, String rest) {
        return "{\"data\": {\"id\": \"" + id + "\", \"title\": \"" + id + "\", \"message\": \"M\"}" + rest + "}";
    }

    /** Publishes the first message retained, so that it arrives once the worker has subscribed. */
    static void publishFirst(String topic, String payload, Check received) throws Exception {
        // The retained message is cleared in finally, even after a timeout, so later tests and
        // runs do not receive it.
        try {
            publish(topic, payload, true);
            await(payload, received);
        } finally {
            publish(topic, "", true);
        }
    }

    PushAmpCacheMessage cached(String id) {
        return InboxMessageHelper.getCachedPushMessages(app).get(id);
    }

    /** A held-back message is cached as not shown, to expire after the given time. */
    static void assertHeldBack(PushAmpCacheMessage message, long millis) throws Exception {
        assertFalse(message.isShowed());
        Field expiry = PushAmpCacheMessage.class.getDeclaredField("expDate");
        expiry.setAccessible(true);
        // Expiry must equal now plus the delay, within 60 s plus one percent of the delay. For one
        // hour that is 60 s + 36 s = 96 s of slack.
        assertEquals(System.currentTimeMillis() + millis, ((Date) expiry.get(message)).getTime(), 60_000 + millis / 100);
    }

    @Test
    public void activatePushSchedulesOneUniquePeriodicWork() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        CoreProxy.init(amp("amp-s"));
        // Activating twice still leaves a single entry under the unique work name.
        CoreProxy.activatePush(app);
        CoreProxy.activatePush(app);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(PushHandler.PUSH_AMP_WORK).get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(PushAmpWorker.class.getName()));
        assertNotNull(work.get(0).getPeriodicityInfo());
    }

    @Test
    public void workerShowsAnInboxMessageAndDropsOneWithoutId() throws Exception {
        Bundle meta = new Bundle();
        meta.putInt(PushHandler.ICON_META_DATA_KEY, android.R.drawable.ic_dialog_email);
        // The icon meta-data on the app's own package sets the notification's small icon.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        CoreProxy.init(amp("amp-a"));
        String adId = PushSdk.getInstance().getAdvertisingId();
        runWorker();
        String topic = "IN_BOX/258/A" + adId;
        // A message without an id is logged and dropped. The next message, with id a1, gives the
        // only notification.
        publishFirst(topic, "{\"data\": {\"title\": \"no id " + RUN + "\"}}", () -> logged("no id " + RUN) > 0);
        publish(topic, "{\"data\": {\"id\": \"a1\", \"title\": \"T\", \"message\": \"M\"}, \"time_to_live\": 3600}", false);
        await("notification", () -> shown().size() > 0);

        assertTrue(brokerAccepted("ANDROID_258_" + adId));
        // The worker's client connects under the advertising id, not the device id.
        assertFalse("the in-app client's id", brokerAccepted("ANDROID_258_" + CoreProxy.getDeviceId()));
        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("INT_TMP_MARKETING_AMPLIFIER", notification.getChannelId());
        assertEquals(android.R.drawable.ic_dialog_email, notification.getSmallIcon().getResId());

        // the next run's client takes the id over: the broker sees the first one leave, not thrown out
        runWorker();
        String id = "ANDROID_258_" + adId;
        // Splitting the broker log on the accept marker gives three pieces once two accepts for
        // this id are logged.
        await("second connection", () -> brokerLog().split(" as " + id + " ", -1).length == 3);
        publish(topic, inbox("a2", ""), false);
        await("second notification", () -> shown().size() == 2);
        // The second connection must not be logged as the id already being connected.
        assertFalse(brokerLog().contains("Client " + id + " already connected"));
    }

    @Test
    public void secondMessageOfARunIsCachedAndTheNextRunShowsItFirst() throws Exception {
        CoreProxy.init(amp("amp-b"));
        Map<String, String> push = new HashMap<>();
        push.put("id", "p1");
        // The earlier push p1 means that b1 makes two notifications, which is what the first check
        // waits for.
        CoreProxy.displayPushMessage(app, push, "news", android.R.drawable.ic_dialog_info, null);
        runWorker();
        String topic = "IN_BOX/258/A" + PushSdk.getInstance().getAdvertisingId();
        publishFirst(topic, inbox("b1", ""), () -> shown().size() == 2);
        // b2 is the second message of the same run, so it is cached with its 3600 s time to live
        // instead of being shown.
        publish(topic, inbox("b2", ", \"time_to_live\": 3600"), false);
        await("cached message", () -> cached("b2") != null);
        assertEquals(2, shown().size());
        // b1 is posted on the same channel as the earlier push.
        assertEquals("news", shown("b1").getChannelId());
        assertHeldBack(cached("b2"), HOUR);

        restartSdk();
        // without an advertising id the worker shows what is pending and connects no second client
        CoreProxy.init(amp("amp-c").disableAdvertisingId());
        // The advertising id is turned off, so this run has none.
        assertNull(PushSdk.getInstance().getAdvertisingId());
        // The worker still shows the pending b2 from the cache.
        runWorker();
        await("pending message", () -> shown().size() == 3);
        assertNotNull(shown("b2"));
    }

    @Test
    public void messagesInsideTheDoNotDisturbWindowAreCachedForFourWeeks() throws Exception {
        CoreProxy.init(amp("amp-d"));
        UserDetails user = new UserDetails();
        user.userId = "amp-u" + RUN;
        CoreProxy.identify(user);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The do-not-disturb window runs from one hour before the current hour to two hours after
        // it, so a message arriving now falls inside.
        PushSdk.getInstance().configHandler.applyRemoteConfig(new JSONObject().put("pushAmpDDFrom", hour - 1).put("pushAmpDDTo", hour + 2), false);
        runWorker();
        publishFirst("IN_BOX/258/Uamp-u" + RUN, inbox("d1", ""), () -> cached("d1") != null);
        assertEquals(0, shown().size());
        // Inside the window d1 is not shown, only cached, with an expiry of 28 days.
        assertHeldBack(cached("d1"), 28 * 24 * HOUR);
    }
}
