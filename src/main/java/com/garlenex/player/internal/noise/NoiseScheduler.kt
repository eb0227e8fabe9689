package com.garlenex.player.internal.noise

/**
 * 噪音流调度器
 */
class NoiseScheduler {
    companion object {
        // Loads the native core library when the class is first used
        init {
            // If loading fails, class initialization fails and every later use of this class
            // throws.
            System.loadLibrary("garlenex_core")
        }
    }
}
