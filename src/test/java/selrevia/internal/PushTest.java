/*
 * Exercises push handling against a recording server. The tests cover storing the chosen messaging
 * provider and sending push tokens, posting one notification per id, and handling in-app and
 * silent payloads. They also cover replaying a delivery made before init, routing taps through the
 * trampoline activity, parcelling a message, and tracking custom-channel deliveries and clicks,
 * with clicks cached while offline. Payloads are string maps, and display passes them to
 * displayPushMessage with a fixed channel and icon and returns its Boolean result.
 */
package selrevia.internal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends SdkTestBase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * buttons is a JSON array whose entries hold a label under t and a link under l. The single
     * button here opens a link.
     */
    private Map<String, String> payload(String id) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("title", "Hi");
        data.put("message", "Body");
        data.put("buttons", "[{\"t\":\"Open\",\"l\":\"https://example.org/a\"}]");
        return data;
    }

    private Boolean display(Map<String, String> data, Intent openIntent) {
        return CoreProxy.displayPushMessage(app, data, "news", android.R.drawable.ic_dialog_info, openIntent);
    }

    @Test
    public void providerAndTokenAreStoredAndSent() throws Exception {
        // -1 means no provider has been chosen yet. After activation the stored value is the enum
        // ordinal.
        assertEquals(-1, CoreProxy.getLastMessagingMethod(app));
        CoreProxy.activateNotificationService(app, CoreProxy.MessagingProvider.HMS);
        assertEquals(CoreProxy.MessagingProvider.HMS.ordinal(), CoreProxy.getLastMessagingMethod(app));

        CoreProxy.init(config());
        CoreProxy.trackPushToken("tok");
        // The token request carries the last activated provider, unless trackPushToken is given a
        // provider itself.
        assertEquals("HMS", awaitRequest(r -> "tok".equals(r.get("token"))).get("provider"));
        assertTrue(InboxMessageHelper.getPushTokenDate(app) > 0);
        CoreProxy.trackPushToken("tok2", CoreProxy.MessagingProvider.FCM);
        assertEquals("FCM", awaitRequest(r -> "tok2".equals(r.get("token"))).get("provider"));
    }

    @Test
    public void notificationIsPostedOnceOnItsChannel() throws Exception {
        CoreProxy.init(config());
        assertEquals(Boolean.TRUE, display(payload("p1"), null));
        // The same id a second time returns FALSE and posts nothing, so exactly one notification
        // exists.
        assertEquals(Boolean.FALSE, display(payload("p1"), null));

        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("news", notification.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("news"));
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Open", notification.actions[0].title.toString());
        // Delivery is also recorded as an event whose segmentation field i holds the message id.
        assertEquals("p1", awaitEvent("push_notification_received").getJSONObject("segmentation").getString("i"));
    }

    @Test
    public void trackingIdBecomesTheMessageId() {
        CoreProxy.init(config());
        Map<String, String> data = payload(null);
        data.remove("id");
        data.put("trackingId", "t9");
        assertEquals(Boolean.TRUE, display(data, null));
        // displayPushMessage writes an id into the caller's map. It is Base64, and its decoded
        // text holds the tracking id as a JSON id field.
        String id = data.get("id");
        assertNotNull(id);
        assertTrue(new String(android.util.Base64.decode(id, android.util.Base64.DEFAULT)).contains("\"id\":\"t9\""));
    }

    @Test
    public void inAppPayloadIsNotANotification() {
        CoreProxy.init(config());
        Map<String, String> data = new HashMap<>();
        data.put("id", "m1");
        data.put("pushType", "IN_APP");
        data.put("messages", "[]");
        // An IN_APP payload counts as handled and returns TRUE, yet it posts no notification.
        assertEquals(Boolean.TRUE, display(data, null));
        assertEquals(0, notifications().size());
    }

    @Test
    public void debugPushSendsCachedIdsAndSilentPushItsLogButNoNotification() throws Exception {
        CoreProxy.init(config().setLogServerURL(serverUrl));
        // Remote logging is switched on so the debug push's id list and the silent push's log line
        // reach the log server.
        PushSdk.getInstance().configHandler.applyRemoteConfig(new org.json.JSONObject("{\"logIsEnable\":true}"), false);
        display(payload("p1"), null);
        Map<String, String> debug = payload("p2");
        debug.put("debug", "true");
        display(debug, null);
        Map<String, String> silent = new HashMap<>();
        silent.put("id", "s-1");
        silent.put("pushType", "SILENT");
        // A silent push returns FALSE and posts nothing, so only p1 and p2 are shown.
        assertEquals(Boolean.FALSE, display(silent, null));
        assertEquals("p1 and p2 only", 2, notifications().size());
        // The debug push logs the ids cached before it arrived, which here is only p1.
        awaitRequest(r -> r.path.equals("/loki/api/v1/push") && bodies.stream().anyMatch(b -> b.contains("cached push IDs: 1 [p1]")));
        awaitRequest(r -> bodies.stream().anyMatch(b -> b.contains("Silent Push message received")));
    }

    @Test
    public void deliveryBeforeInitIsReplayedByInit() throws Exception {
        // The message is displayed before init, and its received event appears only once init
        // replays it.
        display(payload("p3"), null);
        CoreProxy.init(config());
        assertEquals("p3", awaitEvent("push_notification_received").getJSONObject("segmentation").getString("i"));
    }

    private Intent contentIntent(Notification notification, int button) {
        // Index 0 picks the notification body, and index n picks the n-th action button. The
        // intent saved in that pending intent is what the trampoline activity is started with.
        PendingIntent pending = button == 0 ? notification.contentIntent : notification.actions[button - 1].actionIntent;
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void tapRecordsClickAndOpensButtonLinkOrOpenIntent() throws Exception {
        CoreProxy.init(config());
        Intent open = new Intent(app, Activity.class);
        display(payload("p1"), open);
        Notification notification = notifications().getAllNotifications().get(0);

        ActivityController<PushTrampolineActivity> body = Robolectric.buildActivity(PushTrampolineActivity.class, contentIntent(notification, 0)).setup();
        // Tapping the body starts the open intent passed to display, and the trampoline finishes
        // itself.
        assertTrue(body.get().isFinishing());
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PushTrampolineActivity button = Robolectric.buildActivity(PushTrampolineActivity.class, contentIntent(notification, 1)).setup().get();
        assertEquals("https://example.org/a", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(button.isFinishing());

        PushSdk.getInstance().flush();
        // After a flush, both taps are sent as push_notification_click events, with b set to 0 for
        // the body and 1 for the button.
        Request clicks = awaitRequest(r -> r.get("events") != null && r.get("events").contains("\"b\":\"1\""));
        assertTrue(clicks.get("events").contains("\"b\":\"0\""));
        assertTrue(clicks.get("events").contains("push_notification_click"));
    }

    @Test
    public void redirectionChecksStartOnlyIntentsOfTheApp() {
        CoreProxy.activateNotificationService(app, CoreProxy.MessagingProvider.FCM);
        CoreProxy.init(config());
        // The open intent targets an activity registered in the app's own package with a MAIN
        // filter, so it is started. The button's link leads outside the app, so nothing is
        // started.
        ComponentName own = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(own);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(own, new IntentFilter(Intent.ACTION_MAIN));
        display(payload("p1"), new Intent(app, Activity.class));
        Notification notification = notifications().getAllNotifications().get(0);

        Robolectric.buildActivity(PushTrampolineActivity.class, contentIntent(notification, 1)).setup();
        assertNull("link outside the app", shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(PushTrampolineActivity.class, contentIntent(notification, 0)).setup();
        assertEquals(own, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void messageSurvivesParcel() {
        CoreProxy.init(config());
        PushMessageImpl message = new PushMessageImpl(payload("p1"));
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PushMessageImpl copy = PushMessageImpl.CREATOR.createFromParcel(parcel);
        assertEquals("p1", copy.id());
        assertEquals(message.buttons(), copy.buttons());
        assertEquals(0, message.describeContents());
        // A message built without an id has a hashCode of 0.
        assertEquals("a message without an id", 0, new PushMessageImpl(new HashMap<>()).hashCode());
    }

    @Test
    public void customChannelIsTrackedOnlineAndCachedOffline() throws Exception {
        CoreProxy.init(config());
        CoreProxy.recordCustomChannelDelivery(app, "t1");
        CoreProxy.recordCustomChannelClick(app, "t2");
        awaitRequest(r -> r.path.equals("/api/sdk/track/delivered") && "t1".equals(r.get("token")));
        awaitRequest(r -> r.path.equals("/api/sdk/track/clicked") && "t2".equals(r.get("token")));
        awaitEvent("custom_delivered");
        awaitEvent("custom_click");

        // With no active network the click is kept in storage rather than sent. The next init
        // empties that cache, and the click goes out with the following flush.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CoreProxy.recordCustomChannelClick(app, "t3");
        assertEquals(1, InboxMessageHelper.getClickedCustomChannels(app).size());
        restartSdk();
        CoreProxy.init(config());
        assertEquals(0, InboxMessageHelper.getClickedCustomChannels(app).size());
        PushSdk.getInstance().flush();
        assertTrue(awaitRequest(r -> r.get("events") != null && r.get("events").contains("t3")).get("events").contains("custom_click"));
    }
}
