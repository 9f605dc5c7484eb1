/*
 * Passes elements 0 to 4 followed by the promise to body, ignoring what it returns; an array
 * shorter than five throws an index exception.
 */
package expo.modules.kotlin.objects

import expo.modules.kotlin.Promise

class AsyncFunction5ArgsWithPromise (private val body: (Any?, Any?, Any?, Any?, Any?, Any?) -> Any?): (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    body(p1[0], p1[1], p1[2], p1[3], p1[4], p2)
  }
}
