// Stand-in for Google Play services' local read request: an aggregated data type over a time
// range (both ends included), in buckets of a fixed length.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.LocalDataType
import java.util.concurrent.TimeUnit

class LocalDataReadRequest private constructor(
  val dataType: LocalDataType,
  val startTimeMillis: Long,
  val endTimeMillis: Long,
  val bucketMillis: Long
) {
  class Builder {
    private var type: LocalDataType? = null
    private var start = 0L
    private var end = 0L
    private var bucket = 0L

    fun aggregate(type: LocalDataType) = apply { this.type = type }

    fun bucketByTime(duration: Int, unit: TimeUnit) = apply { bucket = unit.toMillis(duration.toLong()) }

    fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply {
      this.start = unit.toMillis(start)
      this.end = unit.toMillis(end)
    }

    fun build(): LocalDataReadRequest {
      require(bucket > 0 && start <= end) { "A read needs buckets and a time range" }
      return LocalDataReadRequest(requireNotNull(type) { "A read needs a data type" }, start, end, bucket)
    }
  }
}
