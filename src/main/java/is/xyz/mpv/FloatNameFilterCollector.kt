/*
 * Passes on only the pairs whose name matches exactly, in their original order, to the wrapped
 * collector.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.FlowCollector

class FloatNameFilterCollector(private val collector: FlowCollector<Pair<String, Float>>, private val name: String) : FlowCollector<Pair<String, Float>> {
    override suspend fun emit(value: Pair<String, Float>) {
        if (value.first == name)
            collector.emit(value)
    }
}
