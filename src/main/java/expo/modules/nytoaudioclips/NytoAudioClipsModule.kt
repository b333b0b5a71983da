/*
 * Exposes three asynchronous JavaScript functions for audio recordings in the app's private cache
 * or files directory: metering a time window, reading a recording's duration, and cutting up to 24
 * short clips into new M4A files. Each function does its work on a new background thread and
 * settles the promise from there. A failure rejects with a fixed code and message that leave out
 * the underlying exception. Every source URI first passes privateRecording, and extraction calls
 * extractOne once per clip to copy compressed audio samples without re-encoding.
 */
package expo.modules.nytoaudioclips

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

class NytoAudioClipsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NytoAudioClips")

    AsyncFunction("meterAsync") { source: String, fromMs: Double, toMs: Double, promise: Promise ->
      Thread {
        try {
          // The window must be finite, start at zero or later, end after its start, span at most
          // 30 minutes (1,800,000 ms) and end by 16 hours; toLong then drops any fractional
          // milliseconds.
          require(
            fromMs.isFinite() && toMs.isFinite() &&
              fromMs >= 0.0 && toMs > fromMs && toMs - fromMs <= 30.0 * 60_000.0 &&
              toMs <= 16.0 * 60 * 60_000
          ) { "Invalid metering window" }
          val input = privateRecording(appContext.reactContext!!.applicationContext, source)
          promise.resolve(NightAudioMeter.read(input, fromMs.toLong(), toMs.toLong()))
        } catch (_: Exception) {
          promise.reject("ERR_AUDIO_METER", "Could not meter private night recording", null)
        }
      }.start()
    }

    AsyncFunction("durationAsync") { source: String, promise: Promise ->
      Thread {
        val retriever = MediaMetadataRetriever()
        try {
          val context = appContext.reactContext!!.applicationContext
          retriever.setDataSource(privateRecording(context, source).absolutePath)
          // A missing or unparsable duration, or one that is zero or over 16 hours, throws and
          // becomes the rejection.
          val duration = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.takeIf { it > 0 && it <= 16 * 60 * 60_000L }
            ?: throw IllegalArgumentException("Invalid recording duration")
          promise.resolve(duration.toDouble())
        } catch (_: Exception) {
          promise.reject("ERR_AUDIO_DURATION", "Could not read private recording duration", null)
        } finally {
          retriever.release()
        }
      }.start()
    }

    AsyncFunction("extractAsync") { source: String, starts: List<Double>, ends: List<Double>, promise: Promise ->
      Thread {
        // Every output file made so far is tracked, so a failure on any clip also deletes the
        // clips already written.
        val created = mutableListOf<File>()
        try {
          val context = appContext.reactContext!!.applicationContext
          val input = privateRecording(context, source)
          require(starts.isNotEmpty() && starts.size == ends.size && starts.size <= 24) { "Invalid clip count" }
          val dir = File(context.filesDir, "nyto-night-clips")
          require(dir.isDirectory || dir.mkdirs()) { "Cannot create private clip directory" }
          val result = starts.indices.map { index ->
            val startMs = starts[index].toLong()
            val endMs = ends[index].toLong()
            // Each clip is at most 30,000 ms; for example, start 1500.7 and end 4000 become 1500
            // and 4000, which is 1,500,000 to 4,000,000 microseconds for extractOne.
            require(startMs >= 0 && endMs > startMs && endMs - startMs <= 30_000) { "Invalid clip duration" }
            val out = File(dir, "${UUID.randomUUID()}.m4a").also(created::add)
            extractOne(input, out, startMs * 1000, endMs * 1000)
            Uri.fromFile(out).toString()
          }
          promise.resolve(result)
        } catch (_: Exception) {
          created.forEach { it.delete() }
          promise.reject("ERR_AUDIO_CLIP", "Could not extract private night clips", null)
        }
      }.start()
    }
  }

  // Accepts only existing files inside the app's cache or files directory.
  private fun privateRecording(context: Context, source: String): File {
    require(source.startsWith("file://")) { "Recording must be a local file" }
    // The canonical path resolves ".." segments and symlinks before the prefix check, and the
    // appended separator stops a sibling such as "cache2" from matching "cache".
    val file = File(Uri.parse(source).path.orEmpty())
    val canonicalPath = file.canonicalPath
    val allowed = listOf(context.cacheDir.canonicalPath, context.filesDir.canonicalPath)
    require(allowed.any { canonicalPath.startsWith(it + File.separator) } && file.isFile) { "Recording must be a private local file" }
    return file
  }

  private fun extractOne(source: File, output: File, startUs: Long, endUs: Long) {
    val extractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    var started = false
    try {
      extractor.setDataSource(source.absolutePath)
      val track = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: error("No audio track")
      val format = extractor.getTrackFormat(track)
      extractor.selectTrack(track)
      // Seeking to the previous sync sample can land before startUs; the loop skips those earlier
      // samples.
      extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      val muxerTrack = muxer.addTrack(format)
      muxer.start()
      started = true
      // The buffer is 64 KiB, or the track's maximum input size when that key exists and is
      // larger.
      val buffer = ByteBuffer.allocateDirect(
        maxOf(64 * 1024, try { format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) } catch (_: Exception) { 0 })
      )
      val info = MediaCodec.BufferInfo()
      // The first written sample's time is subtracted so the clip starts at zero; for example, a
      // first sample at 1,503,000 µs is written at 0.
      var zeroTime = -1L
      while (true) {
        val time = extractor.sampleTime
        // A negative time means end of stream; endUs is exclusive.
        if (time < 0 || time >= endUs) break
        if (time < startUs) {
          extractor.advance()
          continue
        }
        buffer.clear()
        val size = extractor.readSampleData(buffer, 0)
        if (size <= 0) break
        if (zeroTime < 0) zeroTime = time
        info.set(0, size, time - zeroTime, extractor.sampleFlags)
        muxer.writeSampleData(muxerTrack, buffer, info)
        extractor.advance()
      }
      // A range containing no samples fails instead of producing an empty clip.
      require(zeroTime >= 0) { "No samples in selected range" }
      muxer.stop()
      // Cleared so that finally does not stop the muxer again; after an earlier failure, finally
      // stops a started muxer and ignores any error before releasing it.
      started = false
      require(output.length() > 0) { "Empty clip output" }
    } finally {
      if (started) try { muxer?.stop() } catch (_: Exception) {}
      try { muxer?.release() } catch (_: Exception) {}
      extractor.release()
    }
  }
}
