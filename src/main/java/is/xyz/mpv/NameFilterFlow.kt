/*
 * Filters an upstream pair flow by name lazily: nothing runs until collect, which wraps the
 * downstream collector in a name filter.
 */
package `is`.xyz.mpv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.Pair

class NameFilterFlow(private val upstream: Flow<Pair<String, String>>, private val name: String): Flow<Pair<String, String>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, String>>) {
        upstream.collect(NameFilterCollector(collector, name))
    }
}
