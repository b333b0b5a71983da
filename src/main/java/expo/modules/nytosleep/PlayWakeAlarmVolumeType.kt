/*
 * Supplies the reflected Double type whenever this object is invoked.
 */
package expo.modules.nytosleep

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PlayWakeAlarmVolumeType : Function0<KType> {
  override fun invoke() = typeOf<Double>()
}
