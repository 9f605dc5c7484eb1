package `is`.xyz.mpv

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits only the value part of each property update.
 */
class DoubleValueMapCollector(
    val downstream: FlowCollector<Double>
) : FlowCollector<Pair<String, Double>> {
    /**
     * The name is dropped here, so repeated updates with the same value still reach the downstream
     * collector.
     */
    override suspend fun emit(value: Pair<String, Double>) = downstream.emit(value.second)
}
