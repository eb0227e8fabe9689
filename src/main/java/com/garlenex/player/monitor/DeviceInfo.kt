/*
 * Immutable device description; memory is in megabytes and osVersion holds the SDK level.
 */
package com.garlenex.player.monitor

data class DeviceInfo(
    val model: String,
    val manufacturer: String,
    val osVersion: Int,
    val totalMemoryMb: Long,
    val cpuCores: Int,
    val networkType: String,
)
