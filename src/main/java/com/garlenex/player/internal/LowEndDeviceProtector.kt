package com.garlenex.player.internal

object LowEndDeviceProtector {
    private const val LOW_END_MEMORY_MB = 2048L
    private const val LOW_END_CPU_CORES = 4

    data class Constraints(
        val totalMemoryMb: Long,
        val cpuCores: Int,
        val isLowEnd: Boolean
    )

    /** Under 2 GiB of memory or under 4 cores is a low-end device. */
    fun evaluate(totalMemoryMb: Long, cpuCores: Int): Constraints =
        Constraints(totalMemoryMb, cpuCores, totalMemoryMb < LOW_END_MEMORY_MB || cpuCores < LOW_END_CPU_CORES)
}
