/*
 * Passes on only the pairs whose name matches exactly, in their original order, to the wrapped
 * collector.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.FlowCollector

class IntNameFilterCollector(private val collector: FlowCollector<Pair<String, Int>>, private val name: String) : FlowCollector<Pair<String, Int>> {
    override suspend fun emit(value: Pair<String, Int>) {
        if (value.first == name)
            collector.emit(value)
    }
}
