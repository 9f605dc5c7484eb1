package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the double property updates whose name equals [name].
 */
class DoubleNameFilterFlow(
    private val upstream: Flow<Pair<String, Double>>,
    private val name: String
) : Flow<Pair<String, Double>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Double>>) = with(upstream) {
        // Each collect call wraps the caller's collector in a fresh filter, so the flow is cold
        // and every collector sees the upstream from its own start.
        collect(DoubleNameFilterCollector(collector, name))
    }
}
