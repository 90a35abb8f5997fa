package selrevia.internal.ext

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * State flow that remembers the value it held before the last change.
 */
internal open class StateHolder private constructor(
    private val delegate: MutableStateFlow<Any?>
) : MutableStateFlow<Any?> by delegate {

    constructor(value : Any?) : this(MutableStateFlow(value))

    var previousValue: Any? = null

    override var value: Any?
        get() = delegate.value
        set(value) {
            // Assigning a value equal to the current one changes nothing, so previousValue keeps
            // the value from the last real change.
            if (value != delegate.value) {
                previousValue = delegate.value
                delegate.value = value
            }
        }
}
