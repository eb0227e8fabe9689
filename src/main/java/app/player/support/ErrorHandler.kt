/*
 * Handles playback errors on the player's main handler. The first error while the decoder mode is
 * not software triggers a single switch to software decoding and a replay. Later errors ask the
 * source holder for the next action. That action either replays on the holder's current URL and
 * reports the switch to listeners, or sets ERROR and sends listeners a described message.
 */
package app.player.support

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer

class ErrorHandler(private val player: GarlenexPlayer) : (Int, Int) -> Boolean {
    override fun invoke(what: Int, extra: Int): Boolean {
        player.mainHandler.post {
            player.tracer.log("error", "what=$what, extra=$extra, codecMode=${player.decodeMode}")
            // The first error on a non-software decoder falls back to software once.
            // decodeFallbackDone stops a second fallback.
            if (!player.decodeFallbackDone && player.decodeMode != CodecMode.SOFTWARE) {
                // Set before the fallback runs, so any error raised during it goes to the source
                // holder instead.
                player.decodeFallbackDone = true
                player.metrics.switchToSoftwareDecode()
                player.metrics.recordDecodeFallback()
                player.tracer.log("decode_fallback", "hw→sw")
                player.fallbackToSoftwareDecode()
                // Leaves the posted block without consulting the source holder, so this error
                // costs no retry.
                return@post
            }

            // Later errors go to the source holder: switch source, or report a final error to
            // listeners.
            val action = player.sourceHolder.nextAction()
            player.tracer.log("retry_action", "action=$action")
            when (action) {
                RetryAction.SWITCH_SOURCE -> {
                    val old = player.currentUrl
                    player.metrics.recordSourceSwitch()
                    player.tracer.log("source_switch", "from=$old")
                    // old comes from the player and next from the holder's source, which must be
                    // non-null here or !! throws.
                    val next = player.sourceHolder.source!!.currentUrl
                    player.listeners.forEach { it.onSourceSwitched(old, next) }
                    player.replayWithCurrentSettings(next)
                }
                else -> {
                    player.setState(PlayState.ERROR)
                    player.tracer.log("final_error", "what=$what, extra=$extra")
                    val msg = player.describeError(what, extra)
                    player.listeners.forEach { it.onError(what, msg) }
                }
            }
        }
        // Returns true at once, before the posted work has run, so every error is reported as
        // handled whatever branch follows.
        return true
    }
}
