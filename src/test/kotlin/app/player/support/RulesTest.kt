/*
 * Tests small rules without any real network: URL classification, how the retry order walks a
 * source's URLs, the error texts, and when a remote config must carry a signature.
 */
package app.player.support

import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.PlaySource
import com.garlenex.player.app
import com.garlenex.player.config.RemoteConfigFetcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun urlTypeIgnoresQueryAndFragmentAndKnowsOwnSources() {
        // Case is ignored and the query and fragment are dropped, so .M3U8 gives HLS and the .mp4
        // inside the query has no effect.
        assertEquals(SourceType.THIRD_PARTY_HLS, UrlStreamClassifier.classify("https://a.test/live.M3U8?token=x.mp4#t"))
        // A .zqmf path and a zqmf scheme in any case both mark the player's own format.
        assertEquals(SourceType.OWN_ZQMF, UrlStreamClassifier.classify("https://a.test/movie.zqmf"))
        assertEquals(SourceType.OWN_ZQMF, UrlStreamClassifier.classify("ZQMF://movie"))
        // Only the end of the path counts, so .mp4 in a middle segment gives UNKNOWN.
        assertEquals(SourceType.UNKNOWN, UrlStreamClassifier.classify("https://a.test/dir.mp4/stream"))
    }

    @Test
    fun retryQueueMovesThroughTheUrlsThenGivesUp() {
        val holder = SourceHolder()
        // With no source set, nextAction gives up at once.
        assertEquals(RetryAction.GIVE_UP, holder.nextAction())
        holder.source = PlaySource(listOf("a", "b"))
        assertEquals(RetryAction.SWITCH_SOURCE, holder.nextAction())
        assertEquals("b", holder.source!!.currentUrl)
        // At the last URL nextAction gives up and leaves the index where it is.
        assertEquals(RetryAction.GIVE_UP, holder.nextAction())
        assertEquals("b", holder.source!!.currentUrl)
    }

    @Test
    fun errorTextsCarryBothNumbers() {
        val player = GarlenexPlayer(app)
        // The message ends with both numbers, and an unmapped code such as 999 gets the generic
        // text.
        assertEquals("接続タイムアウト (code=700, detail=-5)", player.describeError(700, -5))
        assertEquals("エラー (code=999, detail=0)", player.describeError(999, 0))
    }

    @Test
    fun signedConfigNeedsItsSignatureOnlyWhenAKeyIsSet() {
        val unsigned = """{"payload":{"configVersion":"9"}}"""
        // The port-1 URLs are never fetched, because only parsing is tested. With a key set, a
        // payload without a signature is rejected. Without a key the same body is accepted. A body
        // with no payload fails in either case.
        assertNull(RemoteConfigFetcher("http://127.0.0.1:1/c.json", "k".toByteArray()).parseAndVerify(unsigned))
        assertEquals("9", RemoteConfigFetcher("http://127.0.0.1:1/c.json").parseAndVerify(unsigned)!!.configVersion)
        assertNull(RemoteConfigFetcher("http://127.0.0.1:1/c.json").parseAndVerify("""{"signature":"00"}"""))
    }
}
