/*
 * Plays against Robolectric's simulated media player and codec list. Each test sets the media
 * length and the events it schedules, advances time, and then checks the player's state, what the
 * listener recorded, the metrics and the trace. The tests cover URL type routing, decoder fallback
 * followed by a source switch, own-format playback, the controls, engine events, and the decoder
 * choice made from the cached verdict and the device blacklist.
 */
package com.garlenex.player

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.media.MediaPlayer
import android.os.Build
import android.view.Surface
import app.player.support.CodecMode
import app.player.support.HwDecoderVerifier
import com.garlenex.player.codec.DeviceCapabilityDetector
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.config.SdkConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    /**
     * The engine's IjkMediaPlayer; the !! fails the test if the engine does not have one yet.
     */
    private val GarlenexPlayer.ijk: IjkMediaPlayer get() = engine.player!!
    private fun GarlenexPlayer.trace() = getPlaybackTrace().map { it.event }
    /**
     * The headers value the player put into the format options; it is null when no headers were
     * passed.
     */
    private fun GarlenexPlayer.headers() = ijk.options[IjkMediaPlayer.OPT_CATEGORY_FORMAT]!!["headers"]

    /**
     * One test applies a blacklist config, and resetting to the defaults after each test stops it
     * from reaching later tests.
     */
    @After
    fun resetConfig() = ConfigManager.applyConfig(SdkConfig.DEFAULT)

    @Test
    fun playUrlRunsToCompletion() {
        media(3000)
        val player = GarlenexPlayer(app)
        val listener = RecordingListener().also(player::addListener)
        // A blank URL is rejected with code -1 before anything starts, so the state stays IDLE and
        // no state change is recorded.
        player.play(" ")
        assertEquals(listOf(-1 to "URL is empty"), listener.errors)
        assertEquals(PlayState.IDLE, player.state)

        player.play("http://media.test/video.mp4")
        idle(1000)
        // After 1 s the 3000 ms item has been prepared and is playing. The last progress report
        // carries the full 3000 ms duration and a position above zero.
        assertEquals(listOf(PlayState.PREPARING, PlayState.PLAYING), listener.states)
        assertEquals(3000L, listener.progress.last().second)
        assertTrue(listener.progress.last().first > 0)
        // Another 3 s takes playback past the end of the 3000 ms media, so COMPLETED is the last
        // state recorded.
        idle(3000)
        assertEquals(PlayState.COMPLETED, listener.states.last())
    }

    @Test
    fun playUrlWithOptionPicksThePathByType() {
        media(3000)
        val player = GarlenexPlayer(app)
        val option = PlayOption(headers = mapOf("Referer" to "http://site.test", "User-Agent" to "tv"))
        // first() returns a different play_ entry after each call, so each play must start a fresh
        // trace.
        val paths = listOf("a.m3u8", "b.mpd", "c.mp4?t=1", "d").map { url ->
            player.play("http://media.test/$url", option)
            player.trace().first { it.startsWith("play_") }
        }
        // A URL without an extension, such as d, takes the HLS path, and c.mp4?t=1 is direct
        // because the query is ignored.
        assertEquals(listOf("play_hls", "play_dash", "play_direct", "play_hls"), paths)
        // Headers become Name: value lines joined by CRLF, in the map's order.
        assertEquals("Referer: http://site.test\r\nUser-Agent: tv", player.headers())
        idle(500)
        assertEquals(PlayState.PLAYING, player.state)
    }

    @Test
    fun playSourceFallsBackToSoftwareThenSwitchesSourceThenFails() {
        // A fresh true hardware verdict starts the player on hardware decoding, so the first error
        // can still be handled by falling back to software.
        HwDecoderVerifier.cacheVerdict(app, true)
        // The error is scheduled on the media, so each new attempt meets it again. That drives the
        // sequence of software fallback, then source switch, then final failure.
        media(5000) { scheduleErrorAtOffset(1500, 1, 0) }
        val player = GarlenexPlayer(app)
        val listener = RecordingListener().also(player::addListener)
        val source = PlaySource(listOf("http://main.test/v.mp4", "http://backup.test/v.mp4"))
        player.play(source, PlayOption(mapOf("Cookie" to "sid=1"), startPosition = 1000, playbackSpeed = 1.5f))
        assertEquals("Cookie: sid=1", player.headers())
        idle(200)
        assertEquals(PlayState.PLAYING, player.state)
        // The start position of 1000 ms is applied, so playback does not begin at zero.
        assertTrue(player.currentPosition >= 1000)
        assertEquals(1.5f, player.ijk.speed)

        idle(1000)
        assertEquals(1, player.getMetricsSnapshot().decodeFallbackCount)
        assertEquals("software", player.getMetricsSnapshot().decodeMode)
        // A mediacodec option of 0 shows the engine was set up again without hardware decoding.
        assertEquals(0L, player.ijk.options[IjkMediaPlayer.OPT_CATEGORY_PLAYER]!!["mediacodec"])

        idle(2000)
        // The second error finds the fallback already used, so SourceHolder moves to the backup
        // URL and the headers from PlayOption travel with it.
        assertEquals(listOf("switch http://main.test/v.mp4 -> http://backup.test/v.mp4"), listener.events)
        assertEquals(1, player.getMetricsSnapshot().sourceSwitchCount)
        assertEquals("http://backup.test/v.mp4", source.currentUrl)
        assertEquals("Cookie: sid=1", player.headers())

        idle(2000)
        // With no URL left, the third error ends playback, and listeners get exactly one error
        // carrying code 1 and its detail.
        assertEquals(PlayState.ERROR, player.state)
        assertEquals(listOf(1 to "不明なエラー (code=1, detail=0)"), listener.errors)

        // A new play with a new option replaces the state, start position, speed and headers, even
        // after an ERROR.
        player.play(PlaySource(listOf("http://other.test/v.mp4", "http://other.test/backup.mp4")),
            PlayOption(mapOf("Referer" to "http://site.local"), startPosition = 1000, playbackSpeed = 2.0f))
        idle(200)
        assertEquals(PlayState.PLAYING, player.state)
        assertTrue(player.currentPosition >= 1000)
        assertEquals(2.0f, player.ijk.speed)
        assertEquals("Referer: http://site.local", player.headers())
        // A plain URL play drops the earlier headers and has no backup, so its error leads
        // straight to ERROR without adding a switch event.
        player.play("http://media.test/v.mp4")
        assertEquals(null, player.headers())
        idle(1700)
        assertEquals(PlayState.ERROR, player.state)
        assertEquals(1, listener.events.size)
    }

    @Test
    fun playOwnSourcePlaysAsGarlenexWithThePreferredCodec() {
        media(3000)
        // Adds one simulated 1920×1080 decoder for a MIME type, either hardware-accelerated or
        // software-only.
        fun decoder(mime: String, hardware: Boolean) = ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(mime).setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
            .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                .setColorFormats(intArrayOf()).build())
            .build())
        // AV1 exists only in software and HEVC in hardware, and the capability cache is cleared so
        // the detector sees this list. The expected codec is HEVC.
        decoder("video/av01", hardware = false)
        decoder("video/hevc", hardware = true)
        DeviceCapabilityDetector.clearCache()
        val player = GarlenexPlayer(app)
        player.playOwnSource("zqmf://movie/42", PlayOption.DEFAULT)
        val trace = player.getPlaybackTrace()
        // The zqmf scheme is rewritten to garlenex before the session starts, as the first trace
        // entry shows.
        assertEquals("url=garlenex://movie/42", trace.first().detail)
        assertEquals("codec=HEVC", trace.first { it.event == "play_own_source" }.detail)
        assertEquals(CodecMode.AUTO, player.decodeMode)
        idle(200)
        assertEquals(PlayState.PLAYING, player.state)
    }

    @Test
    fun controlsPauseResumeSeekSpeedAndRelease() {
        media(10_000)
        val player = GarlenexPlayer(app)
        val listener = RecordingListener().also(player::addListener)
        player.play("http://media.test/v.mp4")
        idle(1100)
        player.pause()
        // The position is captured right after pause and must not move during the second of idling
        // that follows.
        val pausedAt = player.currentPosition
        idle(1000)
        assertEquals(PlayState.PAUSED, player.state)
        assertEquals(pausedAt, player.currentPosition)
        player.resume()
        idle(1000)
        assertEquals(PlayState.PLAYING, player.state)
        assertTrue(player.currentPosition > pausedAt)
        player.seekTo(6000)
        idle()
        assertEquals(6000L, player.currentPosition)
        // Speed is kept within 0.5 to 3.0, so 4 becomes 3.0 and 0.2 becomes 0.5.
        player.setSpeed(4f)
        assertEquals(3.0f, player.ijk.speed)
        player.setSpeed(0.2f)
        assertEquals(0.5f, player.ijk.speed)
        // release closes the trace with session_end, goes back to IDLE and zeroes the duration.
        // PAUSED is the third recorded state, after PREPARING and PLAYING.
        player.release()
        assertEquals("session_end", player.trace().last())
        assertEquals(PlayState.IDLE, player.state)
        assertEquals(0L, player.duration)
        assertEquals(PlayState.PAUSED, listener.states[2])
    }

    @Test
    fun engineEventsReachListenersMetricsAndTrace() {
        // Schedules an info event at 100 ms, a video size report at 300 ms and a 300 ms buffer
        // underrun at 500 ms. The size is reported by calling the listener that the player
        // registered on the media player directly.
        media(5000) {
            scheduleInfoAtOffset(100, 10001, 0)
            scheduleBufferUnderrunAtOffset(500, 300)
            scheduleEventAtOffset(300) { mp, _ ->
                ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(mp, "mOnVideoSizeChangedListener")
                    .onVideoSizeChanged(mp, 1920, 1080)
            }
        }
        val player = GarlenexPlayer(app)
        val listener = RecordingListener().also(player::addListener)
        val view = GarlenexSurfaceView(app)
        player.bindView(view)
        player.play("http://media.test/v.mp4")
        val surface = Surface(SurfaceTexture(0))
        // A surface created after play still reaches the engine straight away.
        view.surfaceCreated(object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = surface })
        assertSame(surface, player.ijk.surface)

        // At 700 ms the underrun that began at 500 ms is still running, since it lasts until 800
        // ms, so the state is BUFFERING. By 1200 ms it has ended and playback is back in PLAYING.
        idle(700)
        assertEquals(PlayState.BUFFERING, player.state)
        idle(500)
        assertEquals(listOf(PlayState.PREPARING, PlayState.PLAYING, PlayState.BUFFERING, PlayState.PLAYING), listener.states)
        assertEquals(listOf("first frame", "size 1920x1080"), listener.events)
        player.switchQuality("720p")
        assertEquals("quality 720p", listener.events.last())

        val snapshot = player.getMetricsSnapshot()
        assertTrue(snapshot.firstFrameTimeMs > 0)
        // One stutter, lasting exactly the underrun's 300 ms.
        assertEquals(1, snapshot.stutterCount)
        assertEquals(300L, snapshot.totalStutterMs)
        assertEquals(0, snapshot.drmKeyFailCount)
        // retry_action entries are filtered out, and what remains shows buffering_start and
        // buffering_end around the underrun and quality_switch last.
        assertEquals(listOf("session_start", "prepared", "first_frame", "buffering_start", "buffering_end", "quality_switch"),
            player.trace().filter { it != "retry_action" })
        // Memory is compared against the player's own deviceConstraints, while the core count
        // comes from the runtime.
        val device = player.getDeviceInfo()
        assertEquals(Build.MODEL, device.model)
        assertEquals(player.deviceConstraints.totalMemoryMb, device.totalMemoryMb)
        assertEquals(Runtime.getRuntime().availableProcessors(), device.cpuCores)
    }

    @Test
    fun blacklistAndCachedVerdictChooseTheDecoder() {
        HwDecoderVerifier.cacheVerdict(app, true)
        assertEquals(CodecMode.AUTO, GarlenexPlayer(app).decodeMode)

        val prefs = app.getSharedPreferences("garlenex_hw_verify", 0)
        // Backdating the verdict's timestamp by 8 days means it is no longer accepted: the player
        // picks SOFTWARE and readCachedVerdict returns false.
        prefs.edit().putLong(HwDecoderVerifier.buildCacheKey() + "_ts", System.currentTimeMillis() - 8 * 86_400_000L).commit()
        val player = GarlenexPlayer(app)
        assertEquals(CodecMode.SOFTWARE, player.decodeMode)
        assertEquals(false, HwDecoderVerifier.readCachedVerdict(app))

        HwDecoderVerifier.cacheVerdict(app, true)
        // A config listing this device, even with a fresh true verdict, still gives SOFTWARE with
        // mediacodec at 0, and device_blacklisted is the first trace entry.
        ConfigManager.applyConfig(SdkConfig(deviceBlacklist = listOf(Build.DEVICE.uppercase())))
        val blacklisted = GarlenexPlayer(app)
        assertEquals(CodecMode.SOFTWARE, blacklisted.decodeMode)
        assertEquals(0L, blacklisted.ijk.options[IjkMediaPlayer.OPT_CATEGORY_PLAYER]!!["mediacodec"])
        assertEquals("device_blacklisted", blacklisted.trace().first())
    }
}
