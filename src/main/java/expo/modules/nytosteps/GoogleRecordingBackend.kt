/*
 * Supplies step counts from the Google Play services local recording API, working only with step
 * count deltas. Availability is checked in order: Play services at a minimum version first, then
 * the activity recognition permission. Subscribe, unsubscribe and read each block the calling
 * thread on the returned task for up to 30 seconds, and a timeout surfaces as TimeoutException.
 * Reads aggregate deltas into one-day buckets and sum every bucket into a single total.
 */
package expo.modules.nytosteps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.FitnessLocal
import com.google.android.gms.fitness.LocalRecordingClient
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.data.LocalField
import com.google.android.gms.fitness.request.LocalDataReadRequest
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class GoogleRecordingBackend(private val context: Context) : RecordingBackend {
  /**
   * A getter, so each use asks FitnessLocal for the client again instead of keeping one instance.
   */
  private val client: LocalRecordingClient get() = FitnessLocal.getLocalRecordingClient(context)

  override fun unavailableReason(): String? {
    // Any result other than SUCCESS, including Play services below the given minimum version,
    // returns play-services-unavailable before permission is looked at.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, 241_500_000) != ConnectionResult.SUCCESS) return "play-services-unavailable"
    // The runtime permission check applies only from Q; on older versions no reason is returned
    // once Play services pass.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED
    ) return "permission-required"
    return null
  }

  override fun subscribe() { Tasks.await(client.subscribe(LocalDataType.TYPE_STEP_COUNT_DELTA), 30, TimeUnit.SECONDS) }
  override fun unsubscribe() { Tasks.await(client.unsubscribe(LocalDataType.TYPE_STEP_COUNT_DELTA), 30, TimeUnit.SECONDS) }

  @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
  override fun read(start: Long, end: Long): Long {
    // An empty or inverted range returns zero without calling the client, which also keeps end - 1
    // from falling before start.
    if (end <= start) return 0L
    // Passing end - 1 keeps the end millisecond out of the range, so a window ending where the
    // next begins doesn't also claim that instant.
    val request = LocalDataReadRequest.Builder()
      .aggregate(LocalDataType.TYPE_STEP_COUNT_DELTA)
      .bucketByTime(1, TimeUnit.DAYS)
      .setTimeRange(start, end - 1, TimeUnit.MILLISECONDS)
      .build()
    // A bucket with no step data set counts as zero; a negative point fails require with
    // IllegalArgumentException, which aborts the whole read.
    return Tasks.await(client.readData(request), 30, TimeUnit.SECONDS).buckets.sumOf { bucket ->
      bucket.getDataSet(LocalDataType.TYPE_STEP_COUNT_DELTA)?.dataPoints.orEmpty().sumOf { point ->
        point.getValue(LocalField.FIELD_STEPS).asInt().toLong().also { require(it >= 0) }
      }
    }
  }
}
