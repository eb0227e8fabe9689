/*
 * Starts the engine and applies any pending resume position on the calling thread. Setting
 * PLAYING, progress updates and the log are posted to the main handler.
 */
package app.player.support

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer

class StartPlaybackAction(private val player: GarlenexPlayer) : () -> Unit {
    override fun invoke() {
        player.engine.start()

        // 有待恢复的进度时先 seekTo，随后清零
        if (player.startPositionMs > 0) {
            player.engine.seekTo(player.startPositionMs)
            player.startPositionMs = 0L
        }

        player.mainHandler.post {
            player.setState(PlayState.PLAYING)
            player.startProgressUpdates()
            player.tracer.log("prepared", "started playback")
        }
    }
}
