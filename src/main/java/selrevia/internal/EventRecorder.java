/*
 * Records analytics events and replays cached push and custom-channel interactions. Tracking calls
 * on CustomEventTracker reach recordEventInternal, which rejects an empty key and refuses work
 * before the SDK is initialized. It then notifies every listener and splits the segmentation into
 * one map per value type. Last, it stores the event under the SDK's current user id and asks the
 * SDK to send if needed. processCachedEvents parses "@"-separated strings from InboxMessageHelper,
 * tracks each as an event and then clears those caches. initialize must run before the in-app
 * module receives any recorded events.
 */
package selrevia.internal;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Forwards every recorded event first to the registered listeners, then to the SDK storage. It
 * also replays push and custom interactions that were cached in storage.
 */
class EventRecorder extends BaseModule {
    /**
     * Created in the constructor and used by processCachedEvents, so that replayed entries go
     * through the same key sanitizing as other tracked events.
     */
    final CustomEventTracker events;

    SdkLogger logger;

    /**
     * Called synchronously inside recordEventInternal while this recorder's lock is held, before
     * the segmentation is sanitized.
     */
    interface EventListener {
        void onEventRecorded(String eventKey, Map<String, Object> segmentation, UserDetails userDetails, Clock.Timestamp eventTimestamp, boolean isCustomEvent, boolean isSystemEvent);
    }

    /**
     * A HashSet gives no call order between listeners, and adding the same listener twice keeps
     * one entry.
     */
    private final HashSet<EventRecorder.EventListener> listeners = new HashSet<>();
    /**
     * Removed from segmentation only when recordEventInternal gets isTrusted false.
     */
    static final String[] reservedKeys = { "aaaaaaaaaaaaaaaaaaaaMAUTO"};

    static final Map cache = new HashMap();

    /**
     * Static, so each EventRecorder constructor replaces it for all instances with
     * config.systemPrefix.
     */
    public static String systemEventPrefix = "[SYS]_";

    /**
     * Replays cached entries in this order: push deliveries, push clicks, push rejections, custom
     * clicks, custom deliveries. Any throw from parsing or tracking leaves the method before the
     * clear calls, so all five caches are kept for the next run.
     */
    void processCachedEvents(Context context){
        logger.debug("<MEvents> Starting cache call");
        Set<String> pushDeliveries = InboxMessageHelper.getDeliveryPushEvents(context);
        Set<String> pushClicks = InboxMessageHelper.getClickedPushEvents(context);
        Set<String> pushRejections = InboxMessageHelper.getRejectedPushEvents(context);
        Set<String> customDeliveries = InboxMessageHelper.getDeliveryCustomChannels(context);
        Set<String> customClicks = InboxMessageHelper.getClickedCustomChannels(context);

        for (String item : pushDeliveries) {

            // For example, "m1@1000" gives i="m1" and time 1000. split drops trailing empty
            // fields, so "m1@" has one field and is skipped.
            String[] fields = item.split("@");

            if (fields.length != 2) {
                continue;
            }

            HashMap event = new HashMap();
            event.put("i", fields[0]);

            Clock.Timestamp time = new Clock.Timestamp(Long.parseLong(fields[1]));
            this.events.trackEventInternal("push_notification_received", event, time, null);
        }

        for (String item : pushClicks) {

            // Clicks carry three fields. For example, "m1@b2@1000" gives i="m1", b="b2" and time
            // 1000. An id that itself contains "@" changes the count, so the entry is skipped.
            String[] fields = item.split("@");

            if (fields.length != 3) {
                continue;
            }

            Map event = new HashMap();
            event.put("i", fields[0]);
            event.put("b", fields[1]);

            Clock.Timestamp time = new Clock.Timestamp(Long.parseLong(fields[2]));
            this.events.trackEventInternal("push_notification_click", event, time, null);
        }

        for (String item : pushRejections) {

            String[] fields = item.split("@");

            if (fields.length != 2) {
                continue;
            }

            HashMap event = new HashMap();
            event.put("i", fields[0]);

            Clock.Timestamp time = new Clock.Timestamp(Long.parseLong(fields[1]));
            this.events.trackEventInternal("push_notification_rejected", event, time, null);
        }

        for (String item : customClicks) {

            String[] fields = item.split("@");

            if (fields.length != 3) {
                continue;
            }

            // A custom click stores its second field under "url" rather than "b".
            Map event = new HashMap();
            event.put("i", fields[0]);
            event.put("url", fields[1]);

            Clock.Timestamp time = new Clock.Timestamp(Long.parseLong(fields[2]));
            this.events.trackEventInternal("custom_click", event, time, null);
        }

        for (String item : customDeliveries) {

            String[] fields = item.split("@");

            if (fields.length != 2) {
                continue;
            }

            HashMap event = new HashMap();
            event.put("i", fields[0]);

            Clock.Timestamp time = new Clock.Timestamp(Long.parseLong(fields[1]));
            this.events.trackEventInternal("custom_delivered", event, time, null);

        }

        // Clearing runs only after every loop completes, including entries that were skipped for a
        // wrong field count.
        InboxMessageHelper.clearDeliveryPushEvents(context);
        InboxMessageHelper.clearClickedPushEvents(context);
        InboxMessageHelper.clearRejectedPushEvents(context);
        InboxMessageHelper.clearClickedCustomChannels(context);
        InboxMessageHelper.clearDeliveryCustomChannels(context);
    }

