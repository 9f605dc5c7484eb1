/*
 * Singleton KType supplier whose invoke never returns a type; every call ends in a thrown
 * exception.
 */
package expo.modules.kotlin.objects

import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KType

object ArgumentTypeProvider1 : () -> KType {
  override fun invoke(): KType {
    // Reified type parameters can only be resolved in an inlined call
    Intrinsics.throwUndefinedForReified()
    throw NullPointerException()
  }
}
