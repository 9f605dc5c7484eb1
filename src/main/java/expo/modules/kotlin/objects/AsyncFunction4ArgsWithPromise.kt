/*
 * Passes elements 0 to 3, then the promise as body's fifth argument; body's return value is
 * discarded, and fewer than four elements throws.
 */
package expo.modules.kotlin.objects

import expo.modules.kotlin.Promise

class AsyncFunction4ArgsWithPromise (private val body: (Any?, Any?, Any?, Any?, Any?) -> Any?): (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    body(p1[0], p1[1], p1[2], p1[3], p2)
  }
}
