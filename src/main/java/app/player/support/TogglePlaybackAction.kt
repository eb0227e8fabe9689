/*
 * Pauses when PLAYING; every other state, including IDLE and PAUSED, goes to resume.
 */
package app.player.support

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer

/**
 * 类：TogglePlaybackAction
 * 作用：播放/暂停切换
 */
internal class TogglePlaybackAction(private val player: GarlenexPlayer) : () -> Unit {

    override fun invoke() {
        if (player.state == PlayState.PLAYING) player.pause() else player.resume()
    }
}
