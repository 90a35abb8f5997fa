/*
 * Wraps a mutable map so that it works both as a MutableMap and as a MutableStateFlow of maps. Map
 * reads and writes go straight to delegatedMap, while the flow members go to stateFlow, whose
 * default starting value is that same map instance. Each mutator does its write first and then
 * passes this wrapper to onDataChanged. Writes never set the flow's value, so they emit nothing to
 * collectors, and the callback is how changes get reported.
 */
package selrevia.internal.ext

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class ObservableStateFlowMap(
    private val delegatedMap: MutableMap<Any, Any?>,
    private val stateFlow: MutableStateFlow<Map<Any, Any?>> = MutableStateFlow(delegatedMap),
    private val onDataChanged: (ObservableStateFlowMap) -> Unit = EmptyChangeListener,
) :
    MutableStateFlow<Map<Any, Any?>> by stateFlow, MutableMap<Any, Any?> by delegatedMap {


    /**
     * The current state of the map. Setting it replaces the entire state of the map.
     */
    override var value: Map<Any, Any?>
        set(value) {
            // Only the flow's map is replaced; get, put and the other map members keep using
            // delegatedMap.
            stateFlow.value = value
        }
        get() {
            return stateFlow.value
        }

    /**
     * Collecting a StateFlow never completes normally, so this only ends when the collecting
     * coroutine is cancelled.
     */
    override suspend fun collect(collector: FlowCollector<Map<Any, Any?>>): Nothing {
        stateFlow.collect(collector)
    }

    /**
     * Sets the map to the update map if the current map equals the expected one.
     */
    override fun compareAndSet(expect: Map<Any, Any?>, update: Map<Any, Any?>): Boolean {
        // Maps are compared with equals, so an equal map of different identity still counts as a
        // match.
        return stateFlow.compareAndSet(expect, update)
    }

    override suspend fun emit(value: Map<Any, Any?>) {
        stateFlow.emit(value)
    }

    override fun resetReplayCache() {
        stateFlow.resetReplayCache()
    }

    override fun tryEmit(value: Map<Any, Any?>): Boolean {
        // On a StateFlow this never waits and always returns true.
        return stateFlow.tryEmit(value)
    }

    override val replayCache: List<Map<Any, Any?>>
        get() = stateFlow.replayCache

    override val subscriptionCount: StateFlow<Int>
        get() = stateFlow.subscriptionCount

    // Delegate map methods to the delegatedMap

    override fun put(key: Any, value: Any?): Any? {
        val result = delegatedMap.put(key, value)
        // The callback fires even when the key already held this same value.
        notifyDataChanged()
        return result
    }

    override val entries: MutableSet<MutableMap.MutableEntry<Any, Any?>>
        get() = delegatedMap.entries

    override val keys: MutableSet<Any>
        get() = delegatedMap.keys

    override val size: Int
        get() = delegatedMap.size

    override val values: MutableCollection<Any?>
        get() = delegatedMap.values

    override fun containsKey(key: Any): Boolean {
        return delegatedMap.containsKey(key)
    }

    override fun containsValue(value: Any?): Boolean {
        return delegatedMap.containsValue(value)
    }

    override operator fun get(key: Any): Any? {
        return delegatedMap[key]
    }

    override fun isEmpty(): Boolean {
        return delegatedMap.isEmpty()
    }

    fun notifyDataChanged() {
        onDataChanged(this)
    }

    override fun remove(key: Any): Any? {
        val result = delegatedMap.remove(key)
        // The callback fires whether or not the key was present.
        notifyDataChanged()
        return result
    }

    override fun remove(key: Any, value: Any?): Boolean {
        val result = delegatedMap.remove(key, value)
        // Returns true only when the key was mapped to this value, yet the callback fires either
        // way.
        notifyDataChanged()
        return result
    }

    override fun putAll(from: Map<out Any, Any?>) {
        delegatedMap.putAll(from)
        notifyDataChanged()
    }

    override fun clear() {
        delegatedMap.clear()
        notifyDataChanged()
    }
}
