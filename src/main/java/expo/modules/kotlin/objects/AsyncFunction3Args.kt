/*
 * Spreads elements 0 to 2 into body; shorter arrays throw an index exception.
 */
package expo.modules.kotlin.objects

class AsyncFunction3Args (private val body: (Any?, Any?, Any?) -> Any?): (Array<Any?>) -> Any? {
  override fun invoke(it: Array<Any?>): Any? {
    return body(it[0], it[1], it[2])
  }
}
