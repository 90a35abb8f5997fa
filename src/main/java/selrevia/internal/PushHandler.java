/*
 * Bridges the SDK's push handling to Android: activate stores the chosen provider, trackToken
 * hands a token to the SDK's request handler once it is initialized, and display posts a
 * notification whose taps go through PushTrampolineActivity to PushIntentHandler, which reads the
 * extras stored under the keys here. activatePush schedules PushAmpWorker through WorkManager.
 * State lives in InboxMessageHelper storage and the SDK singleton, besides the static redirection
 * flag.
 */
package selrevia.internal;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Push provider, token, notification display and the push amplifier schedule.
 */
public class PushHandler {
    /**
     * When set, a click only starts an intent that resolves inside the app's own package.
     */
    static boolean useAdditionalIntentRedirectionChecks = false;
    /**
     * Manifest meta-data naming the small icon of amplifier notifications.
     */
    public static final String ICON_META_DATA_KEY = "selrevia.internal.push.small_icon";
    /**
     * Extras keys under which clickIntent stores the message, the tapped button index and the open
     * intent, and under which PushIntentHandler reads them back.
     */
    static final String EXTRA_MESSAGE = "selrevia.internal.push.message";
    static final String EXTRA_BUTTON = "selrevia.internal.push.button";
    static final String EXTRA_INTENT = "selrevia.internal.push.intent";
    static final String PUSH_AMP_WORK = "selrevia.internal.push.amplifier";

    /**
     * Parcelable, so clickIntent can put a message into an intent extra and PushIntentHandler can
     * read it back.
     */
    public interface Message extends Parcelable {
        String id();

        String title();

        String message();

        String sound();

        Integer badge();

        Uri link();

        URL media();

        List buttons();

        Set dataKeys();

        Map customData();

        boolean has(String key);

        String data(String key);

        void recordAction(Context context);

        void recordAction(Context context, int buttonIndex);
    }

    public interface Button {
        int index();

        String title();

        Uri link();

        void recordAction(Context context);

        int icon();
    }

    /**
     * Stores the provider; the messaging mode is the provider's ordinal.
     */
    static void activate(Application app, CoreProxy.MessagingProvider provider) {
        // Mode and provider both store the same ordinal, which lastMessagingMethod reads back as
        // the mode.
        InboxMessageHelper.setPushMessagingProvider(provider.ordinal(), app);
        InboxMessageHelper.setPushMessagingMode(provider.ordinal(), app);
    }

    static int lastMessagingMethod(Context context) {
        return InboxMessageHelper.getPushMessagingMode(context);
    }

    /**
     * Without a provider the stored one is used, FCM when none is stored.
     */
    static void trackToken(String token) {
        int mode = lastMessagingMethod(PushSdk.getInstance().context);
        // Only a stored HMS ordinal chooses HMS; any other value, FCM's included, chooses FCM.
        trackToken(token, mode == CoreProxy.MessagingProvider.HMS.ordinal() ? CoreProxy.MessagingProvider.HMS : CoreProxy.MessagingProvider.FCM);
    }

    static void trackToken(String token, CoreProxy.MessagingProvider provider) {
        PushSdk sdk = PushSdk.getInstance();
        if (!sdk.isInitialized()) {
            throw new IllegalStateException("init must be called before trackPushToken");
        }
        sdk.logger.debug("<MPush> tracking " + provider + " token");
        sdk.sessionEvents.token(token, provider.name());
        // The token time is stored after the token goes to sessionEvents; nothing is stored when
        // the SDK is not initialized, as the check above throws first.
        InboxMessageHelper.setPushTokenDate(sdk.currentTimeMs(), sdk.context);
    }

    static Message decodeMessage(Map<String, String> data) {
        return new PushMessageImpl(data);
    }

    /**
     * Posts the notification on the channel, creating it if missing. Its tap, and each button,
     * opens PushTrampolineActivity with the message, the button index and openIntent. A silent
     * push, the backend's delivery probe, posts nothing and gives FALSE.
     */
    static Boolean display(Context context, Message message, String channelId, int smallIconRes, Intent openIntent) {
        // A one-entry map holding only pushType is enough for isSilentPush; a null pushType is not
        // silent.
        if (EventSanitizer.isSilentPush(Collections.singletonMap("pushType", message.data("pushType")))) {
            return Boolean.FALSE;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is made once, named by its id at default importance; later calls reuse it
        // with whatever settings it has.
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }
        InboxMessageHelper.setLatestPushChannelId(channelId, context);

        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(smallIconRes)
                .setContentTitle(message.title())
                .setContentText(message.message())
                .setAutoCancel(true)
                .setContentIntent(clickIntent(context, message, 0, openIntent));
        // Each item must be a Button; each action gets its own pending intent keyed by the button
        // index.
        for (Object item : message.buttons()) {
            Button button = (Button) item;
            builder.addAction(new Notification.Action.Builder(null, button.title(), clickIntent(context, message, button.index(), openIntent)).build());
        }
        String id = message.id();
        // The notification id is the message id's hash, 0 without an id, so a second push with the
        // same id replaces the first.
        manager.notify(id == null ? 0 : id.hashCode(), builder.build());

        PushSdk sdk = PushSdk.getInstance();
        // When the SDK is initialized, delivery is tracked as a push_notification_received event
        // with the id under i; otherwise the id and time are stored through InboxMessageHelper.
        if (sdk.isInitialized()) {
            HashMap<String, Object> event = new HashMap<>();
            event.put("i", id);
            sdk.getEvents().trackEventWithSegments("push_notification_received", event);
        } else {
            InboxMessageHelper.addDeliveryPushEvent(id, System.currentTimeMillis(), context);
        }
        return Boolean.TRUE;
    }

    private static PendingIntent clickIntent(Context context, Message message, int buttonIndex, Intent openIntent) {
        Intent intent = new Intent(context, PushTrampolineActivity.class)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_BUTTON, buttonIndex)
                .putExtra(EXTRA_INTENT, openIntent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code differs for the body and each button index, e.g. "push-1@0" and
        // "push-1@1", so their pending intents do not share extras; FLAG_UPDATE_CURRENT refreshes
        // them when the same message is shown again.
        int requestCode = (message.id() + "@" + buttonIndex).hashCode();
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules PushAmpWorker as unique periodic work; a second call keeps the first.
     */
    static void activatePush(Application app) {
        // 15 minutes is WorkManager's shortest allowed period.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PushAmpWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(PUSH_AMP_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
