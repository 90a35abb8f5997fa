package selrevia.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * A part of the SDK that PushSdk builds, initializes and starts. It receives the Application's
 * activity callbacks; each defaults to nothing.
 */
abstract class BaseModule implements Application.ActivityLifecycleCallbacks {
    final PushSdk sdk;

    /**
     * The module keeps this reference for its whole life.
     */
    BaseModule(PushSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * PushSdk calls this once, before it registers the module for activity callbacks; onSdkStart
     * comes after registration.
     */
    void initialize(Config config) {
    }

    void onSdkStart() {
    }

    /**
     * PushSdk calls this on every started activity, before its started-activity count changes.
     */
    void setCurrentActivity(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
