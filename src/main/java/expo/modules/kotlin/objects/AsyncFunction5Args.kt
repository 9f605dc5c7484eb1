/*
 * Spreads elements 0 to 4 into body and returns its result unchanged; a shorter array throws
 * first.
 */
package expo.modules.kotlin.objects

class AsyncFunction5Args (private val body: (Any?, Any?, Any?, Any?, Any?) -> Any?): (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    return body(p1[0], p1[1], p1[2], p1[3], p1[4])
  }
}
