/*
 * Supplies the reflected String type whenever this object is invoked.
 */
package expo.modules.nytosleep

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PlayWakeAlarmTitleType : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
