/*
 * Shared Robolectric helpers for the player tests. idle() advances the main looper's clock.
 * media() makes every ShadowMediaPlayer data source a clip of one length that prepares after 100
 * ms, so a test calls media() before play() and then idles past that delay. RecordingListener
 * appends each callback to a list so tests can assert the order of what a player reported.
 */
package com.garlenex.player

import android.os.Looper
import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * Read on each access, so it returns the application of whichever test is running.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper and its clock forward. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Every data source is media of this length, prepared after 100 ms; events may be added to it. */
fun media(durationMs: Int, setup: ShadowMediaPlayer.MediaInfo.(url: String) -> Unit = {}) {
    // Replaces any earlier provider. The setup block receives the source as a string, so events
    // can differ per URL.
    ShadowMediaPlayer.setMediaInfoProvider { source ->
        ShadowMediaPlayer.MediaInfo(durationMs, 100).apply { setup(source.toString()) }
    }
}

/** Records what a player reports. */
class RecordingListener : GarlenexPlayerListener {
    val states = mutableListOf<PlayState>()
    val progress = mutableListOf<Pair<Long, Long>>()
    val errors = mutableListOf<Pair<Int, String>>()
    val events = mutableListOf<String>()
    override fun onStateChanged(state: PlayState) { states += state }
    override fun onProgress(currentMs: Long, totalMs: Long) { progress += currentMs to totalMs }
    override fun onBuffering(percent: Int) { events += "buffering $percent" }
    override fun onError(code: Int, message: String) { errors += code to message }
    override fun onFirstFrameRendered() { events += "first frame" }
    override fun onVideoSizeChanged(width: Int, height: Int) { events += "size ${width}x$height" }
    override fun onQualityChanged(quality: String) { events += "quality $quality" }
    override fun onSourceSwitched(from: String, to: String) { events += "switch $from -> $to" }
    /**
     * Skipped segments are not recorded.
     */
    override fun onSegmentSkipped(index: Int) {}
}
