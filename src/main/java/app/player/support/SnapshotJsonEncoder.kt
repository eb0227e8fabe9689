/*
 * Builds a flat JSON object by hand from a metrics snapshot plus three caller-supplied strings.
 * Only those three strings pass through escape; numeric snapshot fields are written as their plain
 * toString values, in a fixed field order.
 */
package app.player.support

import com.garlenex.player.monitor.PlaybackMetrics.Snapshot

/**
 * 工具类：SnapshotJsonEncoder
 * 作用：将 PlaybackMetrics.Snapshot 转换为 JSON 字符串
 */
internal object SnapshotJsonEncoder {

    fun encode(
        snapshot: Snapshot,
        sdkVersion: String,
        deviceModel: String,
        anonymousId: String
    ): String {
        return buildString {
            append("{")
            append("\"sdkVersion\":\"${escape(sdkVersion)}\",")
            append("\"deviceModel\":\"${escape(deviceModel)}\",")
            append("\"anonymousId\":\"${escape(anonymousId)}\",")
            // The wall-clock time at encoding, not a value taken from the snapshot.
            append("\"timestamp\":${System.currentTimeMillis()},")
            append("\"firstFrameTimeMs\":${snapshot.firstFrameTimeMs},")
            append("\"stutterCount\":${snapshot.stutterCount},")
            append("\"totalStutterMs\":${snapshot.totalStutterMs},")
            append("\"totalSegments\":${snapshot.totalSegments},")
            append("\"successSegments\":${snapshot.successSegments},")
            append("\"avgDownloadSpeedBps\":${snapshot.avgDownloadSpeedBps},")
            append("\"sourceSwitchCount\":${snapshot.sourceSwitchCount},")
            append("\"p2pHitCount\":${snapshot.p2pHitCount},")
            append("\"p2pSavedBytes\":${snapshot.p2pSavedBytes},")
            append("\"avgDrmKeyLatencyMs\":${snapshot.avgDrmKeyLatencyMs},")
            append("\"drmKeyFailCount\":${snapshot.drmKeyFailCount},")
            append("\"decodeMode\":\"${snapshot.decodeMode}\",")
            append("\"decodeFallbackCount\":${snapshot.decodeFallbackCount},")
            // Last field, so it has no trailing comma and the object stays valid JSON.
            append("\"noiseBandwidthBytes\":${snapshot.noiseBandwidthBytes}")
            append("}")
        }
    }

    /** 转义 JSON 字符串值中的引号、反斜杠和控制字符 */
    private fun escape(value: String): String = buildString {
        for (c in value) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c < ' ' -> append(String.format("\\u%04x", c.code))
                else -> append(c)
            }
        }
    }
}
