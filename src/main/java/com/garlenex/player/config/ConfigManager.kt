/*
 * Holds the process-wide active SdkConfig, which starts from the factory default, may be replaced
 * by a cached copy in initLocalCache, and is later swapped by applyConfig. applyConfig also passes
 * each new config to the registered writer. merge builds a new config from an untyped update map.
 * verifySignature checks an HMAC-SHA256 hex signature over a payload string before callers merge
 * it. initLocalCache must run before applyConfig for applied configs to reach the writer.
 */
package com.garlenex.player.config

import app.player.support.ByteHexFormatter
import app.player.support.SdkConfigFactory
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 远程配置管理器
 */
object ConfigManager {
    /**
     * Volatile so a config set on one thread, such as the main thread in applyConfig, is visible
     * to readers on other threads.
     */
    @Volatile private var currentConfig: SdkConfig = SdkConfigFactory.createDefaultConfig()

    fun getConfig(): SdkConfig = currentConfig

    /**
     * A key overrides its field only when it is present with the expected type, so a missing key
     * or a wrong type (for example "abrSafetyFactor" sent as a String) keeps the base value.
     * featureFlags is combined rather than replaced: base {a=true, b=false} plus update {b=true}
     * gives {a=true, b=true}. The list and map casts are unchecked, so element types are not
     * verified.
     */
    fun merge(base: SdkConfig, updates: Map<String, Any?>): SdkConfig = base.copy(
        configVersion = updates["configVersion"] as? String ?: base.configVersion,
        abrSafetyFactor = (updates["abrSafetyFactor"] as? Number)?.toFloat() ?: base.abrSafetyFactor,
        abrUpgradeThreshold = (updates["abrUpgradeThreshold"] as? Number)?.toFloat() ?: base.abrUpgradeThreshold,
        abrDowngradeThreshold = (updates["abrDowngradeThreshold"] as? Number)?.toFloat() ?: base.abrDowngradeThreshold,
        cdnDomains = updates["cdnDomains"] as? List<String> ?: base.cdnDomains,
        noiseDomains = updates["noiseDomains"] as? List<String> ?: base.noiseDomains,
        honeypotDomains = updates["honeypotDomains"] as? List<String> ?: base.honeypotDomains,
        deviceBlacklist = updates["deviceBlacklist"] as? List<String> ?: base.deviceBlacklist,
        featureFlags = base.featureFlags + (updates["featureFlags"] as? Map<String, Boolean> ?: emptyMap()),
    )

    /**
     * 不带密钥的签名验证，始终返回 false。
     *
     * @param configJson 配置 JSON 原始字符串
     * @param signature 远程配置附带的签名 hex 字符串
     * @return false
     */
    fun verifySignature(configJson: String, signature: String): Boolean = try {
        // Only looks up the algorithm and computes nothing, so the try branch and the catch both
        // return false.
        Mac.getInstance("HmacSHA256")
        false
    } catch (_: Exception) {
        false
    }

    /**
     * 使用 HMAC-SHA256 密钥验证签名。
     *
     * @param configJson 配置 JSON 原始字符串
     * @param signature 远程配置附带的签名 hex 字符串
     * @param key HMAC 密钥字节
     * @return 签名是否匹配
     */
    fun verifySignature(configJson: String, signature: String, key: ByteArray): Boolean {
        return try {
            val hmacKey = SecretKeySpec(key, "HmacSHA256")
            val hmac = Mac.getInstance("HmacSHA256").apply {
                init(hmacKey)
            }
            // The hex string must equal signature character for character, including letter case
            // as produced by ByteHexFormatter.
            val computedHex = hmac.doFinal(configJson.toByteArray(Charsets.UTF_8))
                .joinToString("", transform = ByteHexFormatter)
            computedHex == signature
        } catch (_: Exception) {
            // Any exception from building the key or computing the MAC counts as a failed check.
            false
        }
    }

    fun applyConfig(newConfig: SdkConfig) {
        // Memory is updated before the writer runs, so a writer that throws still leaves the new
        // config active.
        currentConfig = newConfig
        configWriter?.invoke(newConfig)
    }

    /**
     * A missing flag counts as disabled.
     */
    fun isFeatureEnabled(config: SdkConfig, feature: String): Boolean =
        config.featureFlags[feature] == true

    // --- Init ---

    private var configWriter: ((SdkConfig) -> Unit)? = null

    fun initLocalCache(reader: () -> SdkConfig?, writer: (SdkConfig) -> Unit) {
        // The writer is stored even when the reader returns null, so later applyConfig calls are
        // still persisted.
        configWriter = writer
        val cached = reader()
        // A null cache keeps the factory default.
        if (cached != null) currentConfig = cached
    }
}
