/*
 * Tears the whole player down in one pass and leaves it IDLE with no listeners.
 */
package app.player.support

import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer

/**
 * 类：StopAction
 * 作用：停止播放及资源回收的封装回调
 */
internal class StopAction(private val player: GarlenexPlayer) : () -> Unit {

    override fun invoke() {
        player.stopProgressUpdates()
        player.networkMonitor.stop()
        player.preloader.apply {
            // shutdownNow interrupts running tasks, and the executors accept no new work
            // afterward.
            timeoutExecutor.shutdownNow()
            downloadExecutor.shutdownNow()
        }
        player.tracer.endSession()
        player.engine.release()
        player.listeners.clear()
        player.setState(PlayState.IDLE)
    }
}
