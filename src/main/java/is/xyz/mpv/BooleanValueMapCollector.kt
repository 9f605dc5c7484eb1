package `is`.xyz.mpv

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits only the value part of each property update.
 */
class BooleanValueMapCollector(
    val downstream: FlowCollector<Boolean>
) : FlowCollector<Pair<String, Boolean>> {
    /**
     * The name is dropped here, so repeated updates with the same value still reach the downstream
     * collector.
     */
    override suspend fun emit(value: Pair<String, Boolean>) = downstream.emit(value.second)
}
