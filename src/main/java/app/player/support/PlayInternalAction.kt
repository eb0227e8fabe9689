/*
 * Starts playback of a fixed url through playInternal, always with PlayOption.DEFAULT, so no
 * caller options apply.
 */
package app.player.support

import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.PlayOption

/**
 * 类：PlayInternalAction
 * 作用：内部播放调用的分发包装器
 */
internal class PlayInternalAction(private val player: GarlenexPlayer, private val url: String) : () -> Unit {

    override fun invoke() {
        player.playInternal(url, PlayOption.DEFAULT)
    }
}
