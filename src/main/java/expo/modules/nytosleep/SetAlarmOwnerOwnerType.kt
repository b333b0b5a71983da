/*
 * Returns String? as a KType, whose isMarkedNullable is true.
 */
package expo.modules.nytosleep

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object SetAlarmOwnerOwnerType : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
