/*
 * Passes elements 0 to 5, then the promise as body's seventh argument; the return value is dropped
 * because invoke returns Unit, and fewer than six elements throws.
 */
package expo.modules.kotlin.objects

import expo.modules.kotlin.Promise

class AsyncFunction6ArgsWithPromise (private val body: (Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> Any?): (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    body(p1[0], p1[1], p1[2], p1[3], p1[4], p1[5], p2)
  }
}
