/*
 * Produces typeOf String on each invoke, reified when compiled.
 */
package expo.modules.nytosleep

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object StartGuardedOwnerType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
