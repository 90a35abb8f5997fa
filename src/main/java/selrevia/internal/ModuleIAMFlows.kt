package selrevia.internal

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import selrevia.internal.ext.ObservableStateFlowMap
import selrevia.internal.inappmessaging.model.message.EventModel
import selrevia.internal.inappmessaging.model.message.InAppMessage

/**
 * Shows a stored message when the screen or the event its trigger names is seen, as long as its
 * count is under its limit. State changes hold the module's lock, the one its synchronized message
 * updates hold, so the stored messages never change while they are read.
 */
internal class ModuleIAMFlows(private val module: InAppModule) {
    private val screens = ObservableStateFlowMap(mutableMapOf())
    private val counter = MessageCounter()
    private var currentScreen: ScreenUnion? = null
    private var lastEvent: EventModel? = null

    // Registered on each activity created while the module is enabled.
    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        // A fragment resume counts as a screen view only when screen tracking is on.
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            if (AppSessionTimer.isScreenTrackingEnabled()) onScreenViewed(f.asScreen, null)
        }

        override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
            // Takes the module's lock, like every other change to screens.
            synchronized(module) { screens.remove(f.asScreen) }
        }
    }

    fun checkPendingMessages() = synchronized(module) {
        // Rechecks both the current screen and the last event, for example after new messages were
        // stored.
        showFirstMatching(currentScreen?.getScreenName(), lastEvent?.key)
    }

    fun trackScreen(screenName: String) = onScreenViewed(screenName.asScreen, null)

    fun trackEvent(eventName: String, segmentation: Map<*, *>?) = onEvent(eventName, segmentation, null)

    fun trackEventWithSegments(eventName: String, segments: Map<*, *>?) = onEvent(eventName, segments, null)

    fun trackActivityView(activity: Activity, segmentation: Map<String, Any>?) =
        onScreenViewed(activity.asScreen, segmentation)

    fun trackFragmentView(fragment: Fragment, segmentation: Map<String, Any>?) =
        onScreenViewed(fragment.asScreen, segmentation)

    /**
     * Only a FragmentActivity gets the fragment callbacks. The true flag extends them to nested
     * fragments.
     */
    fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(fragmentCallbacks, true)
        setState(activity.asScreen, Lifecycle.State.CREATED)
    }

    fun onActivityStarted(activity: Activity) {
        setState(activity.asScreen, Lifecycle.State.STARTED)
    }

    fun onActivityResumed(activity: Activity) {
        // InAppModule hands the activity to the display only after this call, and a message for
        // this screen needs it now.
        module.getInAppDisplay()?.onActivityResumed(activity)
        // With screen tracking on, a resume counts as a view and may show a message. Otherwise
        // only the state is recorded.
        if (AppSessionTimer.isScreenTrackingEnabled()) {
            onScreenViewed(activity.asScreen, null)
        } else {
            setState(activity.asScreen, Lifecycle.State.RESUMED)
        }
    }

    fun onActivityPaused(activity: Activity) {
        // Paused goes back to STARTED and stopped goes back to CREATED, mirroring the Lifecycle
        // states.
        setState(activity.asScreen, Lifecycle.State.STARTED)
    }

    fun onActivityStopped(activity: Activity) {
        setState(activity.asScreen, Lifecycle.State.CREATED)
    }

    // A screen keeps nothing that needs saving.
    fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    fun onActivityDestroyed(activity: Activity) {
        // Dropping the entry on destroy keeps screens from holding destroyed activities.
        synchronized(module) { screens.remove(activity.asScreen) }
    }

    fun onEventRecorded(
        eventKey: String, segmentation: Map<*, *>?, userDetails: UserDetails?,
        timestamp: Clock.Timestamp?, isCustomEvent: Boolean, isSystemEvent: Boolean
    ) = onEvent(eventKey, segmentation, userDetails)

    private fun setState(screen: ScreenUnion, state: Lifecycle.State): ScreenData = synchronized(module) {
        // An entry is created the first time a screen is seen, so its first recorded state can be
        // any of these.
        val data = screens[screen] as? ScreenData ?: ScreenData().also { screens[screen] = it }
        data.state = state
        data
    }

    private fun onScreenViewed(screen: ScreenUnion, extras: Map<*, *>?) = synchronized(module) {
        val data = setState(screen, Lifecycle.State.RESUMED)
        // Null extras keep the ones set earlier.
        if (extras != null) data.extras = extras
        currentScreen = screen
        // Matches screen triggers only; an event trigger does not fire from a screen view.
        showFirstMatching(screen.getScreenName(), null)
    }

    private fun onEvent(key: String, segmentation: Map<*, *>?, userDetails: UserDetails?) = synchronized(module) {
        // A null segmentation is stored as an empty map.
        @Suppress("UNCHECKED_CAST")
        lastEvent = EventModel(key, (segmentation ?: emptyMap<Any, Any?>()) as Map<Any, Any?>, userDetails)
        // Matches event triggers only.
        showFirstMatching(null, key)
    }

    // Called with the module's lock held; a message counts as shown once the display takes it.
    private fun showFirstMatching(screenName: String?, eventKey: String?) {
        // Uses one timestamp for every message in this check.
        val now = module.sdk.currentTimeMs()
        // At most one message is shown per call: the first match in storedMessages order. A
        // missing count counts as 0, so a message with a showLimit of 0 or less is never shown.
        val message = module.storedMessages.values.filterIsInstance<InAppMessage>().firstOrNull {
            ((screenName != null && it.triggerScreen == screenName) || (eventKey != null && it.triggerEvent == eventKey)) &&
                !it.isExpired(now) && (counter.getCount(it) ?: 0) < it.showLimit
        } ?: return
        // Without a display nothing is shown and the count stays the same.
        val display = module.getInAppDisplay() ?: return
        if (display.show(message.toData(module.sdk.getConfig()?.inAppMessageTheme))) {
            // The count only rises when show returns true, so a refused message can match again
            // later.
            counter.increment(message)
            module.logger.debug("<MInAppFlows> showing message [${message.id}]")
        }
    }
}
