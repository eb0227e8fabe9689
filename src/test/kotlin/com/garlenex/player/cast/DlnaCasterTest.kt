/*
 * Tests DlnaCaster against a local MediaRendererStandIn HTTP server that records each SOAP action
 * posted to it. It covers SSDP reply parsing, the action each call sends, and two cases where
 * nothing may reach the renderer. After each call the test waits for the recorded count to grow
 * before making the next call, so the expected list also fixes the order.
 */
package com.garlenex.player.cast

import com.garlenex.player.app
import dlna.MediaRendererStandIn
import dlna.MediaRendererStandIn.SoapAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DlnaCasterTest {
    private val caster = DlnaCaster(app)

    private fun MediaRendererStandIn.awaitActions(count: Int) {
        // Polls every 10 ms and returns quietly after 5 s, so a missing action shows up as a
        // mismatch in the final assertEquals.
        val deadline = System.currentTimeMillis() + 5000
        while (actions.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun parseResponseReadsLocationAndUsn() {
        val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nlocation: http://127.0.0.1:8080/d.xml\r\nUSN: uuid:tv::urn:x\r\n\r\n"
        // Headers match whatever their case ("location" vs "USN"), and the name defaults to "DLNA
        // Device". The next line shows that a reply without USN gives null.
        assertEquals(DlnaDevice("DLNA Device", "uuid:tv::urn:x", "http://127.0.0.1:8080/d.xml"), caster.parseResponse(reply))
        assertNull(caster.parseResponse("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:8080/d.xml\r\n\r\n"))
    }

    @Test
    fun castAndControlsSendTheirSoapActions() = MediaRendererStandIn().use { renderer ->
        caster.cast(DlnaDevice("TV", renderer.usn, renderer.location), "http://media.test/v.mp4?a=1&b=<2>")
        // cast alone sends two actions, SetAVTransportURI then Play. The URL's & < > must arrive
        // XML-escaped in CurrentURI.
        renderer.awaitActions(2)
        caster.pause(); renderer.awaitActions(3)
        caster.resume(); renderer.awaitActions(4)
        // 3,725,400 ms is 1 h 2 min 5.4 s, so the REL_TIME target 01:02:05 drops the fraction of a
        // second.
        caster.seekTo(3_725_400); renderer.awaitActions(5)
        caster.stop(); renderer.awaitActions(6)
        assertEquals(listOf(
            SoapAction("SetAVTransportURI", mapOf("InstanceID" to "0", "CurrentURI" to "http://media.test/v.mp4?a=1&amp;b=&lt;2&gt;", "CurrentURIMetaData" to "")),
            SoapAction("Play", mapOf("InstanceID" to "0", "Speed" to "1")),
            SoapAction("Pause", mapOf("InstanceID" to "0")),
            SoapAction("Play", mapOf("InstanceID" to "0", "Speed" to "1")),
            SoapAction("Seek", mapOf("InstanceID" to "0", "Unit" to "REL_TIME", "Target" to "01:02:05")),
            SoapAction("Stop", mapOf("InstanceID" to "0")),
        ), renderer.actions)
    }

    @Test
    fun aDeviceWithoutAvTransportGetsNoAction() = MediaRendererStandIn(withAvTransport = false).use { renderer ->
        assertNull(caster.fetchControlUrl(renderer.location))
        caster.cast(DlnaDevice("Speaker", renderer.usn, renderer.location), "http://media.test/v.mp4")
        Thread.sleep(300)
        assertEquals(emptyList<SoapAction>(), renderer.actions)
    }

    @Test
    fun aCastStoppedWhileItsUrlResolvesIsNotStarted() = MediaRendererStandIn().use { renderer ->
        caster.cast(DlnaDevice("TV", renderer.usn, renderer.location), "http://media.test/v.mp4")
        // A stop issued before the control URL has been fetched must keep the cast from starting.
        // The later pause must send nothing either.
        caster.stop()
        Thread.sleep(300)
        caster.pause()
        Thread.sleep(100)
        assertEquals(emptyList<SoapAction>(), renderer.actions)
    }
}
