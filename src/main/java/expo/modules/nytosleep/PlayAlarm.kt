package expo.modules.nytosleep

import expo.modules.notifications.service.NytoAlarmPlaybackService
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Needs eight entries in args, where entries 2 and 7 may be any Number. Suspends until the callback
 * fires, and a second resume throws.
 */
suspend fun NytoSleepModule.playAlarm(scope: CoroutineScope, args: Array<Any?>) = suspendCoroutine<Any?> { cont ->
          NytoAlarmPlaybackService.play(
            context(),
            args[0] as String,
            args[1] as String,
            (args[2] as Number).toDouble(),
            args[3] as String,
            args[4] as String,
            args[5] as String,
            args[6] as String,
            (args[7] as Number).toDouble(),
            { result -> cont.resume(result) }
          )
        }
