/*
 * Stateless singleton presented as a KType source; its invoke always ends in a throw rather than a
 * return.
 */
package expo.modules.kotlin.objects

import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KType

object ArgumentTypeProvider15 : () -> KType {
  override fun invoke(): KType {
    // Reified type parameters can only be resolved in an inlined call
    Intrinsics.throwUndefinedForReified()
    throw NullPointerException()
  }
}
