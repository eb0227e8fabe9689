/*
 * Adapts player callbacks into updates on the player view. Each handled callback posts its UI work
 * to view.mainHandler, so the updates run on that handler's thread whatever thread calls them. The
 * progress and buffering values share a 0 to 1000 scale, and the video height becomes a text label
 * for resolutionLabel.
 */
package app.player.support

import android.view.View
import android.widget.TextView
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayerListener
import com.garlenex.player.ui.GarlenexPlayerView

fun PlayerEventRelay(view: GarlenexPlayerView, resolutionLabel: TextView): GarlenexPlayerListener = object : GarlenexPlayerListener {
    override fun onStateChanged(state: PlayState) {
        view.mainHandler.post { view.updateUIForState(state) }
    }

    override fun onProgress(currentMs: Long, totalMs: Long) {
        view.mainHandler.post {
            // Updates are skipped while draggingSeekBar is set, and also when duration is 0 or
            // unknown, which also avoids dividing by zero.
            if (!view.draggingSeekBar && totalMs > 0) {
                // The multiplication happens in Long before toInt. For example, 30,000 of 120,000
                // ms gives 250.
                view.seekBar.progress = (currentMs * 1000 / totalMs).toInt()
                view.currentTimeView.text = view.formatTime(currentMs)
                view.durationView.text = view.formatTime(totalMs)
            }
        }
    }

    override fun onBuffering(percent: Int) {
        view.mainHandler.post {
            // Converts the percentage to the same per-mille scale as progress, e.g. 45 → 450.
            view.seekBar.secondaryProgress = percent * 10
        }
    }

    override fun onError(code: Int, message: String) {
        view.mainHandler.post {
            // The error code is ignored. The loader is hidden and the message is shown together
            // with the center play button.
            view.loadingIndicator.visibility = View.GONE
            view.hintView.text = message
            view.hintView.visibility = View.VISIBLE
            view.centerPlayButton.visibility = View.VISIBLE
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        view.mainHandler.post {
            // Only the height is used. For example, 1088 → "1080p", 360 → "360p", and 0 or a
            // negative height → an empty label.
            val label = when {
                height >= 2160 -> "4K"
                height >= 1440 -> "2K"
                height >= 1080 -> "1080p"
                height >= 720 -> "720p"
                height >= 480 -> "480p"
                height > 0 -> "${height}p"
                else -> ""
            }
            resolutionLabel.text = label
        }
    }

    // These callbacks are no-ops.
    override fun onFirstFrameRendered() {}
    override fun onQualityChanged(quality: String) {}
    override fun onSourceSwitched(from: String, to: String) {}
    override fun onSegmentSkipped(index: Int) {}
}
