/*
 * Seeks the engine to the stored position and logs it, on the calling thread.
 */
package app.player.support

import com.garlenex.player.GarlenexPlayer

class SeekAction(private val player: GarlenexPlayer, private val position: Long) : () -> Unit {
    override fun invoke() {
        player.engine.seekTo(position)
        player.tracer.log("seek", "position=$position")
    }
}