    public class CustomEventTracker{
        public void trackCustomEvent(String key, Map<String, Object> segmentation) {
            // replace removes every occurrence of the prefix, not just the leading one. For
            // example, "[SYS]_a[SYS]_b" becomes "ab", so the listener's system flag is then false.
            if(key.startsWith(systemEventPrefix)){
                key = key.replace(EventRecorder.systemEventPrefix, "");
                logger.info("[Events] custom event key starting with system event prefix, removing the prefix");
            }

            // Unlike trackEventInternal, this path does not run EventSanitizer.sanitizeKey on the
            // key.
            recordEventInternal(key, segmentation, null, null, true);
        }

        void trackEvent(String eventName) {
            this.trackEventWithSegments(eventName, new HashMap<>());
        }

        void trackEventWithSegments(String eventName, Map<String, Object> segments) {
            this.trackEventInternal(eventName, segments, null, null);
        }

        void trackEventWithUser(String eventName, UserDetails userDetails) {
            this.trackEventInternal(eventName, null, null, userDetails);
        }

        /**
         * Every path through this tracker passes isTrusted true, so reserved keys stay in the
         * segmentation.
         */
        void trackEventInternal(final String eventName, final Map<String, Object> segments, final Clock.Timestamp time, final UserDetails userDetails) {
            String preparedEventName = EventSanitizer.sanitizeKey(eventName);
            EventRecorder.this.recordEventInternal(preparedEventName, segments, userDetails, time, true);
        }
    }

    /**
     * The logger must be assigned before the verbose call below.
     */
    EventRecorder(PushSdk sdk, Config config) {
        super(sdk);
        this.logger = sdk.logger;
        systemEventPrefix = config.systemPrefix;
        this.logger.verbose("<MEvents> Initialising");
        this.events = new CustomEventTracker();
    }

