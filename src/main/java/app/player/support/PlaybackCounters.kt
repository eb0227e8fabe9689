/*
 * Holds per-session playback metrics as atomics, so counters can be bumped from different threads
 * without losing updates. The record methods update related counters together, and reset zeroes
 * every atomic field between sessions.
 */
package app.player.support

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// 类：PlaybackCounters
// 作用：Player Metrics 子计数器集合
internal class PlaybackCounters {
    val firstFrameTimeMs = AtomicLong(0L)
    val stutterCount = AtomicInteger(0)
    val totalStutterMs = AtomicLong(0L)
    val totalSegments = AtomicInteger(0)
    val successSegments = AtomicInteger(0)
    val totalDownloadSpeedBps = AtomicLong(0L)
    val sourceSwitchCount = AtomicInteger(0)
    val p2pHitCount = AtomicInteger(0)
    val sourceFailCount = AtomicInteger(0)
    val p2pSavedBytes = AtomicLong(0L)
    val totalDrmKeyLatencyMs = AtomicLong(0L)
    val drmKeyFailCount = AtomicInteger(0)
    val bufferingCount = AtomicInteger(0)
    val downloadSampleCount = AtomicInteger(0)
    /**
     * Starts as "hardware"; switchToSoftwareDecode is the only shown change, and reset leaves it
     * as it is.
     */
    @Volatile var decodeMode = "hardware"
    val decodeFallbackCount = AtomicInteger(0)
    val noiseBandwidthBytes = AtomicLong(0L)

    fun switchToSoftwareDecode() { decodeMode = "software" }
    fun setFirstFrameTimeMs(timeMs: Long) { firstFrameTimeMs.set(timeMs) }
    /**
     * Count and total move together: recordStutter(200) then recordStutter(400) give stutterCount
     * 2 and totalStutterMs 600.
     */
    fun recordStutter(durationMs: Long) {
        stutterCount.incrementAndGet()
        totalStutterMs.addAndGet(durationMs)
    }
    fun recordP2pHit() { p2pHitCount.incrementAndGet() }
    /**
     * A buffering event also counts as a stutter: recordBuffering(300) adds 1 to bufferingCount, 1
     * to stutterCount and 300 to totalStutterMs.
     */
    fun recordBuffering(durationMs: Long) {
        bufferingCount.incrementAndGet()
        recordStutter(durationMs)
    }
    fun recordSourceSwitch() { sourceSwitchCount.incrementAndGet() }

    fun recordDecodeFallback() { decodeFallbackCount.incrementAndGet() }

    /**
     * Each field is zeroed on its own, not in one atomic step, so a concurrent reader can see some
     * counters cleared and others not.
     */
    fun reset() {
        firstFrameTimeMs.set(0L); stutterCount.set(0); totalStutterMs.set(0L)
        totalSegments.set(0); successSegments.set(0); totalDownloadSpeedBps.set(0L)
        sourceSwitchCount.set(0); p2pHitCount.set(0); sourceFailCount.set(0)
        p2pSavedBytes.set(0L); totalDrmKeyLatencyMs.set(0L); drmKeyFailCount.set(0)
        bufferingCount.set(0); decodeFallbackCount.set(0); noiseBandwidthBytes.set(0L)
        downloadSampleCount.set(0)
    }
}
