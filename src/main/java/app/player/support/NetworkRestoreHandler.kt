/*
 * Logs network availability. Under AUTO_PAUSE, it resumes only a player that is paused and flagged
 * by NetworkLossHandler, so pauses without that flag are left alone.
 */
package app.player.support

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.internal.NetworkPolicy

fun NetworkRestoreHandler(player: GarlenexPlayer): () -> Unit = {
    player.tracer.log("network_available", "type=${player.networkMonitor.networkType()}")
    if (player.networkPolicy == NetworkPolicy.AUTO_PAUSE && player.state == PlayState.PAUSED && player.pausedByNetwork) {
        player.resume()
        player.tracer.log("auto_resume", "network restored, policy=AUTO_PAUSE")
    }
}
