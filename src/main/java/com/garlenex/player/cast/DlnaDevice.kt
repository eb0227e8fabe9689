/*
 * Immutable record of four strings, with controlUrl defaulting to empty when omitted.
 */
package com.garlenex.player.cast

data class DlnaDevice(
    val name: String,
    val id: String,
    val location: String,
    val controlUrl: String = ""
)
