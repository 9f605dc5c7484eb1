/*
 * Filters a name/int pair flow down to one name by routing each collection of the source through a
 * new filtering collector.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IntNameFilterFlow(private val flow: Flow<Pair<String, Int>>, private val name: String) : Flow<Pair<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Int>>) {
        flow.collect(IntNameFilterCollector(collector, name))
    }
}
