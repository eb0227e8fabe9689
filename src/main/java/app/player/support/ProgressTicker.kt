package app.player.support

import com.garlenex.player.GarlenexPlayer

/**
 * Reports the position and duration to the listeners, then posts itself again until removed.
 */
internal class ProgressTicker(private val player: GarlenexPlayer) : Runnable {
    override fun run() {
        val position = player.currentPosition
        val duration = player.duration
        player.listeners.forEach { it.onProgress(position, duration) }
        player.mainHandler.postDelayed(this, INTERVAL_MS)
    }

    companion object {
        const val INTERVAL_MS = 500L
    }
}
