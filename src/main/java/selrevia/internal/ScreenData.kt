/*
 * Tracks time spent on one screen, its lifecycle state and its extras. Each instance built without
 * a count takes the next AppSessionTimer.counter value.
 */
package selrevia.internal

import androidx.lifecycle.Lifecycle
import selrevia.internal.ext.TimeUtils

data class ScreenData(
    var timeSpentOn: Double = 0.0,
    var lastTimeCheck: Long = TimeUtils.now(),
    var state: Lifecycle.State = Lifecycle.State.INITIALIZED,
    var count: Int = AppSessionTimer.counter.also { AppSessionTimer.counter += 1 },
    var extras: Map<*, *>? = null
) {
    // Leaves extras out of the text.
    override fun toString(): String =
        "ScreenData(timeSpentOn=$timeSpentOn, lastTimeCheck=$lastTimeCheck, state=$state, count=$count)"
}
