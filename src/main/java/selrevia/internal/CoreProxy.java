package selrevia.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points that forward to the PushSdk singleton. Most calls catch any Exception and
 * only log it, so they never throw into the host app. Getters then return a fallback: false, "" or
 * 0. The screen-tracking methods have no try/catch, so their exceptions reach the caller.
 */
public class CoreProxy {
    public enum MessagingProvider {
        FCM,
        HMS
    }

    /**
     * A failure during initialization is logged, not rethrown. Check isInitialized() afterwards to
     * see whether it took effect.
     */
    public static void init(Config config) {
        try {
            PushSdk.getInstance().initialize(config);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in initialization, " + e.getMessage());
        }
    }

    /**
     * Unlike the other calls this one has no try/catch, so any exception reaches the caller.
     */
    public static long getCurrentTimeMs(){
        return PushSdk.getInstance().currentTimeMs();
    }

    /**
     * Also reports false when reading the status throws.
     */
    public static boolean isInitialized() {
        try {
            return PushSdk.getInstance().isInitialized();
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in getting initialization status " + e.getMessage());
            return false;
        }
    }
    /**
     * Configures the push notification receiver for the given messaging provider.
     *
     * @param app         Your Application object.
     * @param provider    The messaging provider to use.
     */
    public static void activateNotificationService(Application app, MessagingProvider provider) {
        try {
            // The flag is set before activate() so it is already in force during activation. It is
            // set on every call and never cleared here.
            PushHandler.useAdditionalIntentRedirectionChecks = true;
            PushHandler.activate(app, provider);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in notification service initialization, " + e.getMessage());
        }
    }

    /**
     * Record an occurrence of an event.
     *
     * @param eventName The name of the event being recorded.
     */
    public static void track(String eventName) {
        try {
            // A fresh empty map is passed rather than null, so the recorder always receives a map.
            PushSdk.getInstance().getEvents().trackCustomEvent(eventName, new HashMap<String, Object>());
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recording event, " + e.getMessage());
        }
    }

    /**
     * Record an occurrence of an event, supplying optional extra information.
     *
     * @param eventName       The name of the event being recorded.
     * @param customEventData  This Map contains any extra data associated with the event.
     */
    public static void track(String eventName, Map<String, Object> customEventData) {
        try {
            PushSdk.getInstance().getEvents().trackCustomEvent(eventName, customEventData);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recording event, " + e.getMessage());
        }
    }

    /**
     * Sets the login status for a user, and optionally adds additional user profile information.
     *
     * @param userDetails        Payload containing the user id and profile (both should be non-null).
     */
    public static void identify(UserDetails userDetails) {
        try {
            // login() rejects a null user id with a logged error and returns without recording
            // anything.
            PushSdk.getInstance().getUserIdentity().login(userDetails);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recording login, " + e.getMessage());
        }
    }

    /**
     * Clears the currently logged in user.
     */
    public static void reset() {
        try {
            PushSdk.getInstance().getUserIdentity().logout();
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recording logout, " + e.getMessage());
        }
    }

    /**
     * Record an event which indicates that custom channel push notification had been successfully delivered
     * on the device.
     *
     * @param context         The context calling this method.
     * @param customChannelId       The value of `id` field from push notification message.
     */
    public static void recordCustomChannelDelivery(Context context, String customChannelId) {
        try {
            // Same path as recordCustomChannelClick; only the event type differs.
            CustomChannelHandler.recordEvent(context, customChannelId, CustomChannelHandler.EventType.DELIVERY);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recording CustomChannelDelivery, " + e.getMessage());
        }
    }

    /**
     * Record an event which indicates that a custom channel push notification had been clicked on the device.
     *
     * @param context         The context calling this method.
     * @param customChannelId       The value of `id` field from the push notification message.
     */
    public static void recordCustomChannelClick(Context context, String customChannelId) {
        try {
            CustomChannelHandler.recordEvent(context, customChannelId, CustomChannelHandler.EventType.CLICK);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recording CustomChannelClick, " + e.getMessage());
        }
    }

