// Stand-in for mpv-android's MPVNode (an mpv_node handed to observers): a read-only string, number, flag, list or map.
package `is`.xyz.mpv

class MPVNode(private val value: Any?) {
    /** The member [key] of a map node; null when this is no map or has no such key. */
    fun get(key: String): MPVNode? = (value as? Map<*, *>)?.get(key)?.let { MPVNode(it) }

    fun asString(): String? = value as? String
}
