// Stand-in for Google Play services' local recording data types: the recorded data type, its
// field, and the buckets, data sets, points and values that a read gives back.
package com.google.android.gms.fitness.data

class LocalDataType private constructor(val name: String) {
  companion object {
    @JvmField
    val TYPE_STEP_COUNT_DELTA = LocalDataType("com.google.step_count.delta")
  }
}

class LocalField private constructor(val name: String) {
  companion object {
    @JvmField
    val FIELD_STEPS = LocalField("steps")
  }
}

class LocalValue(private val value: Int) {
  fun asInt() = value
}

class LocalDataPoint(private val values: Map<LocalField, LocalValue>) {
  fun getValue(field: LocalField) = requireNotNull(values[field]) { "No ${field.name} value" }
}

class LocalDataSet(val dataType: LocalDataType, val dataPoints: List<LocalDataPoint>)

class LocalBucket(val startTime: Long, val endTime: Long, private val dataSets: List<LocalDataSet>) {
  fun getDataSet(type: LocalDataType) = dataSets.firstOrNull { it.dataType == type }
}
