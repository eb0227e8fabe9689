/*
 * Forwards each new video width and height to every listener, posted onto the player's main
 * handler.
 */
package app.player.support

import com.garlenex.player.GarlenexPlayer

class VideoSizeChangedAction(private val player: GarlenexPlayer) : (Int, Int) -> Unit {
    override fun invoke(width: Int, height: Int) {
        player.mainHandler.post {
            player.listeners.forEach { it.onVideoSizeChanged(width, height) }
        }
    }
}