    /**
     * Records handled exceptions that have occurred in the application.
     *
     * @param handledException An handled exception that has occurred in the application.
     */
    public static void recordHandledException(Exception handledException) {
        try {
            PushSdk.getInstance().getCrashReporter().recordHandled(handledException);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recordHandledException, " + e.getMessage());
        }
    }

    /**
     * Records handled exceptions that have occurred in the application.
     *
     * @param error An handled error that has occurred in the application.
     */
    public static void recordHandledException(Throwable error) {
        try {
            PushSdk.getInstance().getCrashReporter().recordHandled(error);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recordHandledException, " + e.getMessage());
        }
    }

    /**
     * Records unhandled exceptions that have occurred in the application.
     *
     * @param unhandledException An unhandled exception that has occurred in the application.
     */
    public static void recordUnhandledException(Exception unhandledException) {
        try {
            PushSdk.getInstance().getCrashReporter().recordUnhandled(unhandledException);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }

    /**
     * Records unhandled exception that has occurred in the application.
     *
     * @param unhandledError An unhandled error that has occurred in the application.
     */
    public static void recordUnhandledException(Throwable unhandledError) {
        try {
            PushSdk.getInstance().getCrashReporter().recordUnhandled(unhandledError);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in recordUnhandledException, " + e.getMessage());
        }
    }

    /**
     * Informs the SDK that a new view has been entered.
     *
     * @param viewName The name of the view being entered by the user.
     * @deprecated This method has no effect.
     */
    @Deprecated
    public static void viewChanged(String viewName) {
    }

    /**
     * Informs the SDK that a new view has been entered.
     *
     * @param viewName        The name of the view being entered by the user.
     * @param optionalData       Additional data to associate with this view.
     * @deprecated This method has no effect.
     */
    @Deprecated
    public static void viewChanged(String viewName, Map<String, Object> optionalData) {
    }

    /**
     * Informs the SDK that a new view has been entered.
     *
     * @param activity The name of the view being entered by the user.
     */
    public static void customNavigatedTo(String activity) {
        // Not wrapped in try/catch, unlike most calls here. Exceptions from the screen tracker
        // propagate.
        PushSdk.getInstance().getScreenTracker().navigatedTo(activity);
    }

    /**
     * Informs the SDK that a new view has been entered.
     *
     * @param activity        The name of the view being entered by the user.
     * @param optionalData       Additional data to associate with this view.
     */
    public static void customNavigatedTo(String activity, Map<String, Object> optionalData) {
        PushSdk.getInstance().getScreenTracker().navigatedTo(activity, optionalData);
    }

    /**
     * Updates the data of a view after {@link #customNavigatedTo(String)} has been called.
     *
     * @param activity Used for identifying the view for the data associated with this view
     * @param optionalData Additional data to associate with this view.
     */
    public static void updateScreenData(String activity, Map<String, Object> optionalData){
        PushSdk.getInstance().getScreenTracker().updateData(activity, optionalData);
    }

    /**
     * Updates the data associated with the view of the given activity.
     *
     * @param activityInstance Used for identifying the view for the data associated with this view
     * @param optionalData Additional data to associate with this view.
     */
    public static void updateScreenData(Activity activityInstance, Map<String,Object> optionalData){
        PushSdk.getInstance().getScreenTracker().updateData(activityInstance, optionalData);
    }

    /**
     * Updates the data associated with the view of the given fragment.
     *
     * @param fragmentInstance Used for identifying the view for the data associated with this view
     * @param optionalData Additional data to associate with this view.
     */
    public static void updateScreenData(Fragment fragmentInstance, Map<String, Object> optionalData){
        PushSdk.getInstance().getScreenTracker().updateData(fragmentInstance, optionalData);
    }

    /**
     * Update the user profile without requiring an {@link #identify} call.
     *
     * @param userDetails        Payload containing the fields to update.
     */
    public static void updateProfile(UserDetails userDetails) {
        try {
            PushSdk.getInstance().getUserIdentity().updateProfile(userDetails);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in updating profile, " + e.getMessage());
        }
    }

    /**
     * @return the current end user ID as supplied by {@link #identify}, or an empty string
     * if it could not be read.
     */
    public static String getUserId() {
        try {
            return PushSdk.getInstance().getUserId();
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in getting user id, " + e.getMessage());
        }
        // Reached only when the lookup threw.
        return "";
    }

    /**
     * @return the current device ID, or an empty string if it could not be read.
     */
    public static String getDeviceId() {
        try {
            return PushSdk.getInstance().getDeviceId();
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in getting device id, " + e.getMessage());
        }
        // Reached only when the lookup threw.
        return "";
    }

    /**
     * Lets the SDK track an fcm/hms token that is supplied manually.
     *
     * @param token string obtained from fcm/hms service
     */

    public static void trackPushToken(String token){
        try {
            PushHandler.trackToken(token);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in refreshing token, " + e.getMessage());
        }
    }

    /**
     * Lets the SDK track an fcm/hms token that is supplied manually.
     *
     * @param token string obtained from fcm/hms service
     *
     * @param provider the messaging provider the token belongs to
     */
    public static void trackPushToken(String token, MessagingProvider provider){
        try {
            PushHandler.trackToken(token, provider);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in refreshing token, " + e.getMessage());
        }
    }

    /**
     * Lets the SDK handle and display an incoming push message.
     *
     * @param context context
     * @param data data from the message
     */
    public static Boolean displayPushMessage(Context context, Map<String, String> data, String contentText, int smallIconRes, Intent openIntent){
        // Returns TRUE when an in-app payload is handed off, and FALSE for an already shown push
        // or any exception. Otherwise it returns the result of PushHandler.display. data must be
        // mutable, because a generated id may be written into it. A null data map throws inside
        // the try and yields FALSE.
        try{
            String pushId = data.get("id");
            String trackingId = data.get("trackingId");

            // Runs before any early return, so the delivery log is attempted for every payload,
            // including in-app and duplicate ones. Its failures are swallowed.
            sendPushDeliveryLog(data);

            // Without an id, one is built from the tracking id and the stored user and app data
            if (pushId == null && trackingId != null) {
                // Before initialization the SDK storage is not used; a standalone helper reads the
                // stored values through the context.
                InboxMessageHelper inboxMessageHelper = !PushSdk.getInstance().isInitialized() ? new InboxMessageHelper(context, new SdkLogger()) : PushSdk.getInstance().storage;
                JSONObject idJson = new JSONObject();
                try {
                    idJson.put("id", trackingId);

                    String userId = inboxMessageHelper.getStoredValue("mauto.user_id");
                    String deviceId = inboxMessageHelper.getStoredValue("mauto.internal.api.DeviceId.id");

                    // The app key bytes are folded into a numeric product id
                    byte[] buffer = Base64.decode(inboxMessageHelper.getStoredValue("mauto.internal.api.appkey"), Base64.DEFAULT);
                    int productId = 0;
                    // Big-endian fold into an int. For bytes 0x01 0x02: (0<<8)+1 = 1, then
                    // (1<<8)+2 = 258. Shifting drops high bits, so only the last four bytes count,
                    // and the result can be negative.
                    for (byte b : buffer) productId = (productId << 8) + (b & 0xFF);

                    idJson.put("productId",  productId);
                    idJson.put("timestamp", Clock.now());
                    // Exactly one identity field is written: userId when stored, otherwise
                    // anonymousId from the device id.
                    if (userId != null) {
                        idJson.put("userId", userId);
                    } else {
                        idJson.put("anonymousId", deviceId);
                    }

                    // The generated id is the Base64 of the UTF-8 JSON. Base64.DEFAULT wraps
                    // lines, so the id can contain newline characters.
                    pushId= Base64.encodeToString(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                                    idJson.toString().getBytes(StandardCharsets.UTF_8) :
                                    idJson.toString().getBytes(Charset.forName("UTF-8")),
                            Base64.DEFAULT);

                } catch (JSONException e) {
                    // On a JSON failure pushId stays null. A null id is then stored, and the
                    // duplicate check below is skipped.
                    e.printStackTrace();
                }
                // Written back so decodeMessage and the dedupe cache see the same id.
                data.put("id", pushId);
            }
            // In-app messages are handed to the in-app module
            if (data.containsKey("pushType") && Objects.equals(data.get("pushType"), "IN_APP")) {
                String inAppData = data.get("messages");
                PushSdk.getInstance().inAppMessages.updateMessagesFromJson(inAppData);
                return Boolean.TRUE;
            }

            // Duplicate suppression: a push already cached as shown returns FALSE. The message is
            // marked shown before display, so a display that fails still counts as shown.
            if(pushId != null){
                PushAmpCacheMessage cachedMessage = InboxMessageHelper.getPushMessage(pushId, context);
                if(cachedMessage != null && cachedMessage.isShowed()){
                    return Boolean.FALSE;
                }
                InboxMessageHelper.cachePushMessage(new PushAmpCacheMessage(pushId, true), context, Boolean.TRUE);
            }

            PushHandler.Message message = PushHandler.decodeMessage(data);
            return PushHandler.display(context, message, contentText, smallIconRes, openIntent);
        } catch (Exception e){
            PushSdk.getInstance().logger.error("Exception occurred in displaying message, " + e.getMessage());
        }
        // Reached only when something above threw.
        return Boolean.FALSE;
    }

    public static void activatePush(Application application){
        try{
            PushHandler.activatePush(application);
        } catch (Exception e){
            PushSdk.getInstance().logger.error("Exception occurred in initializing push, " + e.getMessage());
        }
    }

    public static int getLastMessagingMethod(Context context) {
        try{
            return PushHandler.lastMessagingMethod(context);
        } catch (Exception e){
            PushSdk.getInstance().logger.error("Exception occurred in getting last messaging method, " + e.getMessage());
        }
        // Reached only when the lookup threw.
        return 0;
    }

    public static void onStart(Activity activity) {
        try {
            PushSdk.getInstance().onActivityStarted(activity);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in onStart, " + e.getMessage());
        }
    }

    public static void onStop() {
        try {
            PushSdk.getInstance().onActivityStopped();
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Exception occurred in onStop, " + e.getMessage());
        }
    }

    /**
     * Feature name constants, kept as plain strings.
     */
    public static class SdkFeatureNames {
        public static final String sessions = "sessions";
        public static final String events = "events";
        public static final String location = "location";
        public static final String crashes = "crashes";
        public static final String push = "push";
        public static final String iam = "iam";
    }

    /**
     * Any exception from either step is discarded without logging, so delivery logging never stops
     * display. If the silent-push step throws, the debug step is skipped.
     */
    private static void sendPushDeliveryLog(Map<String, String> data){
        try {
            PushSdk.getInstance().logger.verbose("[Delivery Log] checking source for delivery log sending.");

            sendLogOnSilentPush(data);
            sendLogOnDebugFieldInBody(data);
        } catch (Exception exp) {}
    }

    private static void sendLogOnSilentPush(Map<String, String> data){
        if(EventSanitizer.isSilentPush(data)){
            PushSdk.getInstance().logger.verbose("[Delivery Log] Silent Push From MAuto Detected");
            String deliveryLogMessage = "Silent Push message received";
            PushSdk.getInstance().logger.logToRemote(deliveryLogMessage);
            PushSdk.getInstance().logger.verbose("[Delivery Log] delivery Log sent");
        }else{
            PushSdk.getInstance().logger.verbose("[Delivery Log] message is not Silent Push From MAuto");
        }
    }

    private static void sendLogOnDebugFieldInBody(Map<String, String> data){
        if(EventSanitizer.hasDebugFlag(data)){
            PushSdk.getInstance().logger.verbose("[Delivery Log] debug key found and is true");

            // Reads the cache through the SDK context, not the context passed to
            // displayPushMessage.
            List<String> pushIDList = new ArrayList<>(InboxMessageHelper.getCachedPushMessages(PushSdk.getInstance().context).keySet());
            String pushIDListString = EventSanitizer.summarize(pushIDList);
            PushSdk.getInstance().logger.verbose("[Delivery Log] cached push IDs: " + pushIDListString);

            String deliveryLogMessage = "cached push IDs: " + pushIDListString;
            PushSdk.getInstance().logger.logToRemote(deliveryLogMessage);
        }else {
            PushSdk.getInstance().logger.verbose("[Delivery Log] data does not contain `debug` or `debug: true`");
        }
    }
}
