/*
 * Spreads elements 0 to 5 into body and returns its result; a five-element array fails at index 5
 * before body runs.
 */
package expo.modules.kotlin.objects

class AsyncFunction6Args (private val body: (Any?, Any?, Any?, Any?, Any?, Any?) -> Any?): (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    return body(p1[0], p1[1], p1[2], p1[3], p1[4], p1[5])
  }
}
