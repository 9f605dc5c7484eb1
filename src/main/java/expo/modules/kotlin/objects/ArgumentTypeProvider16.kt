/*
 * Singleton implementing a no-argument KType function; invoke never returns, since every path
 * through it throws.
 */
package expo.modules.kotlin.objects

import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KType

object ArgumentTypeProvider16 : () -> KType {
  override fun invoke(): KType {
    // Reified type parameters can only be resolved in an inlined call
    Intrinsics.throwUndefinedForReified()
    throw NullPointerException()
  }
}
