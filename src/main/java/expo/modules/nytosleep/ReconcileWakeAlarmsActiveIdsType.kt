/*
 * Returns List<String> as a KType, keeping its String type argument.
 */
package expo.modules.nytosleep

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ReconcileWakeAlarmsActiveIdsType : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
