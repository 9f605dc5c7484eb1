/*
 * Forwards to the wrapped collector only the pairs whose first element equals name, with an exact
 * string comparison; any other pair is dropped.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.FlowCollector
import kotlin.Pair

class NameFilterCollector(private val collector: FlowCollector<Pair<String, String>>, val name: String) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        if (value.first == name)
            collector.emit(value)
    }
}
