/*
 * Pauses the engine and updates state, progress updates and trace only when the player is PLAYING;
 * in any other state nothing happens and nothing is logged.
 */
package app.player.support

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer

/**
 * 类：PauseWithTrackingAction
 * 作用：带状态跟踪的暂停分发器
 */
internal class PauseWithTrackingAction(private val player: GarlenexPlayer) : () -> Unit {

    override fun invoke() {
        if (player.state == PlayState.PLAYING) {
            player.engine.pause()
            player.pausedByNetwork = false
            player.setState(PlayState.PAUSED)
            player.stopProgressUpdates()
            player.tracer.log("pause")
        }
    }
}
