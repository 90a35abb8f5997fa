package selrevia.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The SDK singleton. It is created eagerly, so its logger exists before initialize and every
 * CoreProxy catch block can log through it.
 */
public class PushSdk {
    public static final String TAG = "MAuto";
    /**
     * Events are sent once this many are stored, or earlier on a flush.
     */
    static final int EVENT_QUEUE_THRESHOLD = 10;
    static final long SESSION_UPDATE_SECONDS = 60;
    static final String DEVICE_ID_KEY = "mauto.internal.api.DeviceId.id";
    static final String USER_ID_KEY = "mauto.user_id";

    /**
     * Created with the class, so getInstance never returns null.
     */
    static PushSdk instance = new PushSdk();

    public final SdkLogger logger = new SdkLogger();
    Config config;
    Context context;
    InboxMessageHelper storage;
    final ConfigHandler configHandler = new ConfigHandler(this);
    RequestHandler sessionEvents;
    InAppModule inAppMessages;
    boolean locationEnabled = false;
    String sdkVersion = "1.0.0";
    String sdkFlavor = "android";

    private EventRecorder eventRecorder;
    private SessionTracker sessionTracker;
    private CrashReporter crashReporter;
    private ScreenTracker screenTracker;
    private BaseModule[] modules = new BaseModule[0];
    private volatile boolean initialized = false;
    /**
     * Only changed inside methods synchronized on this object.
     */
    private int startedActivities = 0;
    private ScheduledExecutorService sessionTimer;
    private final Object sendLock = new Object();

    public static PushSdk getInstance() {
        return instance;
    }

