package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the boolean property updates whose name equals [name].
 */
class BooleanNameFilterFlow(
    private val upstream: Flow<Pair<String, Boolean>>,
    private val name: String
) : Flow<Pair<String, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Boolean>>) = with(upstream) {
        // Each collect call wraps the caller's collector in a fresh filter, so the flow is cold
        // and every collector sees the upstream from its own start.
        collect(BooleanNameFilterCollector(collector, name))
    }
}
