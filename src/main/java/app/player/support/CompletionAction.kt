/*
 * On completion, posts to the main handler to stop progress updates, set COMPLETED and log it.
 */
package app.player.support

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer

class CompletionAction(private val player: GarlenexPlayer) : () -> Unit {
    override fun invoke() {
        player.mainHandler.post {
            player.stopProgressUpdates()
            player.setState(PlayState.COMPLETED)
            player.tracer.log("completed")
        }
    }
}
