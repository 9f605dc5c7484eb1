/*
 * Wraps a no-argument body so callers can pass an array, which is never read.
 */
package expo.modules.kotlin.objects

class AsyncFunctionNoArgs (private val body: () -> Any?): (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? = body()
}
