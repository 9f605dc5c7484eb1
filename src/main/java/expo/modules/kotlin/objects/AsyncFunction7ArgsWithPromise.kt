/*
 * Passes elements 0 to 6 and then the promise to body, dropping its return value; arrays shorter
 * than seven throw an index exception before body is called.
 */
package expo.modules.kotlin.objects

import expo.modules.kotlin.Promise

class AsyncFunction7ArgsWithPromise (private val body: (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> Any?): (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    body(p1[0], p1[1], p1[2], p1[3], p1[4], p1[5], p1[6], p2)
  }
}
