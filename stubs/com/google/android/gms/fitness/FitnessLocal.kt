// Stand-in for Google Play services' local recording, a device service. While subscribed to
// TYPE_STEP_COUNT_DELTA the client records one step for each event of the device's step-detector
// sensor, at the time it arrives; a read sums the recorded steps of the asked range into buckets.
// Reading without a subscription fails, and so does subscribing on a device without the sensor.
// One client serves the application, as the device's one service would.
package com.google.android.gms.fitness

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.google.android.gms.fitness.data.LocalBucket
import com.google.android.gms.fitness.data.LocalDataPoint
import com.google.android.gms.fitness.data.LocalDataSet
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.data.LocalField
import com.google.android.gms.fitness.data.LocalValue
import com.google.android.gms.fitness.request.LocalDataReadRequest
import com.google.android.gms.fitness.result.LocalDataReadResponse
import com.google.android.gms.tasks.Task
import java.util.WeakHashMap

object FitnessLocal {
  private val clients = WeakHashMap<Context, LocalRecordingClient>()

  @JvmStatic
  fun getLocalRecordingClient(context: Context): LocalRecordingClient = synchronized(clients) {
    clients.getOrPut(context.applicationContext) { LocalRecordingClient(context.applicationContext) }
  }
}

class LocalRecordingClient internal constructor(context: Context) : SensorEventListener {
  private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private val steps = mutableListOf<Long>()
  private var subscribed = false

  @Synchronized
  fun subscribe(type: LocalDataType): Task<Void?> {
    if (subscribed) return Task.forResult(null)
    val detector = sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
      ?: return Task.forException(IllegalStateException("This device has no step sensor"))
    if (!sensors.registerListener(this, detector, SensorManager.SENSOR_DELAY_NORMAL)) {
      return Task.forException(IllegalStateException("The step sensor refused the subscription"))
    }
    subscribed = true
    return Task.forResult(null)
  }

  @Synchronized
  fun unsubscribe(type: LocalDataType): Task<Void?> {
    if (subscribed) sensors.unregisterListener(this)
    subscribed = false
    return Task.forResult(null)
  }

  @Synchronized
  fun readData(request: LocalDataReadRequest): Task<LocalDataReadResponse> {
    if (!subscribed) return Task.forException(IllegalStateException("Not subscribed to ${request.dataType.name}"))
    val buckets = mutableListOf<LocalBucket>()
    var start = request.startTimeMillis
    while (start <= request.endTimeMillis) {
      val end = minOf(start + request.bucketMillis - 1, request.endTimeMillis)
      val count = steps.count { it in start..end }
      val point = LocalDataPoint(mapOf(LocalField.FIELD_STEPS to LocalValue(count)))
      buckets += LocalBucket(start, end, listOf(LocalDataSet(request.dataType, listOf(point))))
      start = end + 1
    }
    return Task.forResult(LocalDataReadResponse(buckets))
  }

  @Synchronized
  override fun onSensorChanged(event: SensorEvent) {
    if (subscribed && event.sensor.type == Sensor.TYPE_STEP_DETECTOR) steps += System.currentTimeMillis()
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
