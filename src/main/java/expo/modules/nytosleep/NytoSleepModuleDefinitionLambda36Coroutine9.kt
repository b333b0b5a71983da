package expo.modules.nytosleep

import expo.modules.notifications.service.NytoAlarmPlaybackService
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Needs eight entries in os, where entries 2 and 7 may be any Number. Suspends until the callback
 * fires, and a second resume throws.
 */
suspend fun NytoSleepModule.playAlarm(scope: CoroutineScope, os: Array<Any?>) = suspendCoroutine<Any?> { cont ->
          NytoAlarmPlaybackService.play(
            context(),
            os[0] as String,
            os[1] as String,
            (os[2] as Number).toDouble(),
            os[3] as String,
            os[4] as String,
            os[5] as String,
            os[6] as String,
            (os[7] as Number).toDouble(),
            { result -> cont.resume(result) }
          )
        }
