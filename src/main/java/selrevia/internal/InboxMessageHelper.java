package selrevia.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps SDK state in two SharedPreferences files. "MAUTO_STORE" holds connections, events, config
 * and in-app messages. The messaging file holds push caches, consent and install flags. Instance
 * methods use the prefs opened in the constructor, while static methods reopen the messaging file
 * from the given context on every call.
 */
@SuppressWarnings("unchecked")
class InboxMessageHelper {
    SdkLogger logger;
    /**
     * Static and mutable, so changing it affects every instance; addConnection drops the first
     * stored connection once this count is reached.
     */
    static int maxConnections = 1000;

    private final SharedPreferences store;
    private final String dataDir;
    private static final Gson gson = new Gson();
    private final SharedPreferences messagingPrefs;

  

    /**
     * A null context throws, so store and messagingPrefs are never null after construction.
     */
    InboxMessageHelper(final Context context, SdkLogger logger) {
        if (context != null) {
            store = context.getSharedPreferences("MAUTO_STORE", Context.MODE_PRIVATE);
            messagingPrefs = getMessagingPrefs(context);
            dataDir = resolveDataDir(context);
        } else {
            throw new IllegalArgumentException("must provide valid context");
        }
        this.logger = logger;
    }

    /**
     * The constructor and every static helper use this name, so all messaging keys share one file.
     * isStorageOverLimit uses the same name to find the file on disk.
     */
    static SharedPreferences getMessagingPrefs(Context context) {
        return context.getSharedPreferences("mauto.internal.api.messaging", Context.MODE_PRIVATE);
    }

    /**
     * Returns the value of device consent for messaging.
     * @param context Application context
     * @return Boolean device consent for messaging. true -  If the device has given consent else returns false.
     */
    public static Boolean getMessagingConsent(Context context) {
        return getMessagingPrefs(context).getBoolean("mauto.internal.api.messaging.consent.gcm", false);
    }

    //region Helpers
    static String joinEvents(Collection<SdkEvent> events, String delimiter) {
        List<String> eventStrings = new ArrayList<>();
        for (SdkEvent e : events) eventStrings.add(e.toJson().toString());
        return joinWithSeparator(eventStrings, delimiter);
    }

    /**
     * Sets the server url to be used by the Push SDK
     * @param serverUrl Server url to be used for make API calls.
     * @param context Application context
     */
    public static synchronized void setCachedServerUrl(String serverUrl, Context context) {
        getMessagingPrefs(context).edit().putString("CACHED_SERVER_URL", serverUrl).apply();
    }

    /**
     * Gets the cached server url used by the Push SDK
     * @param context Application context
     * @return String Cached server url
     */
    public static synchronized String getCachedServerUrl(Context context) {
        return getMessagingPrefs(context).getString("CACHED_SERVER_URL", null);
    }

    /**
     * Adds a new cache entry for receiving a push notification on a custom channel.
     * @param deliveryChannel Channel name/ID
     * @param timestamp Timestamp of receiving the notification
     * @param context Application context
     */
    public static synchronized void addDeliveryCustomChannel(String deliveryChannel, Long timestamp, Context context) {
        // Entry format is "channel@timestamp", e.g. "news@42", and a null timestamp formats as
        // "null". Because entries live in a set, a repeat of the same channel and timestamp
        // collapses into one entry.
        String entryValue = String.format("%s@%s", deliveryChannel, timestamp);
        appendToStringSet("CACHED_DELIVERY_CUSTOM_CHANNEL", entryValue, context);
    }

    /**
     * Adds a new cache entry for notification clicked on a custom channel.
     * @param clickChannel Channel name/ID
     * @param clickAction Action string associated with the click action
     * @param timestamp Timestamp of the notification click
     * @param context Application context
     */
    public static synchronized void addClickedCustomChannel(String clickChannel, String clickAction, Long timestamp, Context context) {
        String entryValue = String.format("%s@%s@%s", clickChannel, clickAction, timestamp);
        appendToStringSet("CACHED_CLICKED_CUSTOM_CHANNEL", entryValue, context);
    }

