/*
 * Passes only the float value of each incoming pair to the wrapped collector, dropping the name.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.FlowCollector

class FloatValueMapCollector(private val collector: FlowCollector<Float>) : FlowCollector<Pair<String, Float>> {
    override suspend fun emit(value: Pair<String, Float>) {
        collector.emit(value.second)
    }
}
