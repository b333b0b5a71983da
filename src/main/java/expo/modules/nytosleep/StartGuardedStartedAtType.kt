/*
 * Yields the non-nullable Double KType whenever this object is called.
 */
package expo.modules.nytosleep

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StartGuardedStartedAtType : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
