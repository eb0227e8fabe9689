/*
 * Runs GarlenexSDK and RemoteConfigFetcher against a loopback HTTP server. One path serves the
 * payload with its hex HMAC-SHA256 under the test key; the other serves it with 64 '0' characters
 * as the signature. The tests check four things: the signed config is applied; the forged one is
 * fetched but leaves version "0" and p2p off; polling stops after shutdown; and ConfigManager
 * reads its local cache at init and writes each applied config. tearDown resets the SDK, the
 * server and ConfigManager, whose state would otherwise carry into the next test.
 */
package com.garlenex.player.config

import app.player.support.ByteHexFormatter
import com.garlenex.player.GarlenexSDK
import com.garlenex.player.idle
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val key = "config-secret".toByteArray()
    private val payload = """{"configVersion":"7","abrSafetyFactor":0.5,"deviceBlacklist":["Pixel"],"featureFlags":{"p2p":true}}"""
    private val signature = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        // The MAC covers exactly the payload text the server embeds, so both must keep the same
        // bytes. Each byte is rendered by ByteHexFormatter and the results are joined.
        doFinal(payload.toByteArray()).joinToString("", transform = ByteHexFormatter)
    }
    /**
     * Counts requests answered on either path. Tests use it to wait for fetches and to prove
     * polling has stopped.
     */
    private val hits = AtomicInteger()
    /**
     * Port 0 takes any free port, and base reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/good.json") { it.reply("""{"signature":"$signature","payload":$payload}""") }
        createContext("/forged.json") { it.reply("""{"signature":"${"0".repeat(64)}","payload":$payload}""") }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    private fun com.sun.net.httpserver.HttpExchange.reply(body: String) {
        hits.incrementAndGet()
        // The length is counted in chars, which equals the byte count only while the body is
        // ASCII.
        sendResponseHeaders(200, body.length.toLong())
        responseBody.use { it.write(body.toByteArray()) }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        // Idles between checks so results posted to the main looper get applied. It gives up after
        // 5 s and leaves the failure to the next assertion.
        while (!condition() && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
    }

    @After
    fun tearDown() {
        GarlenexSDK.shutdown()
        server.stop(0)
        // Clears the cache hooks and reapplies SdkConfig.DEFAULT so no config leaks into the next
        // test.
        ConfigManager.initLocalCache({ null }, {})
        ConfigManager.applyConfig(SdkConfig.DEFAULT)
    }

    @Test
    fun initFetchesVerifiesAndAppliesTheRemoteConfig() {
        GarlenexSDK.init(SdkConfig(configUrl = "$base/good.json", signingKey = key))
        waitFor { GarlenexSDK.getConfig().configVersion == "7" }
        val config = GarlenexSDK.getConfig()
        assertEquals("7", config.configVersion)
        assertEquals(0.5f, config.abrSafetyFactor)
        assertEquals(listOf("Pixel"), config.deviceBlacklist)
        assertTrue(GarlenexSDK.isFeatureEnabled("p2p"))

        GarlenexSDK.init(SdkConfig(configUrl = "$base/forged.json", signingKey = key))
        waitFor { hits.get() == 2 }
        // The extra wait and idle let a late apply or a second request show up; the count must
        // still be exactly 2.
        Thread.sleep(100); idle()
        assertEquals(2, hits.get())
        assertEquals("0", GarlenexSDK.getConfig().configVersion)
        assertFalse(GarlenexSDK.isFeatureEnabled("p2p"))
    }

    @Test
    fun fetchOnceHandsTheParsedConfigAndShutdownStopsPolling() {
        val fetcher = RemoteConfigFetcher("$base/good.json", key, refreshIntervalMs = 50)
        var fetched: SdkConfig? = null
        fetcher.fetchOnce { fetched = it }
        waitFor { fetched != null }
        assertEquals(mapOf("p2p" to true), fetched!!.featureFlags)

        fetcher.startPeriodicFetch()
        // With a 50 ms interval, three hits mean the periodic fetch ran at least twice after
        // fetchOnce.
        waitFor { hits.get() >= 3 }
        fetcher.stopPeriodicFetch()
        fetcher.shutdown()
        // The first 100 ms absorbs a request already in flight. After that, no request may arrive
        // in the next 200 ms.
        Thread.sleep(100)
        val after = hits.get()
        Thread.sleep(200)
        assertEquals(after, hits.get())
    }

    @Test
    fun localCacheIsReadAtStartAndWrittenOnApply() {
        val cached = SdkConfig(configVersion = "cached")
        val written = mutableListOf<SdkConfig>()
        ConfigManager.initLocalCache({ cached }, { written += it })
        // initLocalCache installs the cached instance itself, not an equal copy.
        assertSame(cached, GarlenexSDK.getConfig())
        val next = SdkConfig(configVersion = "next")
        ConfigManager.applyConfig(next)
        // Each applyConfig hands the new config to the writer once.
        assertEquals(listOf(next), written)
    }
}
