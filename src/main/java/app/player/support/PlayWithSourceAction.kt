package app.player.support

import com.garlenex.player.PlayOption
import com.garlenex.player.PlaySource
import com.garlenex.player.GarlenexPlayer

/**
 * 类：PlayWithSourceAction
 * 作用：带配置选项的播放请求分发器
 */
internal class PlayWithSourceAction(
    private val player: GarlenexPlayer,
    private val source: PlaySource,
    private val option: PlayOption
) : () -> Unit {

    /**
     * Source and position are set before playInternal, which takes the option; the speed is set
     * after it, on the engine that plays.
     */
    override fun invoke() {
        player.sourceHolder.source = source
        player.startPositionMs = option.startPosition
        player.playInternal(source.currentUrl, option)
        // At 1.0 no speed call is made.
        if (option.playbackSpeed != 1.0f) player.setSpeed(option.playbackSpeed)
    }
}
