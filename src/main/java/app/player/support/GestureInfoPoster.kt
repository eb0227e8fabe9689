/*
 * Posts showGestureIndicator to mainHandler, so callers may run on any thread.
 */
package app.player.support

import com.garlenex.player.ui.GarlenexPlayerView

fun GestureInfoPoster(view: GarlenexPlayerView): (String) -> Unit = { info ->
    view.mainHandler.post {
        view.showGestureIndicator(info)
    }
}
