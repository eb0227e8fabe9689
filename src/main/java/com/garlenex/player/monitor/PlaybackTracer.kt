/*
 * Keeps a bounded in-memory log of playback events for one session and exports it as JSON.
 * startSession clears the list and sets a new id, log appends and evicts the oldest entry when the
 * list is full, and endSession adds a closing marker.
 */
package com.garlenex.player.monitor

import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 播放过程追踪器 — 记录播放的每一步事件。
 *
 * 用法：
 * 1. 播放开始时 startSession(url)
 * 2. 关键节点调用 log("event", detail)
 * 3. 播放结束时 endSession()
 * 4. 需要时调用 getSessionLog() 获取完整日志
 */
class PlaybackTracer(
    private val maxEntries: Int = 500
) {
    private val entries = CopyOnWriteArrayList<TraceEntry>()
    var sessionId: String = ""
        private set

    fun startSession(url: String): String {
        // Takes the first 8 characters of a random UUID.
        sessionId = UUID.randomUUID().toString().take(8)
        entries.clear()
        log("session_start", "url=$url")
        return sessionId
    }

    fun log(event: String, detail: String = "") {
        if (entries.size >= maxEntries) {
            // Drops the oldest entry first, so with maxEntries 500 the 501st call still leaves 500
            // entries.
            entries.removeAt(0)
        }
        entries.add(TraceEntry(event = event, detail = detail))
    }

    fun endSession() {
        log("session_end")
    }

    /** 获取本次会话日志的快照 */
    fun getSessionLog(): List<TraceEntry> = entries.toList()

    /** 将会话日志导出为 JSON */
    fun toJson(): String {
        val sb = StringBuilder("[")
        for ((i, e) in entries.withIndex()) {
            if (i > 0) sb.append(",")
            sb.append("""{"ts":${e.timestamp},"event":${JSONObject.quote(e.event)},"detail":${JSONObject.quote(e.detail)}}""")
        }
        sb.append("]")
        return sb.toString()
    }
}
