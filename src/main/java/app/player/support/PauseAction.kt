/*
 * Deferred pause: invoking it calls the player's public pause.
 */
package app.player.support

import com.garlenex.player.GarlenexPlayer

/**
 * 类：PauseAction
 * 作用：暂停播放的回调
 */
internal class PauseAction(private val player: GarlenexPlayer) : () -> Unit {

    override fun invoke() {
        player.pause()
    }
}
