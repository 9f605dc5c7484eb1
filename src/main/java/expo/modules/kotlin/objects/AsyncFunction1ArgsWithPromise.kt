/*
 * Unpacks element 0 and hands it with the promise to body, whose return value is dropped.
 */
package expo.modules.kotlin.objects

import expo.modules.kotlin.Promise

class AsyncFunction1ArgsWithPromise (private val body: (Any?, Any?) -> Any?): (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    body(p1[0], p2)
  }
}
