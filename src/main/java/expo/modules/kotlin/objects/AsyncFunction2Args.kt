package expo.modules.kotlin.objects

/**
 * Passes elements 0 and 1 to body and returns its result unchanged.
 */
class AsyncFunction2Args (private val body: (Any?, Any?) -> Any?): (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    return body(p1[0], p1[1])
  }
}
