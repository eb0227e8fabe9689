/*
 * Deferred release: invoking it calls the player's release and does nothing else.
 */
package app.player.support

import com.garlenex.player.GarlenexPlayer

/**
 * 类：ReleaseAction
 * 作用：释放播放器资源的回调
 */
internal class ReleaseAction(private val player: GarlenexPlayer) : () -> Unit {

    override fun invoke() {
        player.release()
    }
}
