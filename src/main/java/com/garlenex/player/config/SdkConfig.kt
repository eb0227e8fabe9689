package com.garlenex.player.config

/**
 * SDK settings. configUrl, when set, is polled for remote updates whose payload is checked with
 * signingKey (HMAC-SHA256); a null key skips the check.
 */
data class SdkConfig(
    val configVersion: String = "0",
    val abrSafetyFactor: Float = 0.8f,
    val abrUpgradeThreshold: Float = 1.2f,
    val abrDowngradeThreshold: Float = 0.8f,
    val cdnDomains: List<String> = emptyList(),
    val noiseDomains: List<String> = emptyList(),
    val honeypotDomains: List<String> = emptyList(),
    val deviceBlacklist: List<String> = emptyList(),
    val featureFlags: Map<String, Boolean> = emptyMap(),
    val configUrl: String = "",
    val signingKey: ByteArray? = null,
) {
    companion object {
        val DEFAULT = SdkConfig()
    }
}
