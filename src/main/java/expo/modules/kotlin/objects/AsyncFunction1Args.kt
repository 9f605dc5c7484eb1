package expo.modules.kotlin.objects

/**
 * Passes only element 0 to body and returns its result; an empty array throws.
 */
class AsyncFunction1Args (private val body: (Any?) -> Any?): (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    return body(p1[0])
  }
}