    /**
     * A second call is ignored. A config without a context throws, which CoreProxy logs.
     */
    synchronized void initialize(Config config) {
        // The check sits inside a synchronized method, so two concurrent calls cannot both
        // initialize.
        if (initialized) {
            logger.warn("<MCore> SDK already initialized, ignoring init");
            return;
        }
        // A failure here leaves the SDK uninitialized and able to take another init.
        if (config == null || config.context == null) {
            throw new IllegalArgumentException("valid context is required for initialization");
        }
        logger.debug("<MCore> Initializing");
        this.config = config;
        this.context = config.context;
        storage = new InboxMessageHelper(context, logger);
        // Stores the app key under mauto.internal.api.appkey.
        config.setPreferences(storage);

        String deviceId = config.deviceId;
        // An id set in the config takes precedence over OpenUdid.
        if (deviceId == null) {
            OpenUdid.initialize(context);
            deviceId = OpenUdid.openUdid;
        }
        // Written on every init, so a changed id in the config replaces the stored one.
        storage.setStoredValue(DEVICE_ID_KEY, deviceId);
        // There is no ad-services client: a random id, made once and kept, stands in for the
        // advertising id, as an ad service hands one out. It is never the device id.
        if (!config.advertisingIdEnabled) {
            // Turning the setting off clears the id, so getAdvertisingId returns null. Turning it
            // on again creates a new id.
            storage.setAdvertisingId("");
        } else if (storage.getAdvertisingId().isEmpty()) {
            storage.setAdvertisingId(UUID.randomUUID().toString());
        }

        // The last remote config applies before any new one arrives.
        String cachedConfig = storage.getDynamicConfig();
        if (!cachedConfig.isEmpty()) {
            try {
                configHandler.applyRemoteConfig(new JSONObject(cachedConfig), true);
            } catch (Exception e) {
                logger.warn("<MCore> cached remote config could not be applied, " + e.getMessage());
            }
        }
        InboxMessageHelper.setCachedServerUrl(config.serverUrl, context);

        // Storage exists by now, which these constructors and module initialization rely on.
        sessionEvents = new RequestHandler(this);
        inAppMessages = new InAppModule(this, config);
        eventRecorder = new EventRecorder(this, config);
        sessionTracker = new SessionTracker(this, config);
        crashReporter = new CrashReporter(this);
        // Installed before the modules initialize, so an uncaught error during their setup is also
        // recorded.
        if (config.crashReportingEnabled) {
            crashReporter.catchUncaught();
        }
        screenTracker = new ScreenTracker(this);
        modules = new BaseModule[]{eventRecorder, sessionTracker, inAppMessages};
        for (BaseModule module : modules) {
            module.initialize(config);
        }
        // Set before the callbacks are registered and before onSdkStart runs, so any code they
        // reach sees the SDK initialized.
        initialized = true;

        // Without an application in the config, the modules receive no activity callbacks.
        if (config.application != null) {
            for (BaseModule module : modules) {
                config.application.registerActivityLifecycleCallbacks(module);
            }
        }
        // Cached events are processed before the modules start.
        eventRecorder.processCachedEvents(context);
        for (BaseModule module : modules) {
            module.onSdkStart();
        }
        // Requests stored by an earlier run go out now.
        sessionEvents.sendNow();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Config getConfig() {
        return config;
    }

    long currentTimeMs() {
        return System.currentTimeMillis();
    }

    String getUserId() {
        return storage == null ? null : storage.getStoredValue(USER_ID_KEY);
    }

    String getDeviceId() {
        return storage == null ? null : storage.getStoredValue(DEVICE_ID_KEY);
    }

    /**
     * Null when none is stored, e.g. when the config disabled it.
     */
    String getAdvertisingId() {
        if (storage == null) return null;
        String adId = storage.getAdvertisingId();
        return adId.isEmpty() ? null : adId;
    }

    boolean isOnline() {
        // A missing ConnectivityManager, or no active network, counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Debug turns on every level; the expanded logger alone turns on warnings and errors.
     */
    boolean isLoggingEnabled() {
        return config != null && (config.debugEnabled || config.logExpanded);
    }

    boolean isDebugEnabled() {
        return config != null && config.debugEnabled;
    }

    EventRecorder.CustomEventTracker getEvents() {
        return eventRecorder == null ? null : eventRecorder.events;
    }

    SessionTracker.UserIdentity getUserIdentity() {
        return sessionTracker == null ? null : sessionTracker.identity;
    }

    CrashReporter getCrashReporter() {
        return crashReporter;
    }

    ScreenTracker getScreenTracker() {
        return screenTracker;
    }

    /**
     * The first started activity begins a session; while it runs a timer updates it.
     */
    synchronized void onActivityStarted(Activity activity) {
        if (!initialized) {
            throw new IllegalStateException("init must be called before onStart");
        }
        for (BaseModule module : modules) {
            module.setCurrentActivity(activity);
        }
        // Only the first start begins a session and starts the timer; later starts only increase
        // the count.
        if (++startedActivities == 1) {
            sessionTracker.beginSession();
            sessionTimer = Executors.newSingleThreadScheduledExecutor();
            // The first update comes after 60 s, then 60 s after each run ends (fixed delay, not a
            // fixed rate).
            sessionTimer.scheduleWithFixedDelay(this::onTimer, SESSION_UPDATE_SECONDS, SESSION_UPDATE_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * The last stopped activity ends the session.
     */
    synchronized void onActivityStopped() {
        if (!initialized) {
            throw new IllegalStateException("init must be called before onStop");
        }
        // An unmatched stop is ignored, so the count never goes below 0.
        if (startedActivities == 0) {
            logger.warn("<MCore> onStop called without a matching onStart");
            return;
        }
        if (--startedActivities == 0) {
            // If a timer tick is already waiting for the lock, it sees a count of 0 and does
            // nothing.
            sessionTimer.shutdownNow();
            sessionTracker.endSession(null);
        }
    }

    private synchronized void onTimer() {
        // Guards against a tick that ran after the last activity stopped.
        if (startedActivities > 0) {
            sessionTracker.updateSession();
            flush();
        }
    }

    void sendEventsIfNeeded() {
        // For example, with 9 events stored nothing is sent; with 10, all 10 go out.
        sendEvents(EVENT_QUEUE_THRESHOLD);
    }

    /**
     * Moves every stored event into one request, then sends all pending requests.
     */
    void flush() {
        // With a threshold of 1, any stored event is sent. An empty store sends no event request.
        sendEvents(1);
        sessionEvents.sendNow();
    }

    /**
     * Reads and moves the events under one lock, so two senders never take the same events. The
     * lock is its own: event recording holds the recorder's lock when it gets here.
     */
    @SuppressWarnings("unchecked")
    private void sendEvents(int atLeast) {
        synchronized (sendLock) {
            List events = storage.getSortedEvents();
            if (events.size() >= atLeast) {
                sessionEvents.events(events);
                // Events are removed only after they are handed to the request handler.
                storage.removeEvents(events);
            }
        }
    }
}
