/*
 * Drops the name from each pair and hands only its MPVNode value onward.
 */
package `is`.xyz.mpv

import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

class NodeMapCollector(private val collector: FlowCollector<MPVNode>) : FlowCollector<@JvmSuppressWildcards Pair<String, MPVNode>> {
    override suspend fun emit(value: Pair<String, MPVNode>) {
        collector.emit(value.second)
    }
}
