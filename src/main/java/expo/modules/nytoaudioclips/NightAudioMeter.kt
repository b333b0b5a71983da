/*
 * Decodes the first audio track of a file between startMs and endMs into a loudness envelope. read
 * drives a MediaExtractor and a MediaCodec decoder in one loop, feeding compressed samples in and
 * handing each decoded PCM buffer, with the current output format, to FrameMeter. FrameMeter
 * groups samples into 100 ms buckets on multiples of 100 ms. As each bucket closes, it appends the
 * bucket's start time in milliseconds, then its RMS level in dBFS, so the result alternates time
 * and level. A 10 second wall-clock deadline bounds the whole decode.
 */
package expo.modules.nytoaudioclips

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal object NightAudioMeter {
  private const val FRAME_US = 100_000L
  private const val DECODE_TIMEOUT_MS = 10_000L

  @Throws(IOException::class)
  fun read(source: File, startMs: Long, endMs: Long): List<Double> {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    try {
      extractor.setDataSource(source.absolutePath)
      var trackIndex = -1
      for (index in 0 until extractor.trackCount) {
        if (extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
          trackIndex = index
          break
        }
      }
      if (trackIndex < 0) error("No audio track")
      var format: MediaFormat = extractor.getTrackFormat(trackIndex)
      val mime = requireNotNull(format.getString(MediaFormat.KEY_MIME))
      extractor.selectTrack(trackIndex)
      val startUs = startMs * 1_000
      val endUs = endMs * 1_000
      // Seeking to the preceding sync sample gives the decoder a decodable starting point; output
      // before startUs is dropped later by FrameMeter.
      extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      codec = MediaCodec.createDecoderByType(mime)
      codec.configure(format, null, null, 0)
      codec.start()
      val meter = FrameMeter(startUs, endUs)
      val info = MediaCodec.BufferInfo()
      val deadline = SystemClock.elapsedRealtime() + DECODE_TIMEOUT_MS
      var inputDone = false
      while (true) {
        // The deadline spans the whole loop, so a decoder that stalls before end of stream throws
        // instead of hanging.
        if (SystemClock.elapsedRealtime() >= deadline) error("Audio metering timed out")
        if (!inputDone) {
          // Each dequeue waits at most 10 ms, since the timeout is in microseconds.
          val inputIndex = codec.dequeueInputBuffer(10_000)
          if (inputIndex >= 0) {
            val sampleTime = extractor.sampleTime
            // Input stops once the extractor runs out of samples or reaches endUs. The
            // end-of-stream flag lets the decoder drain what it still holds, so the output branch
            // can break.
            if (sampleTime < 0 || sampleTime >= endUs) {
              codec.queueInputBuffer(
                inputIndex,
                0,
                0,
                endUs,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
              )
              inputDone = true
            } else {
              val input = requireNotNull(codec.getInputBuffer(inputIndex))
              input.clear()
              val size = extractor.readSampleData(input, 0)
              if (size < 0) {
                codec.queueInputBuffer(
                  inputIndex,
                  0,
                  0,
                  sampleTime,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )
                inputDone = true
              } else {
                codec.queueInputBuffer(inputIndex, 0, size, sampleTime, extractor.sampleFlags)
                extractor.advance()
              }
            }
          }
        }
        val outputIndex = codec.dequeueOutputBuffer(info, 10_000)
        when {
          // The decoded PCM format can differ from the track format, so later buffers are metered
          // with the updated one.
          outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> format = codec.outputFormat
          outputIndex >= 0 -> {
            if (info.size > 0) meter.add(requireNotNull(codec.getOutputBuffer(outputIndex)), info, format)
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              codec.releaseOutputBuffer(outputIndex, false)
              break
            }
            codec.releaseOutputBuffer(outputIndex, false)
          }
        }
      }
      return meter.finish()
    } finally {
      // A failing stop is swallowed so that codec and extractor release still run.
      codec?.let {
        try { it.stop() } catch (_: Exception) {}
        it.release()
      }
      extractor.release()
    }
  }

  private class FrameMeter(
    private val startUs: Long,
    private val endUs: Long
  ) {
    private val out = mutableListOf<Double>()
    /**
     * Start of the current bucket in µs; -1 until the first in-range sample arrives.
     */
    private var frame = -1L
    private var energy = 0.0
    private var count = 0

    fun add(buffer: ByteBuffer, info: MediaCodec.BufferInfo, format: MediaFormat) {
      val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      require(sampleRate in 8_000..192_000 && channels in 1..8) { "Unsupported audio format" }
      val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
        format.getInteger(MediaFormat.KEY_PCM_ENCODING)
      } else AudioFormat.ENCODING_PCM_16BIT
      require(encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT) {
        "Unsupported PCM encoding"
      }
      val bytesPerSample = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
      // Only whole frames are read. A 4098-byte buffer of 16-bit stereo gives 4098 / 4 = 1024
      // frames, and the limit cuts off the trailing 2 bytes.
      val frames = info.size / (bytesPerSample * channels)
      // Duplicating leaves the codec buffer's own position and limit untouched; PCM is read in
      // native byte order.
      val data = buffer.duplicate().order(ByteOrder.nativeOrder())
      data.position(info.offset)
      data.limit(info.offset + frames * channels * bytesPerSample)
      for (index in 0 until frames) {
        var value = 0.0
        repeat(channels) {
          val sample = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            data.float.toDouble()
          } else data.short / 32768.0
          value += sample * sample
        }
        // Frame time is derived from the buffer timestamp: at 48000 Hz, frame 4800 lies 100_000 µs
        // after it.
        val pts = info.presentationTimeUs + index * 1_000_000L / sampleRate
        // The skip comes after the channel reads, so the buffer position stays on the next frame.
        if (pts < startUs || pts >= endUs) continue
        // Rounds down to a 100 ms bucket: pts 1_234_567 µs falls in bucket 1_200_000, reported as
        // 1200.0 ms. Buckets follow absolute time, so the first and last may cover only part of
        // the range.
        val next = pts / FRAME_US * FRAME_US
        if (frame >= 0 && next != frame) flush()
        frame = next
        // Each frame adds its mean square over channels, so the bucket RMS does not grow with
        // channel count.
        energy += value / channels
        count++
      }
    }

    private fun flush() {
      if (frame >= 0 && count > 0) {
        val rms = sqrt(energy / count)
        out.add(frame / 1_000.0)
        // Level is 20·log10(rms), clamped to -90..0 dB. An rms of 0.5 gives about -6.02, silence
        // gives -90, and float samples above full scale clip at 0.
        out.add(if (rms <= 0.0) -90.0 else max(-90.0, min(0.0, 20.0 * log10(rms))))
      }
      energy = 0.0
      count = 0
    }

    fun finish(): List<Double> {
      // Emits the last open bucket; if no sample fell in range, the list stays empty.
      flush()
      return out
    }
  }
}
