/*
 * Forwards a name-Long pair to the wrapped collector only when its name exactly equals the given
 * name; other pairs are silently dropped.
 */
package `is`.xyz.mpv

import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

class LongFilterCollector(private val collector: FlowCollector<@JvmSuppressWildcards Pair<String, Long>>, private val name: String) : FlowCollector<@JvmSuppressWildcards Pair<String, Long>> {
    override suspend fun emit(value: Pair<String, Long>) {
        if (value.first == name)
            collector.emit(value)
    }
}
