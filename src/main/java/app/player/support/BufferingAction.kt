/*
 * Relays each buffering percentage to every player listener, posted onto the player's main
 * handler.
 */
package app.player.support

import com.garlenex.player.GarlenexPlayer

class BufferingAction(private val player: GarlenexPlayer) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        player.mainHandler.post {
            player.listeners.forEach { it.onBuffering(percent) }
        }
    }
}
