/*
 * Keeps the in-app messages for the current user, or for the device when no user id is set, and
 * drives their display through ModuleIAMFlows. Messages load from storage or arrive as JSON or
 * lists; expired ones are dropped, the rest are kept by id, saved and then checked for display.
 * Lifecycle callbacks, screen and event tracking, and recorded events from EventRecorder reach
 * ModuleIAMFlows only while enabled is true. Foreground and background changes also go to
 * MqttController. initialize sets enabled last, after the flows, display, stored messages and
 * MqttController are ready.
 */
package selrevia.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import selrevia.internal.inappmessaging.display.InAppMessageDisplay;
import selrevia.internal.inappmessaging.model.message.InAppMessage;

public class InAppModule extends BaseModule implements EventRecorder.EventListener {

    private Activity currentActivity;
    private ModuleIAMFlows iamFlows;
    boolean enabled = false;
    SdkLogger logger;
    private final Gson gson;
    private InAppMessageDisplay inAppDisplay;

    /**
     * Maps each message id to its message and keeps insertion order. processStoredMessages
     * replaces the whole map.
     */
    LinkedHashMap storedMessages = new LinkedHashMap();

    final ModuleHolder helper;

    InAppModule(PushSdk sdk, Config config) {
        super(sdk);
        this.gson = new Gson();
        this.logger = sdk.logger;
        this.helper = new ModuleHolder();
    }

    public  static class ModuleHolder{
    }

