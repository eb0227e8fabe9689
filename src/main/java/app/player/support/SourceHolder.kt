package app.player.support

import com.garlenex.player.PlaySource

/**
 * Holds the source being played and decides what follows an error that the decoder fallback did
 * not take.
 */
internal class SourceHolder {
    var source: PlaySource? = null

    /** Moves the source on to its next URL, or gives up when none is left or no source is set. */
    fun nextAction(): RetryAction {
        val current = source ?: return RetryAction.GIVE_UP
        if (current.index + 1 >= current.urls.size) return RetryAction.GIVE_UP
        current.index++
        return RetryAction.SWITCH_SOURCE
    }
}
