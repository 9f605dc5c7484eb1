/*
 * Drops the name from each pair and hands only its Long value onward.
 */
package `is`.xyz.mpv

import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

class LongMapCollector(private val collector: FlowCollector<Long>) : FlowCollector<@JvmSuppressWildcards Pair<String, Long>> {
    override suspend fun emit(value: Pair<String, Long>) {
        collector.emit(value.second)
    }
}
