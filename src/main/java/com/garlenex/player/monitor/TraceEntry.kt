/*
 * One traced event, stamped with wall-clock milliseconds at construction unless given.
 */
package com.garlenex.player.monitor

data class TraceEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val event: String,
    val detail: String = ""
)
