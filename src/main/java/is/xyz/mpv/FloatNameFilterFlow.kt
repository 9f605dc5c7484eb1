/*
 * Filters a name/float pair flow down to one name by routing each collection of the source through
 * a new filtering collector.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FloatNameFilterFlow(private val flow: Flow<Pair<String, Float>>, private val name: String) : Flow<Pair<String, Float>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Float>>) {
        flow.collect(FloatNameFilterCollector(collector, name))
    }
}
