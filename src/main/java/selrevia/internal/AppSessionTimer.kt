/*
 * Keeps a shared clock in timeFlow that a main-thread coroutine refreshes every second between
 * startTicker and stopTicker. It also offers asScreen extensions that wrap an Activity, Fragment
 * or String in a ScreenUnion.
 */
package selrevia.internal

import android.app.Activity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import selrevia.internal.ext.TimeUtils

object AppSessionTimer {
    @JvmStatic
    val timeFlow = MutableStateFlow(TimeUtils.now())

    @Volatile
    private var job: Job? = null

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Falls back to enabled when no SDK instance or config is available.
    fun isScreenTrackingEnabled(): Boolean =
        PushSdk.getInstance()?.config?.inAppAutoTracking ?: true

    fun refreshTime() {
        timeFlow.value = TimeUtils.now()
    }

    // Refreshes timeFlow once per second while the coroutine is active.
    @Synchronized
    fun startTicker() {
        // Cancels any earlier loop first, so repeated starts leave one ticker running; both
        // methods lock the object.
        stopTicker()
        job = scope.launch(Dispatchers.Main) {
            while (isActive) {
                delay(1_000L)
                if (isActive) {
                    refreshTime()
                }
            }
        }
    }

    @Synchronized
    fun stopTicker() {
        job?.cancel()
        job = null
    }

    /**
     * ScreenData's default count reads this and then adds one, so each such instance gets the next
     * number.
     */
    var counter = 0
}

val Activity.asScreen get() = ScreenUnion(this)
val Fragment.asScreen get() = ScreenUnion(this)
val String.asScreen get() = ScreenUnion(this)
