/*
 * Tests preloading against a local HTTP server. One route returns 600 000 bytes of value 7 with a
 * fixed length. The other sends 16 KiB and then keeps its chunked response open for 2.5 s.
 * Downloads run off the test thread, so each test polls the cache directory, for up to 5 s, for
 * files whose names start with preload_.
 */
package app.player.support

import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.app
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PreloadTest {
    /**
     * Port 0 on the loopback address lets the system pick a free port, which base then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/big.mp4") { ex ->
            ex.sendResponseHeaders(200, 600_000)
            ex.responseBody.use { it.write(ByteArray(600_000) { 7 }) }
        }
        createContext("/slow.mp4") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                out.write(ByteArray(16_384)); out.flush()
                Thread.sleep(2500)
            }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * Only preload_ files count, and a directory that does not exist yields an empty list instead
     * of null.
     */
    private fun File.preloaded() = listFiles { f -> f.name.startsWith("preload_") }.orEmpty().toList()

    /**
     * Polls every 20 ms and just returns after 5 s, leaving the assertions that follow to report a
     * failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun preloadFetchesIntoTheCacheDirectory() {
        val player = GarlenexPlayer(app)
        player.preload("$base/big.mp4")
        val dir = File(app.cacheDir, "garlenex_preload")
        waitFor { dir.preloaded().any { it.length() == 600_000L } }
        val file = dir.preloaded().single()
        // The expected name is preload_, then the URL's String.hashCode in hex, then .mp4. It
        // changes with the server port, so the test works it out the same way rather than
        // hard-coding it.
        assertEquals("preload_${"$base/big.mp4".hashCode().toString(16)}.mp4", file.name)
        assertArrayEquals(ByteArray(600_000) { 7 }, file.readBytes())
        // The final trace entry describes the preload, giving its URL first and then a segments
        // count.
        assertTrue(player.getPlaybackTrace().last().detail.startsWith("url=$base/big.mp4, segments="))
    }

    @Test
    fun trimCacheEvictsTheOldestFirst() {
        val dir = File(app.cacheDir, "trim").apply { mkdirs() }
        // A last-modified time near the epoch makes this the oldest file in the directory.
        val old = File(dir, "preload_old.mp4").apply { writeBytes(ByteArray(600_000)); setLastModified(1_000_000L) }
        // With these arguments the cache cannot keep both 600 000-byte files, so the fresh
        // download must push out the old one.
        val cache = PreloadCache(dir, 1, 1, 30L)
        cache.preload(1, "$base/big.mp4")
        waitFor { !old.exists() }
        assertFalse(old.exists())
        assertEquals(listOf(600_000L), dir.preloaded().map { it.length() })
    }

    @Test
    fun timeoutCancelsARunningDownloadAndRemovesItsPartialFile() {
        val dir = File(app.cacheDir, "slow")
        // The download must be stopped long before the server's 2.5 s pause ends.
        val cache = PreloadCache(dir, 100, 1, 1L)
        cache.preload(1, "$base/slow.mp4")
        waitFor { dir.preloaded().isNotEmpty() }
        assertEquals(1, dir.preloaded().size)
        // At 1.5 s the server is still sleeping, so the file can only be gone because the download
        // was cancelled and its partial file deleted, not because it finished.
        Thread.sleep(1500)
        assertEquals(emptyList<File>(), dir.preloaded())
    }
}
