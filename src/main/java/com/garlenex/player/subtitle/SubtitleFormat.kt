package com.garlenex.player.subtitle

/**
 * Supported subtitle formats.
 */
enum class SubtitleFormat {
    /**
     * Declaration order sets ordinal values, so reordering changes ordinal().
     */
    SRT,
    ASS,
    WEBVTT,
}
