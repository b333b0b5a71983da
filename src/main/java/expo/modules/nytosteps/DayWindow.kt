/*
 * Carries a dated start/end span and whether that span is complete.
 */
package expo.modules.nytosteps

internal data class DayWindow(val date: String, val start: Long, val end: Long, val complete: Boolean)
