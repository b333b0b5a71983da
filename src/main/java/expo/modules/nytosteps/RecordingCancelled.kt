/*
 * Signals an operation superseded by a newer command; reported as a cancellation.
 */
package expo.modules.nytosteps

internal class RecordingCancelled : Exception("Recording operation superseded")
