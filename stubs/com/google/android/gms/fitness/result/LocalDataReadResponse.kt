// Stand-in for Google Play services' local read response: the buckets that a read fills.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.LocalBucket

class LocalDataReadResponse(val buckets: List<LocalBucket>)
