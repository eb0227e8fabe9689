/*
 * Holds one figure, savedBytes, as a Long count of bytes.
 */
package app.player.support

data class P2pStats(val savedBytes: Long)
