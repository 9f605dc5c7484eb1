/*
 * Maps an upstream pair flow to its second elements; each collect call collects upstream again
 * through a SecondCollector.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.Pair

class SecondFlow(private val upstream: Flow<Pair<String, String>>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SecondCollector(collector))
    }
}
