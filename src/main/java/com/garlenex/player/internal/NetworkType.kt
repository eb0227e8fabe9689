/*
 * Enumerates five network kinds as plain constants carrying no extra data.
 */
package com.garlenex.player.internal

enum class NetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER,
    NONE
}
