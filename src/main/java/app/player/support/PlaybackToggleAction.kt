/*
 * Flips control visibility based on isControlsVisible.
 */
package app.player.support

import com.garlenex.player.ui.GarlenexPlayerView

fun PlaybackToggleAction(view: GarlenexPlayerView): () -> Unit = {
    if (view.isControlsVisible) view.hideControls() else view.showControls()
}
