/*
 * Although built with a one-parameter body, invoke never calls it: every path ends in a throw, so
 * this class never resolves or rejects the promise.
 */
package expo.modules.kotlin.objects

import expo.modules.kotlin.Promise
import kotlin.jvm.internal.Intrinsics

class AsyncFunction0ArgsWithPromise (private val body: (Any?) -> Any?): (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    // Reified type parameters can only be resolved in an inlined call
    Intrinsics.throwUndefinedForReified()
    // The explicit throw means invoke cannot finish normally, whatever the call above does.
    throw NullPointerException()
  }
}
