/*
 * Holds the shape of a playback metrics snapshot, which MetricsReporter.encode writes field by
 * field into JSON.
 */
package com.garlenex.player.monitor

class PlaybackMetrics {

    /**
     * Every field defaults to zero except decodeMode, which defaults to "hardware", so an empty
     * Snapshot still encodes.
     */
    data class Snapshot(
        val firstFrameTimeMs: Long = 0,
        val stutterCount: Int = 0,
        val totalStutterMs: Long = 0,
        val totalSegments: Int = 0,
        val successSegments: Int = 0,
        val avgDownloadSpeedBps: Long = 0,
        val sourceSwitchCount: Int = 0,
        val p2pHitCount: Int = 0,
        val p2pSavedBytes: Long = 0,
        val avgDrmKeyLatencyMs: Long = 0,
        val drmKeyFailCount: Int = 0,
        val decodeMode: String = "hardware",
        val decodeFallbackCount: Int = 0,
        val noiseBandwidthBytes: Long = 0,
    )
}
