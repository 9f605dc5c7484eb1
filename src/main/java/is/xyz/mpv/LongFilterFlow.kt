/*
 * Wraps a flow of name-Long pairs so that every collection receives only pairs carrying one name,
 * filtering each item through LongFilterCollector.
 */
package `is`.xyz.mpv

import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongFilterFlow(private val flow: Flow<@JvmSuppressWildcards Pair<String, Long>>, private val name: String) : Flow<@JvmSuppressWildcards Pair<String, Long>> {
    override suspend fun collect(collector: FlowCollector<@JvmSuppressWildcards Pair<String, Long>>) {
        // Each collect call builds a fresh filtering collector around the caller's collector.
        flow.collect(LongFilterCollector(collector, name))
    }
}
