/*
 * Measures session length with System.nanoTime and reports elapsed whole seconds to the SDK's
 * session events on begin, update and end; each report moves the start mark, so successive reports
 * cover consecutive intervals. The nested UserIdentity stores the current user id and records
 * login, logout and profile events while holding the SDK's lock.
 */
package selrevia.internal;

/**
 * Tracks the duration of user sessions.
 */
class SessionTracker extends BaseModule {
    final UserIdentity identity;

    SdkLogger logger;
    long sessionStartNanos = 0L;
    boolean trackInBackground;
    boolean sessionsEnabled;

    /**
     * Copies config flags: batchingEnabled becomes sessionsEnabled, locationEnabled is written
     * onto the SDK itself, and isInitialized becomes trackInBackground, which login and
     * updateProfile later pass to validation.
     */
    SessionTracker(final PushSdk sdk, final Config config) {
        super(sdk);
        logger = sdk.logger;
        logger.verbose("<MSessions> Initialising");
        this.sessionsEnabled = config.batchingEnabled;
        sdk.locationEnabled = config.locationEnabled;
        this.trackInBackground = config.isInitialized;
        identity = new UserIdentity();
    }

    void beginSession() {
        logger.debug("<MSessions> 'beginSessionInternal'");
        sessionStartNanos = System.nanoTime();
        sdk.sessionEvents.start();
    }

    void updateSession() {
        logger.debug("<MSessions> 'updateSessionInternal'");
        // Interim updates are reported only while the SDK's locationEnabled flag is false.
        if (!sdk.locationEnabled) {
            sdk.sessionEvents.update(elapsedSeconds());
        }
    }

    void endSession(String eventProperties) {
        logger.debug("<MSessions> 'endSessionInternal'");
        // Reports the final interval before clearing the start mark, then flushes the SDK.
        sdk.sessionEvents.end(elapsedSeconds(), eventProperties);
        sessionStartNanos = 0L;
        sdk.flush();
    }

    int elapsedSeconds() {
        final long nowNanos = System.nanoTime();
        final long deltaNanos = nowNanos - sessionStartNanos;
        sessionStartNanos = nowNanos;
        // Rounds to the nearest second: a 2.6e9 ns gap gives 3, a 1.4e9 ns gap gives 1.
        return (int) Math.round(deltaNanos / 1e9);
    }

    /**
     * Handles login, logout and profile updates for the current user.
     */
    public class UserIdentity {
        final SessionTracker owner;

        public UserIdentity() {
            super();
            owner = SessionTracker.this;
        }

        /**
         * Writes the id under "mauto.user_id" and hands it to in-app messaging; logout passes null
         * here.
         */
        private void storeUserId(final String userId) {
            owner.sdk.storage.setStoredValue("mauto.user_id", userId);
            owner.sdk.inAppMessages.updateUser(userId);
        }

        void login(final UserDetails userDetails) {
            // A missing user id is rejected with an error log before any validation or storage.
            if (userDetails.userId == null) {
                owner.logger.error("User Id must be a non-null value");
                return;
            }

            if(!userDetails.validate(this.owner.trackInBackground, Boolean.FALSE)){
                return;
            }

            // Storing the id and tracking the login event happen inside one lock on the SDK, so
            // other code locking the SDK never runs between the two steps.
            synchronized (owner.sdk) {
                storeUserId(userDetails.userId);
                owner.sdk.getEvents().trackEventWithUser("login", userDetails);
            }
        }

        void logout() {
            synchronized (owner.sdk) {
                // The logout event is tracked before the stored id is cleared.
                owner.sdk.getEvents().trackEvent("logout");
                storeUserId(null);
            }
        }

        void updateProfile(final UserDetails userDetails) {
            if(!userDetails.validate(this.owner.trackInBackground, Boolean.TRUE)){
                return;
            }

            synchronized (owner.sdk) {
                final String userId = userDetails.userId;
                // A null id leaves the stored user unchanged; the profile is still tracked as an
                // event named "dummy".
                if (userId != null) {
                    storeUserId(userId);
                }
                owner.sdk.getEvents().trackEventWithUser("dummy", userDetails);
            }
        }
    }
}
