package `is`.xyz.mpv

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only those property updates whose name equals [name].
 */
class DoubleNameFilterCollector<T>(
    val downstream: FlowCollector<T>,
    val name: String
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast throws ClassCastException for any value that is not a Pair; a null
        // first never matches a non-null name.
        if ((value as Pair<*, *>).first == name) downstream.emit(value)
    }
}
