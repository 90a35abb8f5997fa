package selrevia.internal.ext

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * State flow that remembers the value it held before the last change.
 */
internal open class StateHolder<T> private constructor(
    private val delegate: MutableStateFlow<T>
) : MutableStateFlow<T> by delegate {

    constructor(value : T) : this(MutableStateFlow(value))

    var previousValue: T? = null

    override var value: T
        get() = delegate.value
        set(value) {
            // Assigning a value equal to the current one changes nothing, so previousValue keeps
            // the value from the last real change.
            if (value != delegate.value) {
                previousValue = delegate.value
                delegate.value = value
            }
        }

    // These are routed through the setter or record the change too, so previousValue stays right
    // however the value changes.
    override suspend fun emit(value: T) { this.value = value }

    override fun tryEmit(value: T): Boolean { this.value = value; return true }

    override fun compareAndSet(expect: T, update: T): Boolean =
        delegate.compareAndSet(expect, update).also { if (it && expect != update) previousValue = expect }
}
