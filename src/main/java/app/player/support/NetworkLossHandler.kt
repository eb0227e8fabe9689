/*
 * Logs the loss of the network. Under AUTO_PAUSE, it pauses only a playing player and sets
 * pausedByNetwork, which NetworkRestoreHandler checks before it resumes.
 */
package app.player.support

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.internal.NetworkPolicy

fun NetworkLossHandler(player: GarlenexPlayer): () -> Unit = {
    player.tracer.log("network_lost", "type=${player.networkMonitor.networkType()}")
    if (player.networkPolicy == NetworkPolicy.AUTO_PAUSE && player.state == PlayState.PLAYING) {
        player.pause()
        player.pausedByNetwork = true
        player.tracer.log("auto_pause", "network lost, policy=AUTO_PAUSE")
    }
}
