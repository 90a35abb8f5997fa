/*
 * Holds the settings an SDK instance is built from, filled through setters that each return the
 * same object so calls can be chained. Most fields keep their defaults until a setter runs, but a
 * few setters have side effects, such as persisting the project id into the preference helper or
 * rejecting a non-positive storage size. The project id reaches storage whichever of setProjectId
 * and setPreferences runs last, because each one writes it once the other's value is present.
 * Other code reads the fields directly, as SdkLogger does with logServerUrl and projectId.
 */
package selrevia.internal;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import selrevia.internal.inappmessaging.FontFamily;

public class Config {
    /**
     * Preference helper that receives the project id; it stays null until setPreferences runs, and
     * setProjectId skips persisting while it is null.
     */
    protected InboxMessageHelper preferences = null;
    protected boolean enabled = true;
    protected SdkVersion sdkVersion = null;
    protected Context context = null;
    protected String serverUrl;
    protected String internalProviderName;
    protected String internalProviderHost;
    protected String internalProviderToken;
    /**
     * Base URL for remote logging; SdkLogger appends the push path to it and sends nothing while
     * it is null or empty.
     */
    protected String logServerUrl;
    /**
     * Besides being persisted, this is sent as app_key with each remote log entry when non-null.
     */
    protected String projectId = null;
    protected String projectKey = null;
    protected int padding = 3;
    protected String systemPrefix = "[SYS]_";
    protected Boolean isDemoApp = false;
    protected String deviceId = null;
    protected DeviceIdType deviceIdType = null;
    protected boolean debugEnabled = false;
    protected boolean crashReportingEnabled = false;
    protected boolean inAppMessagingEnabled = false;
    /**
     * Both tracking flags default to true, so activateInAppMessaging() with no arguments leaves
     * them on, and only the two-argument overload sets both together.
     */
    protected boolean inAppAutoTracking = true;
    /**
     * -1 marks the size as unset; setSDKLocalStorageMaxFileSize only ever replaces it with a
     * positive value.
     */
    protected double sdkLocalStorageMaxFileSize = -1;
    protected boolean inAppFragmentTracking = true;
    /**
     * Default theme used until setInAppMessagesDefaultTheme replaces it.
     */
    protected InAppMessageTheme inAppMessageTheme = new InAppMessageTheme("#000000", "#000000", "#FFFFFF", "#000000", "#FFFFFF", FontFamily.IRANYEKAN);
    protected Class[] trackedClasses = null;
    protected Map extraParams = null;
    protected Map userProperties = null;
    protected boolean debugLogsEnabled = false;
    protected boolean analyticsEnabled = true;
    protected String[] modules = new String[]{"push", "events", "sessions", "crashes", "iam"};
    protected boolean cacheEnabled = false;
    protected String customUserAgent = null;
    protected Integer sessionTimeout = null;
    protected boolean encryptionEnabled = false;
    protected boolean batchingEnabled = false;
    protected boolean offlineModeEnabled = false;
    protected boolean locationEnabled = false;
    protected boolean notificationsEnabled = false;
    protected String[] excludedScreens = null;
    protected String[] includedScreens = null;
    protected String[] ignoredEvents = null;
    protected Boolean optOut = null;
    protected Map customAttributes = null;
    protected Integer maxRetries = null;
    protected boolean sessionRecordingEnabled = false;
    protected boolean sessionRecording = false;
    protected boolean deepLinkingEnabled = false;
    protected Application application = null;
    protected boolean sslPinning = false;
    boolean strictMode = false;
    String pushSenderId = null;
    String pushToken = null;
    String region = null;
    Double latitude = null;
    Double longitude = null;
    String countryCode = null;
    Long installTime = null;
    boolean firstLaunch = false;
    boolean inBackground = false;
    protected boolean isInitialized = false;
    protected String appVersion = null;
    protected String buildNumber = null;
    protected InAppMessageListener inAppListener = null;
    protected boolean advertisingIdEnabled = true;
    protected boolean logExpanded = false;


    public Config() {
    }

    /**
     * Stores the helper and, when a project id was set first, persists it under the app key entry
     * at once; the helper must then be non-null because it is dereferenced without a check.
     */
    protected Config setPreferences(InboxMessageHelper inboxMessageHelper) {
        this.preferences = inboxMessageHelper;
        if (this.projectId != null) {
            this.preferences.setStoredValue("mauto.internal.api.appkey", this.projectId);
        }

        return this;
    }


    public synchronized Config setApplication(@NonNull Application application) {
        this.application = application;
        return this;
    }

