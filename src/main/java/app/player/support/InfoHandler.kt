/*
 * Reacts to media player info codes on the main handler. Buffering start stamps the time and sets
 * BUFFERING. Buffering end measures the stall and returns to PLAYING. Code 10001 records startup
 * time and tells listeners the first frame rendered. Any other code is ignored.
 */
package app.player.support

import android.media.MediaPlayer
import android.os.SystemClock
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer

class InfoHandler(private val player: GarlenexPlayer) : (Int, Int) -> Unit {
    override fun invoke(info: Int, extra: Int) {
        player.mainHandler.post {
            when (info) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    player.bufferingStartMs = SystemClock.elapsedRealtime()
                    player.setState(PlayState.BUFFERING)
                    player.tracer.log("buffering_start")
                }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    val dur = SystemClock.elapsedRealtime() - player.bufferingStartMs
                    // Only positive durations reach metrics, but the state still returns to
                    // PLAYING and the duration is logged either way.
                    if (dur > 0) player.metrics.recordBuffering(dur)
                    player.setState(PlayState.PLAYING)
                    player.tracer.log("buffering_end", "duration=${dur}ms")
                }
                10001 -> {
                    // Measured on the same elapsedRealtime clock as startTimeMs, e.g. 1500 − 1200
                    // gives 300 ms.
                    val startup = SystemClock.elapsedRealtime() - player.startTimeMs
                    player.metrics.setFirstFrameTimeMs(startup)
                    player.tracer.log("first_frame", "elapsed=${startup}ms")
                    player.listeners.forEach { it.onFirstFrameRendered() }
                }
            }
        }
    }
}
