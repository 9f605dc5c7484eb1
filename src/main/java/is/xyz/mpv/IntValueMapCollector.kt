/*
 * Passes only the int value of each incoming pair to the wrapped collector, dropping the name.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.FlowCollector

class IntValueMapCollector(private val collector: FlowCollector<Int>) : FlowCollector<Pair<String, Int>> {
    override suspend fun emit(value: Pair<String, Int>) {
        collector.emit(value.second)
    }
}
