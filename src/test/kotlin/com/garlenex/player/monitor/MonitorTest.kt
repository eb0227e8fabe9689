/*
 * Plain JVM tests of MetricsReporter and PlaybackTracer. The reporter is built from four lambdas:
 * upload, store, read pending and clear pending, all over in-memory lists. The upload lambda is
 * swapped between steps to simulate success, refusal and an exception.
 */
package com.garlenex.player.monitor

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

class MonitorTest {
    private val sent = mutableListOf<String>()
    private val pending = mutableListOf<String>()
    private var upload: (String) -> Boolean = { sent += it; true }
    private val reporter = MetricsReporter({ upload(it) }, { pending += it }, { pending.toList() }, { pending.clear() })

    @Test
    fun reportUploadsOrStoresAndFlushSendsInOrderUntilAFailure() {
        val snapshot = PlaybackMetrics.Snapshot(stutterCount = 2, decodeMode = "software")
        reporter.report(snapshot, "0.1.0", "Pixel", "anon")
        // A successful upload sends exactly the encode() text and stores nothing.
        assertEquals(listOf(MetricsReporter.encode(snapshot, "0.1.0", "Pixel", "anon")), sent)
        assertEquals(true, sent[0].contains("\"stutterCount\":2") && sent[0].contains("\"decodeMode\":\"software\""))

        upload = { false }
        reporter.report(PlaybackMetrics.Snapshot(stutterCount = 3), "0.1.0", "Pixel")
        upload = { throw IllegalStateException("offline") }
        reporter.report(PlaybackMetrics.Snapshot(stutterCount = 4), "0.1.0", "Pixel")
        upload = { false }
        reporter.report(PlaybackMetrics.Snapshot(stutterCount = 5), "0.1.0", "Pixel")
        // A false result and a thrown exception both store the report, so three are pending.
        assertEquals(3, pending.size)

        sent.clear()
        // Accepts only the first upload. The flush stops after the second send, and pending still
        // holds all three, so a partial flush clears nothing and the accepted report will be sent
        // again.
        upload = { sent += it; sent.size < 2 }
        reporter.flushPendingReports()
        assertEquals(3, pending.size)
        assertEquals(pending.take(2), sent)

        sent.clear()
        upload = { sent += it; true }
        reporter.flushPendingReports()
        // A full flush sends the reports in stored order, then clears them.
        assertEquals(listOf(3, 4, 5), sent.map { it.substringAfter("\"stutterCount\":").substringBefore(",").toInt() })
        assertEquals(emptyList<String>(), pending)
    }

    @Test
    fun tracerKeepsOneCappedSessionAndEscapesQuotesAndControlCharacters() {
        // A cap of 3 keeps only the newest three entries, and startSession drops the earlier
        // session's log.
        val tracer = PlaybackTracer(maxEntries = 3)
        tracer.startSession("http://a.test")
        tracer.log("old")
        tracer.startSession("http://b.test")
        tracer.log("one")
        tracer.log("two", "say \"hi\"")
        tracer.log("three")
        assertEquals(listOf("one", "two", "three"), tracer.getSessionLog().map { it.event })
        assertEquals(true, tracer.toJson().contains(""""event":"two","detail":"say \"hi\"""""))
        tracer.log("error", "C:\\media\n\tfailed")
        // Backslash, newline and tab must survive a JSON round trip. Index 2 is this entry because
        // the cap has already dropped "one".
        assertEquals("C:\\media\n\tfailed", JSONArray(tracer.toJson()).getJSONObject(2).getString("detail"))
    }
}
