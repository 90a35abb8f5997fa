/*
 * Copies a StateFlow into a StateHolder from a coroutine in scope, so previousValue tracks its
 * changes.
 */
package selrevia.internal.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal fun <T> StateFlow<T>.withPreviousValue(scope: CoroutineScope): StateHolder<T> {
    val stateHolder = StateHolder(value)

    scope.launch {
        // The first value collected is normally the seed, which the holder's setter ignores as
        // unchanged, so previousValue stays null until a real change.
        collectLatest { newValue ->
            stateHolder.value = newValue
        }
    }

    return stateHolder
}
