package expo.modules.nytosteps

/** Storage boundary for recorded days and the current recording session. */
internal interface RecordingStore {
    fun session(): RecordingSession?

    fun setSession(session: RecordingSession?)

    /**
     * Bounds and zone arrive as unparsed strings.
     */
    fun days(owner: String, from: String, to: String, zone: String): List<RecordedDay>

    fun save(day: RecordedDay)

    fun forget(owner: String)
}
