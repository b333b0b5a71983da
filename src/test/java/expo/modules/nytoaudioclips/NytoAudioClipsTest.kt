/*
 * Tests the NytoAudioClips meter, duration and extract calls against a faked media stack. For one
 * 16-byte file, the Before step registers a mono 8 kHz AAC track. Its decoder copies input
 * straight to output, and the track holds 800 16-bit samples of 16384. The file also gets a
 * duration of 90 000 ms in its metadata.
 */
package expo.modules.nytoaudioclips

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.facebook.react.ReactHost
import com.taldavio.app.app
import com.taldavio.app.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class NytoAudioClipsTest {
  private lateinit var host: ReactHost
  private lateinit var recording: File
  private val source get() = Uri.fromFile(recording).toString()

  /** The device's media stack: one AAC track whose decoder gives 16-bit PCM at half scale. */
  @Before
  fun device() {
    host = startApp()
    recording = File(app.filesDir, "night.m4a").apply { writeBytes(ByteArray(16)) }
    val pcm = ByteBuffer.allocate(1_600).order(ByteOrder.nativeOrder())
    repeat(800) { pcm.putShort(16_384) }
    ShadowMediaExtractor.addTrack(
      DataSource.toDataSource(recording.absolutePath),
      MediaFormat.createAudioFormat("audio/mp4a-latm", 8_000, 1),
      pcm.array()
    )
    ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(1_600, 1_600) { input, output -> output.put(input) })
    ShadowMediaMetadataRetriever.addMetadata(recording.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "90000")
  }

  private fun clips(function: String, vararg args: Any?) = host.call("NytoAudioClips", function, *args).await()

  @Test
  fun meterGivesTheLevelOfEachFrame() {
    // The second level is about -6.02 dB, which is 20·log10(0.5) for samples at half of full
    // scale.
    val levels = clips("meterAsync", source, 0.0, 1_000.0).value as List<*>
    assertEquals(0.0, levels[0])
    assertEquals(-6.02, levels[1] as Double, 0.01)
    // Both calls reject with ERR_AUDIO_METER: a path with no registered track, and a 31-minute
    // span.
    assertEquals("ERR_AUDIO_METER", clips("meterAsync", "file:///etc/hosts", 0.0, 1_000.0).code)
    assertEquals("ERR_AUDIO_METER", clips("meterAsync", source, 0.0, 31.0 * 60_000.0).code)
  }

  @Test
  fun durationIsTheRecordingsLength() {
    assertEquals(90_000.0, clips("durationAsync", source).value)
    assertEquals("ERR_AUDIO_DURATION", clips("durationAsync", "$source.gone").code)
    // 57 600 001 ms is one millisecond over 16 hours, and the call rejects it.
    ShadowMediaMetadataRetriever.addMetadata(recording.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "57600001")
    assertEquals("ERR_AUDIO_DURATION", clips("durationAsync", source).code)
  }

  @Test
  fun extractWritesEveryClipOrNone() {
    val uris = clips("extractAsync", source, listOf(0.0), listOf(1_000.0)).value as List<*>
    val clip = File(Uri.parse(uris.single() as String).path!!)
    assertEquals(File(app.filesDir, "nyto-night-clips"), clip.parentFile)
    assertTrue(clip.name.endsWith(".m4a") && clip.length() > 0)
    clip.delete()
    // The second clip spans 31 s. The whole call rejects, and not even the first clip's file is
    // left behind, so the clips folder ends empty.
    assertEquals("ERR_AUDIO_CLIP", clips("extractAsync", source, listOf(0.0, 0.0), listOf(1_000.0, 31_000.0)).code)
    assertEquals(emptyList<File>(), clip.parentFile!!.listFiles()!!.toList())
  }
}
