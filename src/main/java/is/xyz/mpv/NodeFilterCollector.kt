/*
 * Forwards a name-MPVNode pair to the wrapped collector only when its name exactly equals the
 * given name; other pairs are silently dropped.
 */
package `is`.xyz.mpv

import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

class NodeFilterCollector(private val collector: FlowCollector<@JvmSuppressWildcards Pair<String, MPVNode>>, private val name: String) : FlowCollector<@JvmSuppressWildcards Pair<String, MPVNode>> {
    override suspend fun emit(value: Pair<String, MPVNode>) {
        if (value.first == name)
            collector.emit(value)
    }
}
