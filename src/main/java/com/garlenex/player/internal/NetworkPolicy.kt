package com.garlenex.player.internal

/**
 * BUFFER_ONLY leaves playback to the engine's buffering when the network goes; AUTO_PAUSE pauses a
 * playing player and resumes it when the network returns.
 */
enum class NetworkPolicy {
    BUFFER_ONLY,
    AUTO_PAUSE
}
