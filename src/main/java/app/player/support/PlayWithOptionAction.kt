package app.player.support

import com.garlenex.player.PlayOption
import com.garlenex.player.GarlenexPlayer

/**
 * 类：PlayWithOptionAction
 * 作用：URL 类型检测分发器，根据检测到的类型选择播放方式
 */
internal class PlayWithOptionAction(
    private val player: GarlenexPlayer,
    private val url: String,
    private val option: PlayOption
) : () -> Unit {

    override fun invoke() {
        player.playOption = option
        // Only the number of headers is logged, not their values.
        player.tracer.log("play_with_option", "url=${url}, headers=${option.headers.size}")
        val type = UrlStreamClassifier.classify(url)
        player.tracer.log("source_detected", "type=$type")

        // 按检测到的类型（枚举序号）分发
        when (type.ordinal) {
            0 -> player.playHls(url, option)
            1 -> player.playDash(url, option)
            2, 3 -> player.playDirect(url, option)
            4 -> player.playWithFallback(url, option)
        }
    }
}
