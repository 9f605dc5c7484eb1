/*
 * Singleton typed as a KType supplier, but invoke only throws, so callers never receive a KType.
 */
package expo.modules.kotlin.objects

import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KType

object ArgumentTypeProvider11 : () -> KType {
  override fun invoke(): KType {
    // Reified type parameters can only be resolved in an inlined call
    Intrinsics.throwUndefinedForReified()
    throw NullPointerException()
  }
}
