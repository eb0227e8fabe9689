/*
 * Turns a playback metrics snapshot into a JSON payload and sends it through an injected uploader,
 * handing failed payloads to a retry store. A later flush re-sends whatever the pending reader
 * returns, in order, and clears the store only after every pending payload uploads.
 */
package com.garlenex.player.monitor

import org.json.JSONObject

/**
 * The uploader returns true on success; the storage hooks default to no-ops, so without them a
 * failed report is dropped.
 */
class MetricsReporter(
    private val uploader: (payload: String) -> Boolean,
    private val retryStore: (payload: String) -> Unit = {},
    private val pendingReader: () -> List<String> = { emptyList() },
    private val pendingClearer: () -> Unit = {},
) {

    companion object {
        // Serializes a snapshot together with the report context into a single payload
        fun encode(
            snapshot: PlaybackMetrics.Snapshot,
            sdkVersion: String,
            deviceModel: String,
            anonymousId: String,
        ): String {
            val json = JSONObject()
            json.put("sdkVersion", sdkVersion)
            json.put("deviceModel", deviceModel)
            json.put("anonymousId", anonymousId)
            json.put("firstFrameTimeMs", snapshot.firstFrameTimeMs)
            json.put("stutterCount", snapshot.stutterCount)
            json.put("totalStutterMs", snapshot.totalStutterMs)
            json.put("totalSegments", snapshot.totalSegments)
            json.put("successSegments", snapshot.successSegments)
            json.put("avgDownloadSpeedBps", snapshot.avgDownloadSpeedBps)
            json.put("sourceSwitchCount", snapshot.sourceSwitchCount)
            json.put("p2pHitCount", snapshot.p2pHitCount)
            json.put("p2pSavedBytes", snapshot.p2pSavedBytes)
            json.put("avgDrmKeyLatencyMs", snapshot.avgDrmKeyLatencyMs)
            json.put("drmKeyFailCount", snapshot.drmKeyFailCount)
            json.put("decodeMode", snapshot.decodeMode)
            json.put("decodeFallbackCount", snapshot.decodeFallbackCount)
            json.put("noiseBandwidthBytes", snapshot.noiseBandwidthBytes)
            return json.toString()
        }
    }

    fun report(snapshot: PlaybackMetrics.Snapshot, sdkVersion: String, deviceModel: String, anonymousId: String = "") {
        val payload = encode(snapshot, sdkVersion, deviceModel, anonymousId)
        // An exception from the uploader counts as a failure, so the payload goes to the retry
        // store instead of propagating.
        val ok = try { uploader(payload) } catch (e: Exception) { false }
        if (!ok) {
            retryStore(payload)
        }
    }

    fun flushPendingReports() {
        val pending = pendingReader()
        if (pending.isEmpty()) return
        for (payload in pending) {
            val ok = try { uploader(payload) } catch (e: Exception) { false }
            // Stops at the first failure and leaves the store untouched, so the next flush starts
            // again from the first pending payload.
            if (!ok) return
        }
        pendingClearer()
    }
}