    /**
     * Java asserts are off unless enabled, so a null storage surfaces as a
     * NullPointerException. That exception, like any other here, is logged at debug level and
     * swallowed, and showPendingMessages is then skipped.
     */
    private void processStoredMessages() {
        try {
            LinkedHashMap newMessages;
            String uid;
            // The same user-id-else-device-id rule as saveMessages, so saved messages load back
            // only while the same id is current.
            if (sdk.getUserId() == null) {
                uid = sdk.getDeviceId();
            } else {
                uid = sdk.getUserId();
            }

            assert sdk.storage != null;
            LinkedHashMap loadedMessages = sdk.storage.loadInAppMessages(uid);

            newMessages = new LinkedHashMap();
            // Assigned before the loop, so a failure partway through leaves the entries added so
            // far and the messages that were in memory are gone.
            this.storedMessages = newMessages;

            if (loadedMessages != null) {
                logger.debug("<MInApp> we have totally" + loadedMessages.size() + "messages");
                long now = CoreProxy.getCurrentTimeMs();

                Iterator iterator = loadedMessages.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String messageId = (String) entry.getKey();
                    // Stored values load back as maps, so each is read again as a message.
                    InAppMessage message = gson.fromJson(gson.toJsonTree(entry.getValue()), InAppMessage.class);
                    // A message is dropped when it is null or expired at the single time read
                    // above.
                    if (message != null && !message.isExpired(now)) {
                        newMessages.put(messageId, message);
                    }
                }
            }

            this.logger.debug("<MInApp> we have " + this.storedMessages.size() + " stored message");

            // Runs only if loading completed without throwing.
            this.showPendingMessages();
        } catch (Exception e) {
            this.logger.debug("<MInApp> processStoredMessages faced with error : " + e.getMessage());
        }

    }

    private void showPendingMessages(){
        iamFlows.checkPendingMessages();
    }

    InAppMessageDisplay getInAppDisplay() {
        return inAppDisplay;
    }

    public void trackScreen(String screenName) {
        if (enabled) {
            iamFlows.trackScreen(screenName);
        }
    }

    public void trackEvent(String eventName, Map eventSegmentation) {
        if (enabled) {
            iamFlows.trackEvent(eventName, eventSegmentation);
        }
    }

    public void trackEventWithSegments(String eventName, Map eventSegments) {
        if (enabled) {
            iamFlows.trackEventWithSegments(eventName, eventSegments);
        }
    }

    public void trackActivityView(Activity activity, Map<String, Object> segmentation) {
        if (enabled) iamFlows.trackActivityView(activity, segmentation);
    }

    public void trackFragmentView(Fragment fragment, Map<String, Object> segmentation) {
        if (enabled) iamFlows.trackFragmentView(fragment, segmentation);
    }

    /**
     * Changes the MQTT user id, then reloads the messages stored under the current id in place of
     * the in-memory set. Nothing is saved first.
     */
    synchronized void updateUser(String uid) {
        if (enabled) {
            MqttController.INSTANCE.updateUserId(uid);
            this.processStoredMessages();
        }

    }


    /**
     * Returns without action before the SDK is initialized or on empty input. Parse and update
     * failures are logged, not thrown.
     */
    synchronized void updateMessagesFromJson(final String messagesJson) {
        if (!(sdk.isInitialized())) {
            logger.error("[Automauto].init must be called before updateMessages");
            return;
        }

        if (messagesJson == null || messagesJson.isEmpty()) {
            logger.error("<MInApp> Trying to update messages with empty or null value, ignoring request");
        } else {
            try {

                // A JSON literal null parses to a null list, which updateMessages logs as empty
                // input.
                List<InAppMessage> messages = gson.fromJson(messagesJson, new TypeToken<List<InAppMessage>>() {
                }.getType());

                updateMessages(messages);

            } catch (Exception ex) {
                logger.error("<MInApp> updating inApp Messages failed " + ex.getMessage());
            }
        }
    }

    /**
     * Merges the new messages into storedMessages. An existing id is overwritten but keeps its
     * original position in the LinkedHashMap.
     */
    synchronized void updateMessages(final List messages) {
        if (!(sdk.isInitialized())) {
            logger.error("Automauto].init must be called before updateMessages");
        } else if (messages != null && !messages.isEmpty()) {
            try {
                if (logger.isLoggable()) {
                    logger.debug("<MInApp> receive [" + messages.size() + "] new messages");
                }

                long now = CoreProxy.getCurrentTimeMs();

                for (Object item : messages) {
                    // An element that is not an InAppMessage throws ClassCastException, which is
                    // caught below. Messages merged before it stay in memory but are not saved.
                    InAppMessage message = (InAppMessage) item;
                    // Expired messages and messages without an id are not kept.
                    if (message != null && message.getId() != null && !message.isExpired(now)) {
                        this.storedMessages.put(message.getId(), message);
                    }
                }

                logger.debug("<MInApp> we have totally " + this.storedMessages.size() + " message");
                // The whole map is saved before display is checked, so stored state includes the
                // new messages.
                this.saveMessages();

                this.showPendingMessages();
            } catch (Exception e) {
                this.logger.error("<MInApp> updating inApp Messages failed " + e.getMessage());
            }
        } else {
            this.logger.error("<MInApp> Trying to update messages with empty or null value, ignoring request");
        }
    }

    /**
     * Saves the whole in-memory map under the user id, or under the device id when there is no
     * user id.
     */
    protected void saveMessages() {
        String uid;
        if (sdk.getUserId() == null) {
            uid = sdk.getDeviceId();
        } else {
            uid = sdk.getUserId();
        }

        assert sdk.storage != null;
        sdk.storage.saveInAppMessages(this.storedMessages, uid);
    }

    @Override
    void onSdkStart() {
        // Sends the device id to MQTT only after initialize has enabled the module.
        if (this.enabled) {
            MqttController.INSTANCE.updateDeviceId(sdk.getDeviceId());
        }
    }

    @Override
    public void initialize(Config config) {
        // All of these must hold to enable the module: provider details and context present,
        // not opted out, API 21 or later, inAppMessagingEnabled set, and a non-null application.
        // Only the first check logs why it failed.
        if (config.internalProviderHost == null || config.internalProviderName == null || config.internalProviderToken == null || config.context == null) {
            this.logger.warn("<MInApp> is not initialized because we don't have provider details");
            this.enabled = false;
        } else {

            if (!(Boolean.TRUE.equals(config.optOut))) {

                if (Build.VERSION.SDK_INT >= 21) {

                    if (config.inAppMessagingEnabled) {
                        logger.verbose("<MInApp> Initialising");
                        if (config.inAppFragmentTracking) {
                            this.logger.debug("<MInApp> Enabling automatic view tracking short names");
                        }

                        this.iamFlows = new ModuleIAMFlows(this);
                        Application app = config.application;

                        // inAppDisplay stays null when there is no application. The lifecycle
                        // methods below check for that.
                        if (app != null && config.inAppMessagingEnabled) {
                            this.inAppDisplay = InAppMessageDisplay.getInstance(app);

                            if (config.inAppListener != null) {
                                this.inAppDisplay.setListener(config.inAppListener);
                            }

                            this.processStoredMessages();

                            // Uses the application context, so that MqttController does not hold
                            // onto an activity.
                            MqttController.INSTANCE.init(config.context.getApplicationContext(), config.internalProviderHost, config.internalProviderName, config.internalProviderToken);
                            MqttController.INSTANCE.startCollectors();

                            // Set only after setup, so lifecycle callbacks and events that arrive
                            // during initialization are ignored.
                            enabled = true;
                            if (!config.inAppAutoTracking) {
                                logger.debug("<MInAppFlows> screenTracking is off, so we add a starting page");
                                // Without automatic tracking, an initial page event starts the
                                // flows. It runs after enabled is set, so trackEvent passes its
                                // check.
                                this.trackEvent("[INT]_START_PAGE", null);
                            }
                        }
                    }

                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (enabled) {
            iamFlows.onActivityCreated(activity, bundle);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (enabled) {
            iamFlows.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A null activity skips the flows, but the display is still called with it and MQTT still
        // hears about the foreground.
        if (enabled && Build.VERSION.SDK_INT >= 21) {
            if (activity != null) {
                this.currentActivity = activity;
                iamFlows.onActivityResumed(activity);
            }

            if (this.inAppDisplay != null) {
                this.inAppDisplay.onActivityResumed(activity);
            }

            MqttController.INSTANCE.onAppForeground();

        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The paused activity also becomes currentActivity, so after a pause it holds the activity
        // that is leaving.
        if (enabled && Build.VERSION.SDK_INT >= 21) {
            if (activity != null) {
                this.currentActivity = activity;
                iamFlows.onActivityPaused(activity);
            }

            if (this.inAppDisplay != null) {
                inAppDisplay.onActivityPaused(activity);
            }

            MqttController.INSTANCE.onAppBackground();

        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (enabled) {
            iamFlows.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (enabled) {
            iamFlows.onActivitySaveInstanceState(activity, bundle);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (enabled) {
            iamFlows.onActivityDestroyed(activity);
        }
    }

    @Override
    void setCurrentActivity(Activity activity) {
        if (enabled && activity != null) {
            this.currentActivity = activity;
        }
    }

    @Override
    public void onEventRecorded(String eventName, Map segmentation, UserDetails userDetails, Clock.Timestamp timestamp, boolean isCustom, boolean isSystem) {
        if (!enabled) {
            return;
        }
        iamFlows.onEventRecorded(eventName, segmentation, userDetails, timestamp, isCustom, isSystem);
    }

}
