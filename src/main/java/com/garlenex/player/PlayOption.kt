package com.garlenex.player

/**
 * headers go with every request; startPosition is in ms; playbackSpeed 1.0 is normal speed.
 */
data class PlayOption(
    val headers: Map<String, String> = emptyMap(),
    val startPosition: Long = 0L,
    val playbackSpeed: Float = 1.0f
) {
    companion object {
        val DEFAULT = PlayOption()
    }
}