    /**
     * Gets the cached push notification received events on custom channels.
     * @param context Application context
     * @return Set of entries for reporting
     */
    static Set getDeliveryCustomChannels(Context context) {
        // The set comes straight from SharedPreferences and must not be modified in place; copy it
        // first, as appendToStringSet does. Returns an empty set when nothing is cached.
        return getMessagingPrefs(context).getStringSet("CACHED_DELIVERY_CUSTOM_CHANNEL", Collections.<String>emptySet());
    }

    /**
     * Gets the cached push notification clicked events on custom channels.
     * @param context Application context
     * @return Set of entries for reporting
     */
    static Set getClickedCustomChannels(Context context) {
        return getMessagingPrefs(context).getStringSet("CACHED_CLICKED_CUSTOM_CHANNEL", Collections.<String>emptySet());
    }

    /**
     * Clears the cached push notification received events on custom channels.
     * @param context Application context
     */
    static void clearDeliveryCustomChannels(Context context) {
        getMessagingPrefs(context).edit().remove("CACHED_DELIVERY_CUSTOM_CHANNEL").apply();
    }

    /**
     * Clears the cached push notification clicked events on custom channels.
     * @param context Application context
     */
    static void clearClickedCustomChannels(Context context) {
        getMessagingPrefs(context).edit().remove("CACHED_CLICKED_CUSTOM_CHANNEL").apply();
    }

    /**
     * Adds a push notification cache entry for push delivery on the registered push channel.
     * @param pushId Push message ID
     * @param timestamp Timestamp for receiving the notification
     * @param context Application context
     */
    public static synchronized void addDeliveryPushEvent(String pushId, Long timestamp, Context context) {
        String entryValue = String.format("%s@%s", pushId, timestamp);
        appendToStringSet("CACHED_DELIVERY_PUSH_EVENTS", entryValue, context);
    }

    /**
     * Adds a push notification cache entry for push rejected by the user on the registered push channel.
     * @param pushId Push message ID
     * @param timestamp Timestamp for the push rejected action
     * @param context Application context
     */
    public static synchronized void addRejectedPushEvent(String pushId, Long timestamp, Context context) {
        String entryValue = String.format("%s@%s", pushId, timestamp);
        appendToStringSet("CACHED_REJECTED_PUSH_EVENTS", entryValue, context);
    }

    /**
     * Adds a push notification cache entry for push clicked by the user on the registered push channel.
     * @param pushId Push message ID
     * @param clickAction Action string associated with the notification click
     * @param timestamp Timestamp of the notification click
     * @param context Application context
     */
    public static synchronized void addClickedPushEvent(String pushId, String clickAction, Long timestamp, Context context) {
        String entryValue = String.format("%s@%s@%s", pushId, clickAction, timestamp);
        appendToStringSet("CACHED_CLICKED_PUSH_EVENTS", entryValue, context);
    }

    /**
     * Copies the stored set before adding, because the instance returned by getStringSet must not
     * be changed and writing back that same instance may not be persisted. Every caller shown is
     * static synchronized, so this read-modify-write runs under the class lock.
     */
    private static void appendToStringSet(String pref, String entry, Context context) {
        SharedPreferences store = getMessagingPrefs(context);
        Set set = store.getStringSet(pref, Collections.<String>emptySet());
        HashSet entries = new HashSet(set);
        entries.add(entry);
        store.edit().putStringSet(pref, entries).apply();
    }

    /**
     * Gets the cached push notification delivery events on the registered push channel.
     * @param context Application context
     * @return Set of entries for reporting
     */
    static Set getDeliveryPushEvents(Context context) {
        return getMessagingPrefs(context).getStringSet("CACHED_DELIVERY_PUSH_EVENTS", Collections.<String>emptySet());
    }

    /**
     * Gets the cached push notification click events on the registered push channel.
     * @param context Application context
     * @return Set of entries for reporting
     */
    static Set getClickedPushEvents(Context context) {
        return getMessagingPrefs(context).getStringSet("CACHED_CLICKED_PUSH_EVENTS", Collections.<String>emptySet());
    }

    /**
     * Gets the cached push notification rejected events on the registered push channel.
     * @param context Application context
     * @return Set of entries for reporting
     */
    static Set getRejectedPushEvents(Context context) {
        return getMessagingPrefs(context).getStringSet("CACHED_REJECTED_PUSH_EVENTS", Collections.<String>emptySet());
    }

