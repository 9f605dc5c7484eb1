/*
 * Strips names from double property updates, leaving a flow of values.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps double property updates to their values.
 */
class DoubleValueMapFlow(
    private val upstream: Flow<Pair<String, Double>>
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) = with(upstream) {
        // Upstream starts only when this flow is collected; each pair arrives as its second
        // element.
        collect(DoubleValueMapCollector(collector))
    }
}
