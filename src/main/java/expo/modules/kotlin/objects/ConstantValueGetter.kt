/*
 * Supplies a value by calling body on every invoke; nothing is cached between calls.
 */
package expo.modules.kotlin.objects

class ConstantValueGetter (private val body: () -> Any?) : () -> Any? {
  override fun invoke(): Any? {
    return body()
  }
}
