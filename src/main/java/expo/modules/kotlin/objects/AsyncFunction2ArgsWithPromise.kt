/*
 * Unpacks elements 0 and 1 plus the promise into body; body's return value is discarded because
 * invoke returns Unit.
 */
package expo.modules.kotlin.objects

import expo.modules.kotlin.Promise

class AsyncFunction2ArgsWithPromise (private val body: (Any?, Any?, Any?) -> Any?): (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    body(p1[0], p1[1], p2)
  }
}
