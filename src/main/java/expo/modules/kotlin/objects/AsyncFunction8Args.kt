/*
 * Spreads elements 0 to 7 into body and returns its result; an array of seven or fewer elements
 * throws before body runs.
 */
package expo.modules.kotlin.objects

class AsyncFunction8Args (private val body: (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> Any?): (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    return body(p1[0], p1[1], p1[2], p1[3], p1[4], p1[5], p1[6], p1[7])
  }
}
