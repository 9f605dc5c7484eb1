/*
 * A singleton typed as producing a KType; invoke ends only in an exception and never yields a
 * type.
 */
package expo.modules.kotlin.objects

import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KType

object ArgumentTypeProvider18 : () -> KType {
  override fun invoke(): KType {
    // Reified type parameters can only be resolved in an inlined call
    Intrinsics.throwUndefinedForReified()
    throw NullPointerException()
  }
}
