package app.player.support

import com.garlenex.player.PlayOption
import com.garlenex.player.PlaySource
import com.garlenex.player.GarlenexPlayer

/**
 * 类：PlayWithOptionAction
 * 作用：带配置选项的播放请求分发器
 */
internal class PlayWithOptionAction(
    private val player: GarlenexPlayer,
    private val source: PlaySource,
    private val option: PlayOption
) : () -> Unit {

    /**
     * Source, position, speed and option are all set before playInternal, which runs last.
     */
    override fun invoke() {
        player.callbackQueue.source = source
        player.lastUpdateMs = option.startPosition
        // At 1.0 no speed call is made.
        if (option.playbackSpeed != 1.0f) player.setSpeed(option.playbackSpeed)
        player.playOption = option
        player.playInternal(source.currentUrl)
    }
}
