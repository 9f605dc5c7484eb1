/*
 * Spreads elements 0 to 3 into body and returns its result; elements past index 3 are ignored.
 */
package expo.modules.kotlin.objects

class AsyncFunction4Args (private val body: (Any?, Any?, Any?, Any?) -> Any?): (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    return body(p1[0], p1[1], p1[2], p1[3])
  }
}
