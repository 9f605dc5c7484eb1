/*
 * Turns a name/int pair flow into a plain int flow by collecting the source through the
 * value-mapping collector.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IntValueMapFlow(private val flow: Flow<Pair<String, Int>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(IntValueMapCollector(collector))
    }
}
