/*
 * Turns a name/float pair flow into a plain float flow by collecting the source through the
 * value-mapping collector.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FloatValueMapFlow(private val flow: Flow<Pair<String, Float>>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        flow.collect(FloatValueMapCollector(collector))
    }
}
