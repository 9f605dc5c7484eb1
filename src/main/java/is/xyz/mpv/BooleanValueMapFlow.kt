/*
 * Strips names from boolean property updates, leaving a flow of values.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps boolean property updates to their values.
 */
class BooleanValueMapFlow(
    private val upstream: Flow<Pair<String, Boolean>>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = with(upstream) {
        // Upstream starts only when this flow is collected; each pair arrives as its second
        // element.
        collect(BooleanValueMapCollector(collector))
    }
}
