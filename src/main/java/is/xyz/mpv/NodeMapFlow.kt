/*
 * Exposes a flow of name-MPVNode pairs as a plain MPVNode flow by collecting it through
 * NodeMapCollector.
 */
package `is`.xyz.mpv

import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeMapFlow(private val flow: Flow<@JvmSuppressWildcards Pair<String, MPVNode>>) : Flow<MPVNode> {
    override suspend fun collect(collector: FlowCollector<MPVNode>) {
        flow.collect(NodeMapCollector(collector))
    }
}
