package expo.modules.nytosleep

internal object IsCollectingAsyncBody : (Array<Any?>) -> Boolean {
  override fun invoke(args: Array<Any?>): Boolean {
    val owner = args[0] as String
    val startedAt = (args[1] as Number).toDouble()

    // NaN and infinite timestamps cannot be converted to a millisecond value
    if (!startedAt.isFinite()) {
      return false
    }

    // toLong truncates toward zero, so 1700.9 becomes 1700; out-of-range values clamp to Long
    // limits.
    return SleepMovementService.isCollecting(owner, startedAt.toLong())
  }
}
