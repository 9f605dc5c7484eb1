/*
 * Calls body and returns its result without reading the array, so any array works, even an empty
 * one.
 */
package expo.modules.kotlin.objects

class AsyncFunctionNoArgsAlt (private val body: () -> Any?): (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? = body()
}