    /**
     * Synchronized on this instance. Throws IllegalArgumentException for a null or empty key and
     * IllegalStateException before the SDK is initialized. Listeners run before the segments are
     * sanitized or split.
     */
    synchronized void recordEventInternal(String eventName, Map<String, Object> segments, UserDetails userDetails, Clock.Timestamp time, boolean isTrusted) {
        this.logger.verbose("<MEvents> calling 'recordEventInternal'");

        if(eventName == null || eventName.length()== 0){
            throw new IllegalArgumentException("Valid [Automauto] event key is required");
        }

        this.logger.debug("<MEvents> Recording event with key: [" + eventName + "]");

        // Listeners run only when the SDK is initialized; otherwise the else branch throws before
        // any listener sees the event.
        if(sdk.isInitialized())
        {
            Iterator iterator = this.listeners.iterator();
            while(iterator.hasNext()) {
                EventRecorder.EventListener listener = (EventListener)iterator.next();
                // Listeners get Clock.now() when time is null, and the storage below takes the
                // current time then too.
                listener.onEventRecorded(eventName, segments, userDetails, time != null?time: Clock.now(), isTrusted, eventName.startsWith(this.systemEventPrefix));
            }

            // These stay null when segments is null, and the storage then receives null maps for
            // every type.
            Map<String, String> stringSegments = null;
            Map<String, Integer> intSegments = null;
            Map<String, Double> doubleSegments = null;
            Map<String, Long> longSegments = null;
            Map<String, Float> floatSegments = null;
            Map<String, Byte> byteSegments = null;
            Map<String, Short> shortSegments = null;
            Map<String, Object> unsupportedSegments = null;
            if(segments != null) {
                stringSegments = new HashMap();
                intSegments = new HashMap();
                doubleSegments = new HashMap();
                longSegments = new HashMap();
                floatSegments = new HashMap();
                byteSegments = new HashMap();
                shortSegments = new HashMap();
                unsupportedSegments = new HashMap();
                EventSanitizer.sanitizeSegments(segments);
                if (!isTrusted) {
                    EventSanitizer.removeReservedKeys(segments, reservedKeys);
                }
                // Values of types other than those seven go only to unsupportedSegments, which is
                // logged and never passed to storage.
                EventSanitizer.splitByType(segments, stringSegments, intSegments, doubleSegments, longSegments, floatSegments, byteSegments, shortSegments, unsupportedSegments);
                if (unsupportedSegments.size() > 0) {
                    if (logger.isLoggable()) {
                        logger.warn("<MEvents> Event contains events segments with unsupported types:");
                        iterator = unsupportedSegments.keySet().iterator();

                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            Object value;
                            if (key != null && (value = unsupportedSegments.get(key)) != null) {

                                logger.warn("<MEvents> Event segmentation key:[" + key + "], value type:[" + value.getClass().getCanonicalName() + "]");
                            }
                        }
                    }
                }

                // This loop only logs; stringSegments is passed on unchanged.
                for (String key : stringSegments.keySet()) {
                    if (key == null || key.length() == 0) {
                        logger.error("<MEvents> [Automauto] event segmentation key cannot be null or empty, skipping");
                        continue;
                    }

                    if (stringSegments.get(key) == null) {
                        logger.error("<MEvents> [Automauto] event segmentation value cannot be null, skipping");
                    }
                }
            }

            if(userDetails == null){
                // userId is overwritten with the SDK's current id, including on details supplied by
                // the caller.
                userDetails = new UserDetails();
            }
            // If a caller passes a UserDetails object, that same object is changed here.
            userDetails.userId = sdk.getUserId();
            // The stored time is either the given timestamp's millis or the SDK's current time.
            sdk.storage.recordEvent(eventName, stringSegments, intSegments, doubleSegments, longSegments, floatSegments, byteSegments, shortSegments, userDetails, time != null ? time.millis : sdk.currentTimeMs());
            // Runs after every stored event, so a send can be attempted inside the recorder lock.
            sdk.sendEventsIfNeeded();
        }
        else{
            throw new IllegalStateException("CoreProxy.sharedInstance().init must be called before recordEvent");
        }
    }

    /**
     * Registers the in-app module as a listener, so events recorded before this call never reach
     * it.
     */
    @Override
    void initialize(Config config) {
        this.addListener(sdk.inAppMessages);
    }

    /**
     * Returns false if the listener was already registered.
     */
    boolean addListener(EventListener listener) {
        return this.listeners.add(listener);
    }
}
