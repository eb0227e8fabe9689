/*
 * Stores the option on the player, classifies the url, traces both steps, then hands playback to
 * the player method that matches the detected source type.
 */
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
        // Only the header count is traced, not the header names or values.
        player.tracer.log("play_with_option", "url=${url}, headers=${option.headers.size}")
        val type = UrlStreamClassifier.classify(url)
        player.tracer.log("source_detected", "type=$type")

        // 按检测到的类型分发
        when (type) {
            SourceType.THIRD_PARTY_HLS -> player.playHls(url, option)
            SourceType.THIRD_PARTY_DASH -> player.playDash(url, option)
            // Direct and OWN_ZQMF sources share playDirect; UNKNOWN goes to playWithFallback.
            SourceType.THIRD_PARTY_DIRECT, SourceType.OWN_ZQMF -> player.playDirect(url, option)
            SourceType.UNKNOWN -> player.playWithFallback(url, option)
        }
    }
}
