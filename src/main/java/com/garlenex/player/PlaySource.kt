package com.garlenex.player

/**
 * One item to play: its URLs in order, the main one first and then the backups.
 */
class PlaySource(val urls: List<String>) {
    /** Index of the URL in use; SourceHolder moves it on. */
    internal var index = 0

    val currentUrl: String get() = urls[index]
}
