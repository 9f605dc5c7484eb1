/*
 * Strips each incoming pair down to its second element and forwards that string to the wrapped
 * collector.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.FlowCollector
import kotlin.Pair

class SecondCollector(private val collector: FlowCollector<String>) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        collector.emit(value.second)
    }
}