    /**
     * Accepts null, which clears a latitude set earlier; setLongitude behaves the same way.
     */
    public synchronized Config setLatitude(@Nullable Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public synchronized Config setLongitude(@Nullable Double longitude) {
        this.longitude = longitude;
        return this;
    }

    @NonNull
    public synchronized Config setLogListener(@NonNull LogListener logListener) {
        // No-op.
        return this;
    }
    public Config setContext(@NonNull Context context) {
        this.context = context;
        return this;
    }

    /**
     * Takes the application context rather than the passed object for context, and sets the
     * project id before any preference helper exists, so nothing is persisted here and
     * setPreferences writes it later.
     */
    public Config(@NonNull Application context, @NonNull String appKey) {
        setContext(context.getApplicationContext());
        setProjectId(appKey);
        setApplication(context);
    }

    /**
     * Persists the id at once only when a preference helper is already attached; otherwise
     * setPreferences writes it when the helper is attached.
     */
    public Config setProjectId(@NonNull String _projectID) {
        this.projectId = _projectID;
        if (this.preferences != null) {
            this.preferences.setStoredValue("mauto.internal.api.appkey", _projectID);
        }
        return this;
    }
    public Config setProjectKey(@NonNull String _projectKey) {
        this.projectKey = _projectKey;
        return this;
    }

    public Config setPadding(int _padding) {
        this.padding = _padding;
        return this;
    }

    public Config setSystemPrefix(@NonNull String _prefix) {
        this.systemPrefix = _prefix;
        return this;
    }

    /**
     * The primitive argument is boxed into the Boolean field, so this setter never stores null.
     */
    public Config setIsDemoApp(boolean _isDemoApp) {
        this.isDemoApp = _isDemoApp;
        return this;
    }

    public Config setServerUrl(@Nullable String url) {
        this.serverUrl = url;
        return this;
    }

    public Config setInternalProvider(String name, String host, String token) {
        this.internalProviderName = name;
        this.internalProviderHost = host;
        this.internalProviderToken = token;
        return this;
    }

    public Config setLogServerURL(String logServerUrl){
        this.logServerUrl = logServerUrl;
        return this;
    }

    public Config setDeviceId(@NonNull String deviceID) {
        this.deviceId = deviceID;
        return this;
    }

    @NonNull
    public Config activateDebug() {
        this.debugEnabled = true;
        return this;
    }

    public Config expandLogger() {
        this.logExpanded = true;
        return this;
    }

    @NonNull
    public Config disableAdvertisingId() {
        this.advertisingIdEnabled = false;
        return this;
    }

    @NonNull
    public Config setInAppListener(@NonNull InAppMessageListener listener) {
        this.inAppListener = listener;
        return this;
    }

    @NonNull
    public Config activateCrashReporting() {
        this.crashReportingEnabled = true;
        return this;
    }

    @NonNull
    public Config activateInAppMessaging() {
        this.inAppMessagingEnabled = true;
        return this;
    }
    @NonNull
    public Config setInAppMessagesDefaultTheme(@NonNull InAppMessageTheme _theme) {
        this.inAppMessageTheme = _theme;
        return this;
    }

    /**
     * Unlike the no-argument overload, this one overwrites both tracking flags, so passing false
     * for either turns that tracking off.
     */
    @NonNull
    public Config activateInAppMessaging(boolean _autoBinding, boolean _fragment) {
        this.inAppMessagingEnabled = true;
        this.inAppAutoTracking = _autoBinding;
        this.inAppFragmentTracking = _fragment;
        return this;
    }

    /**
     * Clears only inAppAutoTracking; inAppFragmentTracking keeps whatever value it already had.
     */
    @NonNull
    public Config disableInAppMessagingActivityAndFragmentAutoTracking() {
        this.inAppAutoTracking = false;
        return this;
    }

    /**
     * Only values above zero are stored; 0 or a negative such as -5 leaves the field at its
     * previous value, -1 by default, and logs an info message instead. That rejection path needs
     * the PushSdk instance and its logger to be available.
     */
    public Config setSDKLocalStorageMaxFileSize(double sdkLocalStorageMaxFileSize) {
        if (sdkLocalStorageMaxFileSize > 0) {
            this.sdkLocalStorageMaxFileSize = sdkLocalStorageMaxFileSize;
        } else {
            PushSdk.getInstance().logger.info("[Config] sdkLocalStorageMaxFileSize can not be `0` or `negative value`, considered as not set!");
        }

        return this;
    }

}
