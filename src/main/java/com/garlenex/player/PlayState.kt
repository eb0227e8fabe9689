/*
 * States reported through onStateChanged; a player is in IDLE before it plays and again after
 * release.
 */
package com.garlenex.player

enum class PlayState {
    IDLE,
    PREPARING,
    PLAYING,
    PAUSED,
    BUFFERING,
    COMPLETED,
    ERROR
}