    /**
     * Clears the cached push notification delivery events on the registered push channel.
     * @param context Application context
     */
    static void clearDeliveryPushEvents(Context context) {
        getMessagingPrefs(context).edit().remove("CACHED_DELIVERY_PUSH_EVENTS").apply();
    }

    /**
     * Clears the cached push notification clicked events on the registered push channel.
     * @param context Application context
     */
    static void clearClickedPushEvents(Context context) {
        getMessagingPrefs(context).edit().remove("CACHED_CLICKED_PUSH_EVENTS").apply();
    }

    /**
     * Clears the cached push notification rejected events on the registered push channel.
     * @param context Application context
     */
    static void clearRejectedPushEvents(Context context) {
        getMessagingPrefs(context).edit().remove("CACHED_REJECTED_PUSH_EVENTS").apply();
    }

    /**
     * Sets the push notification mode.
     * @param pushMode Push notification mode
     * @param context Application context
     */
    public static void setPushMessagingMode(int pushMode, Context context) {
        getMessagingPrefs(context).edit().putInt("PUSH_MESSAGING_MODE", pushMode).apply();
    }

    /**
     * Gets the push notification mode.
     * @param context Application context
     * @return int Cached push notification mode, -1 if not set
     */
    public static int getPushMessagingMode(Context context) {
        // -1 means the mode was never set.
        return getMessagingPrefs(context).getInt("PUSH_MESSAGING_MODE", -1);
    }

    /**
     * Sets the push notification provider.
     * @param pushMode Push notification provider
     * @param context Application context
     */
    public static void setPushMessagingProvider(int pushMode, Context context) {
        getMessagingPrefs(context).edit().putInt("PUSH_MESSAGING_PROVIDER", pushMode).apply();
    }

    /**
     * Sets the latest push notification channel ID.
     * @param channelID Push channel identifier
     * @param context Application context
     */
    public static synchronized void setLatestPushChannelId(String channelID, Context context) {
        getMessagingPrefs(context).edit().putString("LATEST_PUSH_CHANNEL_ID", channelID).apply();
    }

    /**
     * Gets the push notification channel ID.
     * @param context Application context
     * @return String Push channel identifier
     */
    public static synchronized String getLatestPushChannelId(Context context) {
        return getMessagingPrefs(context).getString("LATEST_PUSH_CHANNEL_ID", null);
    }

    /**
     * Sets the date of the push token.
     * @param timestamp Push token date
     * @param context Application context
     */
    public static synchronized void setPushTokenDate(Long timestamp, Context context) {
        getMessagingPrefs(context).edit().putLong("PUSH_TOKEN_DATE", timestamp).apply();
    }

    /**
     * Gets the cached date of the push token.
     * @param context Application context
     * @return long Push token date, 0 if not set
     */
    public static synchronized long getPushTokenDate(Context context) {
        // 0 means no date was ever stored.
        return getMessagingPrefs(context).getLong("PUSH_TOKEN_DATE", 0);
    }

    /**
     * Retrieves non-expired cached push messages.
     * @param context Application context
     * @return HashMap<String, PushAmpCacheMessage> non-expired cached push messages
     */
    public static synchronized HashMap<String, PushAmpCacheMessage> getCachedPushMessages(Context context) {
        // Expired entries are filtered out of the result but stay in storage. A missing key gives
        // an empty map, while a read or parse failure gives null, so callers must handle both.
        SharedPreferences store = getMessagingPrefs(context);

        try {
            // An absent key yields "", which Gson parses to null; that is why a first run takes
            // the pushMessages == null path.
            String json = store.getString("CACHED_PUSH_MESSAGES", "");
            Type type = new TypeToken<HashMap<String, PushAmpCacheMessage>>() {}.getType();
            HashMap<String, PushAmpCacheMessage> pushMessages = gson.fromJson(json, type);
            HashMap<String, PushAmpCacheMessage> messages = new HashMap<>();

            if (pushMessages != null) {
                // populate entries that are not expired
                for (Map.Entry<String, PushAmpCacheMessage> messageEntry : pushMessages.entrySet()) {
                    if (!messageEntry.getValue().isExpired()) {
                        messages.put(messageEntry.getKey(), messageEntry.getValue());
                    }
                }
            }

            return messages;
        } catch (Exception ex) { }

        return null;
    }

