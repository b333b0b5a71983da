/*
 * Background work that runs the coordinator's harvest and asks for a retry when it returns false.
 */
package expo.modules.nytosteps

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class RecordingHarvestWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
  override fun doWork() = if (RecordingCoordinator.get(applicationContext).harvest()) Result.success() else Result.retry()
}
