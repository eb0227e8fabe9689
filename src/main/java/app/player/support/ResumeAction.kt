/*
 * Resumes the engine only from PAUSED, then sets PLAYING, restarts progress updates and logs; any
 * other state is ignored.
 */
package app.player.support

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer

class ResumeAction(private val player: GarlenexPlayer) : () -> Unit {
    override fun invoke() {
        if (player.state == PlayState.PAUSED) {
            player.engine.start()
            player.setState(PlayState.PLAYING)
            player.startProgressUpdates()
            player.tracer.log("resume")
        }
    }
}
