/*
 * Exposes a flow of name-Long pairs as a plain Long flow by collecting it through
 * LongMapCollector.
 */
package `is`.xyz.mpv

import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongMapFlow(private val flow: Flow<@JvmSuppressWildcards Pair<String, Long>>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(LongMapCollector(collector))
    }
}