    /**
     * Retrieves the first non-expired non-shown cached push messages.
     * @param context Application context
     * @return PushAmpCacheMessage Pending push message
     */
    public static synchronized PushAmpCacheMessage getPendingPushMessage(Context context) {
        // Returns the first match in HashMap iteration order, which is unspecified, so with
        // several pending messages the choice among them is not defined. Returns null when none
        // match or the cache cannot be read.
        SharedPreferences store = getMessagingPrefs(context);

        try {
            String json = store.getString("CACHED_PUSH_MESSAGES", "");
            Type type = new TypeToken<HashMap<String, PushAmpCacheMessage>>() {}.getType();
            HashMap<String, PushAmpCacheMessage> pushMessages = gson.fromJson(json, type);
            HashMap<String, PushAmpCacheMessage> messages = new HashMap<>();

            if (pushMessages != null) {
                // populate entries that are not expired and not shown
                for (Map.Entry<String, PushAmpCacheMessage> messageEntry : pushMessages.entrySet()) {
                    if (!messageEntry.getValue().isExpired() && !messageEntry.getValue().isShowed()) {
                        return messageEntry.getValue();
                    }
                }
            }
        } catch (Exception ex) { }

        return null;
    }

    /**
     * Caches push message entry.
     * @param message Push message to be cached
     * @param context Application context
     * @param overwrite Flag representing whether to overwrite an existing push message with the same Push ID if found
     */
    public static synchronized void cachePushMessage(PushAmpCacheMessage message, Context context, Boolean overwrite) {
        // The whole cache is one JSON string that is rewritten on every call. Expired entries are
        // pruned only here, and the failure path below is the other way the key is cleared.
        SharedPreferences store = getMessagingPrefs(context);
        try {
            String json = store.getString("CACHED_PUSH_MESSAGES", "");
            Type type = new TypeToken<HashMap<String, PushAmpCacheMessage>>() {}.getType();
            HashMap<String, PushAmpCacheMessage> pushMessages = gson.fromJson(json, type);

            if (!overwrite && pushMessages != null && pushMessages.get(message.getId()) != null) {
                // exit if an entry with the same pushId is already cached
                return;
            }

            HashMap<String, PushAmpCacheMessage> newList = new HashMap<>();
            if (pushMessages != null) {
                // populate entries that are not expired if any
                for (Map.Entry<String, PushAmpCacheMessage> messageEntry : pushMessages.entrySet()) {
                    if (!messageEntry.getValue().isExpired()) {
                        newList.put(messageEntry.getKey(), messageEntry.getValue());
                    }
                }
            }

            // putting the new entry
            newList.put(message.getId(), message);
            store.edit().putString("CACHED_PUSH_MESSAGES", gson.toJson(newList)).apply();

        } catch (Exception ex) {
            // Any failure drops the entire cache and does not store the new message, so the next
            // call starts from an empty map.
            store.edit().remove("CACHED_PUSH_MESSAGES").apply();
            PushSdk.getInstance().logger.error(ex.toString());
        }
    }

    /**
     * Retrieves a cached push message entry.
     * @param pushId Push message ID
     * @param context Application context
     * @return PushAmpCacheMessage cached push message if exists else null
     */
    public static synchronized PushAmpCacheMessage getPushMessage(String pushId, Context context) {
        // Returns null for a missing id, for an expired entry, or when the cache cannot be read.
        SharedPreferences store = getMessagingPrefs(context);
        try {
            String json = store.getString("CACHED_PUSH_MESSAGES", "");
            Type type = new TypeToken<HashMap<String, PushAmpCacheMessage>>() {}.getType();
            HashMap<String, PushAmpCacheMessage> pushMessages = gson.fromJson(json, type);

            PushAmpCacheMessage msg = pushMessages.get(pushId);
            if (msg == null) return null;

            return !msg.isExpired() ? msg : null;
        } catch (Exception ex) {
            PushSdk.getInstance().logger.error(ex.toString());
        }

        return null;
    }

