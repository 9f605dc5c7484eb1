/*
 * Passes elements 0 to 2 and then the promise to body, discarding its return value; fewer than
 * three elements throws.
 */
package expo.modules.kotlin.objects

import expo.modules.kotlin.Promise

class AsyncFunction3ArgsWithPromise (private val body: (Any?, Any?, Any?, Any?) -> Any?): (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    body(p1[0], p1[1], p1[2], p2)
  }
}
