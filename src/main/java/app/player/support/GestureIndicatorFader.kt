package app.player.support

import android.view.View
import com.garlenex.player.ui.GarlenexPlayerView

/**
 * Each call returns a new Runnable that fades gestureIndicator out over 300 ms and then sets it
 * GONE.
 */
fun GestureIndicatorFader(view: GarlenexPlayerView): () -> Runnable = {
    Runnable { view.gestureIndicator.animate().alpha(0f).setDuration(300).withEndAction { view.gestureIndicator.visibility = View.GONE }.start() }
}
