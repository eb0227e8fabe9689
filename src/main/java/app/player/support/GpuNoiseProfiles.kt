package app.player.support

/**
 * GPU renderer name fragment to the super-resolution model that runs on it.
 */
object GpuNoiseProfiles {
    val gpuProfiles: Map<String, String> = mapOf(
        "Adreno" to "sr_adreno",
        "Mali" to "sr_mali"
    )
}
