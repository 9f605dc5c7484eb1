/*
 * Wraps a flow of name-MPVNode pairs so that every collection receives only pairs carrying one
 * name, filtering each item through NodeFilterCollector.
 */
package `is`.xyz.mpv

import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeFilterFlow(private val flow: Flow<@JvmSuppressWildcards Pair<String, MPVNode>>, private val name: String) : Flow<@JvmSuppressWildcards Pair<String, MPVNode>> {
    override suspend fun collect(collector: FlowCollector<@JvmSuppressWildcards Pair<String, MPVNode>>) {
        // Each collect call builds a fresh filtering collector around the caller's collector.
        flow.collect(NodeFilterCollector(collector, name))
    }
}