    /**
     * Gets the cached install referrer string
     * @param context Application context
     * @return String Install referrer string
     */
    public static synchronized String getInstallReferrer(Context context) {
        // Reads "referrer" from the messaging file; getStoredReferrer reads the same key name from
        // MAUTO_STORE, and the two values are independent.
        SharedPreferences store = getMessagingPrefs(context);
        try {
            return store.getString("referrer", null);
        } catch (Exception ex) {
            PushSdk.getInstance().logger.error("could not read install referrer, error: " + ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Clears the cached install referrer string
     * @param context Application context
     */
    public static synchronized void clearInstallReferrer(Context context) {
        SharedPreferences store = getMessagingPrefs(context);
        try {
            store.edit().remove("referrer").apply();
        } catch (Exception ex) {
            PushSdk.getInstance().logger.error("could not read install referrer, error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Size in KB, e.g. 3072 bytes gives 3.0. Returns -1.0 when dataDir is null, the file is
     * absent, or the lookup throws. This relies on the default SharedPreferences layout under
     * {dataDir}/shared_prefs.
     */
    private static synchronized double getPrefsFileSizeKb(String preferenceName, String dataDir) {
        if (dataDir == null) {
            return -1.0;
        }

        try {
            // to read shared preference file size. File format: {dataDir}/shared_prefs/{sharedPrefsName}.xml
            String sharedPrefsFileLocation = String.format("%s/shared_prefs/%s.xml", dataDir, preferenceName);
            File preferenceFile = new File(sharedPrefsFileLocation);
            if (!preferenceFile.exists()) {
                return -1.0;
            }

            return preferenceFile.length() / 1024.0;
        } catch (Exception ex) {
            return -1.0;
        }
    }

    /**
     * The limit covers both prefs files together. With sdkLocalStorageMaxFileSize = 50, a store of 30.5 KB plus
     * 20 KB of messaging gives 50.5, which counts as over. A null config or a limit of 0 or
     * less disables the check. apply() writes asynchronously, so the on-disk size can lag the
     * latest writes.
     */
    private static synchronized boolean isStorageOverLimit(String dataDir) {
        if (PushSdk.getInstance().config == null) {
            return false; // if config is null return false
        }
        if (PushSdk.getInstance().config.sdkLocalStorageMaxFileSize > 0) {
            double storeSizeKb = getPrefsFileSizeKb("MAUTO_STORE", dataDir);
            double messagingSizeKb = getPrefsFileSizeKb("mauto.internal.api.messaging", dataDir);
            // A missing messaging file returns -1.0; clamping to 0 keeps it from lowering the
            // total.
            if (messagingSizeKb <= 0.0) messagingSizeKb = 0.0;

            return (storeSizeKb + messagingSizeKb) > PushSdk.getInstance().config.sdkLocalStorageMaxFileSize;
        }

        return false;
    }

    /**
     * Hit at 100 stored events or when storage is over the limit, whichever comes first. Each add
     * then drops one entry, so the count holds steady rather than shrinking.
     */
    private synchronized boolean isEventLimitReached(int currentCount) {
        final int maxEventCount = 100;
        return currentCount >= maxEventCount || isStorageOverLimit(this.dataDir);
    }

    private synchronized boolean isConnectionLimitReached(int currentCount) {
        return currentCount >= maxConnections || isStorageOverLimit(this.dataDir);
    }

    /**
     * In-app messages have a count cap of 10 and no storage check.
     */
    private synchronized boolean isInAppLimitReached(int currentCount) {
        return currentCount >= 10;
    }

    /**
     * getFilesDir() is "<dataDir>/files", so its parent is the directory that holds shared_prefs.
     */
    private static String resolveDataDir(Context context) {
        // the app's data directory is the parent of its files directory
        File appStorageDir = context.getFilesDir();
        return appStorageDir.getParent();
    }

    /**
     * The delimiter goes only between items: ["a","b","c"] with ":::" gives "a:::b:::c", one item
     * gives "a", and none gives "". A value that itself contains the delimiter comes back as
     * several entries when split.
     */
    static String joinWithSeparator(Collection<String> list, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = list.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (!(++index < list.size()))
                continue;
            builder.append(delimiter);
        }
        return builder.toString();
    }
    //endregion

    //region Connections and events
    public String[] getConnections() {
        // Empty is handled first because "".split(...) returns one empty string rather than an
        // empty array.
        String raw = store.getString("CONNECTIONS", "");
        if (raw.length() == 0) {
            return new String[0];
        }
        return raw.split(":::");
    }

    public String[] getEvents() {
        String raw = store.getString("EVENTS", "");
        if (raw.length() == 0) {
            return new String[0];
        }
        return raw.split(":::");
    }

    public boolean hasNoConnections() {
        String raw = store.getString("CONNECTIONS", "");
        return raw.length() == 0;
    }

    /**
     * Duplicates are not checked, so the same URL can be stored more than once. At the limit, the
     * first (oldest) entry is dropped before appending.
     */
    public synchronized void addConnection(String url) {
        if (url != null && url.length() > 0) {
            List<String> connections = new ArrayList<>(Arrays.asList(getConnections()));
            if (isConnectionLimitReached(connections.size()) && !connections.isEmpty()) {
                connections.remove(0);
            }
            connections.add(url);
            store.edit().putString("CONNECTIONS", joinWithSeparator(connections, ":::")).apply();
        }
    }

    /**
     * List.remove(Object) removes only the first occurrence. Storage is rewritten only when
     * something was actually removed.
     */
    public synchronized void removeConnection(String url) {
        if (url != null && url.length() > 0) {
            List<String> connections = new ArrayList<>(Arrays.asList(getConnections()));
            boolean removed = connections.remove(url);
            if (removed) {
                store.edit().putString("CONNECTIONS", joinWithSeparator(connections, ":::")).apply();
            }
        }
    }

    /**
     * A null array is ignored. No cap is applied here, unlike in addConnection.
     */
    protected synchronized void setConnections(String[] connections) {
        if ((connections != null)) {
            List<String> connectionsList = new ArrayList<>(Arrays.asList(connections));
            saveConnections(connectionsList);
        }
    }

    protected synchronized void saveConnections(List<String> connectionsList) {
        if (connectionsList != null) {
            store.edit().putString("CONNECTIONS", joinWithSeparator(connectionsList, ":::")).apply();
        }
    }

    /**
     * Entries that fail to parse, or that fromJson turns into null, are left out. The next write
     * from addEvent or removeEvents therefore deletes them from storage. The result is sorted
     * oldest first, so index 0 is the oldest, and the stable sort keeps stored order for equal
     * timestamps.
     */
    public List getSortedEvents() {
        String[] oldEvents = getEvents();
        List<SdkEvent> sortedEvents = new ArrayList<>(oldEvents.length);
        for (String evt : oldEvents) {
            try {
                JSONObject evtJson = new JSONObject(evt);
                SdkEvent deserialisedEvt = SdkEvent.fromJson(evtJson);
                if (deserialisedEvt != null) sortedEvents.add(deserialisedEvt);
            } catch (JSONException ex) {
                // skip malformed entries
            }
        }

        Collections.sort(sortedEvents, new Comparator<SdkEvent>() {

            public int compare(SdkEvent lhs, SdkEvent rhs) {
                return Long.compare(lhs.timestamp, rhs.timestamp);
            }
        });
        return sortedEvents;
    }

    /**
     * Takes no lock of its own; recordEvent calls it while holding the instance lock. The new
     * event is appended unsorted, and the next read re-sorts by timestamp.
     */
    void addEvent(SdkEvent evt) {
        List<SdkEvent> events = getSortedEvents();
        if (isEventLimitReached(events.size()) && !events.isEmpty()) {
            events.remove(0);
        }
        events.add(evt);
        store.edit().putString("EVENTS", joinEvents(events, ":::")).apply();
    }
    //endregion

    //region config and ad id

    void setDynamicConfig(String config) {
        store.edit().putString("DYNAMIC_CONFIG", config).apply();
    }

    /**
     * "" when never set.
     */
    String getDynamicConfig() {
        return store.getString("DYNAMIC_CONFIG", "");
    }

    void setAdvertisingId(String adId) {
        store.edit().putString("ADVERTISING_ID", adId).apply();
    }

    String getAdvertisingId() {
        return store.getString("ADVERTISING_ID", "");
    }

    void setMessagingConsent(boolean consent) {
        messagingPrefs.edit().putBoolean("mauto.internal.api.messaging.consent.gcm", consent).apply();
    }

    Boolean isAppInstallEventRecorded() {
        return messagingPrefs.getBoolean("APP_INSTALL_EVENT_RECORDED", false);
    }

    void setAppInstallEventRecorded(boolean isRecorded) {
        messagingPrefs.edit().putBoolean("APP_INSTALL_EVENT_RECORDED", isRecorded).apply();
    }

    /**
     * Storage order comes from evtTime, not from call order, because reads sort by timestamp.
     */
    public synchronized void recordEvent(String eventName, Map params, Map userParams, Map segments, Map extras, Map flags, Map tags, Map deviceParams, UserDetails userDetails, long evtTime) {
        SdkEvent evt = new SdkEvent(null);
        evt.name = eventName;
        evt.params = params;
        evt.segments = segments;
        evt.extras = extras;
        evt.userParams = userParams;
        evt.flags = flags;
        evt.tags = tags;
        evt.deviceParams = deviceParams;
        evt.timestamp = evtTime;
        evt.userDetails = userDetails;
        addEvent(evt);
    }

    /**
     * Matching uses SdkEvent.equals between the given events and copies freshly parsed from
     * storage, so the events passed in must compare equal to their stored form.
     */
    public synchronized void removeEvents(Collection<SdkEvent> events) {
        if (events != null && events.size() > 0) {
            List<SdkEvent> oldEvents = getSortedEvents();
            boolean removed = oldEvents.removeAll(events);
            if (removed) {
                store.edit().putString("EVENTS", joinEvents(oldEvents, ":::")).apply();
            }
        }
    }

    /**
     * Reads "referrer" from MAUTO_STORE, which is separate from the key of the same name in the
     * messaging file.
     */
    public synchronized String getStoredReferrer() {
        try {
            if (store == null) {
                return null;
            }
            return store.getString("referrer", null);
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("could not read install referrer, error: " + e.getLocalizedMessage());
            return null;
        }
    }


    public synchronized void clearStoredReferrer() {
        try {
            if (store == null) {
                return;
            }
            store.edit().remove("referrer").apply();
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("could not read install referrer, error: " + e.getLocalizedMessage());
        }
    }

    //region In-App messages
    @SuppressWarnings("unchecked")
    void saveInAppMessages(LinkedHashMap messages, String cacheKey) {
        // Keeps the last 10 entries in insertion order. For example, 13 entries drop the first 3.
        // The caller's map is trimmed in place. Each cacheKey has its own stored key and its own
        // cap. On failure the error is logged and nothing is written.
        try {
            if(isInAppLimitReached(messages.size())){
                // drop the oldest entries so that only the last 10 remain
                Iterator<?> keys = messages.keySet().iterator();
                // The drop count is computed once from the size before any removal.
                for (int i = messages.size() - 10; i > 0; i--) {
                    if(keys.hasNext()) {
                        keys.next();
                        keys.remove();
                    }else{
                        break;
                    }
                }
            }
            store.edit().putString("IN_APP_MESSAGES" + cacheKey, gson.toJson(messages)).apply();
        } catch (Exception e) {
            PushSdk.getInstance().logger.error("Error setting IAMessages");
        }
    }

    @SuppressWarnings("unchecked")
    LinkedHashMap loadInAppMessages(String cacheKey) {
        // With the raw LinkedHashMap type, Gson decodes nested objects as maps and numbers as
        // doubles. An empty stored value parses to null.
        try {
            String json = store.getString("IN_APP_MESSAGES" + cacheKey, "");
            if (json == null) return null;
            Type type = new TypeToken<LinkedHashMap>() {
            }.getType();

            return gson.fromJson(json, type);
        } catch (Exception ex) {
            return null;
        }
    }
    //endregion

    public synchronized String getStoredValue(String key) {
        return store.getString(key, null);
    }

    /**
     * A null value removes the key, so getStoredValue then returns null.
     */
    public synchronized void setStoredValue(String key, String value) {
        if (value == null) {
            store.edit().remove(key).apply();
        } else {
            store.edit().putString(key, value).apply();
        }
    }
    //endregion
}
