/*
 * Downloads a JSON document on a single background thread and extracts its "payload" object. When
 * a key is set, it checks an HMAC over the exact payload text. It turns four payload fields into
 * an SdkConfig merged over ConfigManager's current config. fetchOnce delivers the result to a
 * callback on mainHandler's thread, while startPeriodicFetch applies each successful result
 * through ConfigManager.applyConfig on that thread. Values are read with regexes and brace
 * counting, so only the shapes those patterns match are recognised.
 */
package com.garlenex.player.config

import android.os.Handler
import android.os.Looper
import app.player.support.MatchGroupExtractor
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 远程配置自动拉取器（客户端）。
 *
 * 周期性从远端 URL 下载配置 JSON，验证 HMAC-SHA256 签名，
 * 合并到 SdkConfig 中。网络请求在后台线程，配置更新回主线程。
 *
 * @param configUrl 远程配置 JSON 地址
 * @param signingKey 签名校验密钥（null 时跳过校验）
 * @param refreshIntervalMs 自动刷新间隔（毫秒）
 * @param mainHandler 回调投递 Handler（默认绑定主线程）
 */
class RemoteConfigFetcher(
    private val configUrl: String,
    private val signingKey: ByteArray? = null,
    private val refreshIntervalMs: Long = 3_600_000,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {
    /**
     * A single thread means one-off and periodic fetches never overlap; they queue behind each
     * other.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var periodicTask: ScheduledFuture<*>? = null

    // --- 单次拉取（含网络请求，在 executor 后台线程）---

    /** 后台拉取 → 结果（失败时为 null）通过 callback 回调主线程。 */
    fun fetchOnce(callback: (SdkConfig?) -> Unit) {
        // Failures reach the callback as null instead of being thrown.
        executor.submit {
            val newConfig = fetchConfig()
            mainHandler.post { callback(newConfig) }
        }
    }

    // --- 自动刷新（网络请求在 executor 后台，配置更新在主线程）---

    fun startPeriodicFetch() {
        // The initial delay is 0, so the first fetch runs at once; with the default 3_600_000 ms
        // it then repeats hourly.
        periodicTask = executor.scheduleAtFixedRate(
            {
                val newConfig = fetchConfig()
                // A failed fetch leaves the current config untouched until the next tick.
                if (newConfig != null) {
                    mainHandler.post { ConfigManager.applyConfig(newConfig) }
                }
            },
            0, refreshIntervalMs, TimeUnit.MILLISECONDS,
        )
    }

    fun stopPeriodicFetch() {
        // cancel(false) lets a fetch already in progress finish, and that fetch may still post an
        // applyConfig afterwards.
        periodicTask?.cancel(false)
        periodicTask = null
    }

    // --- 拉取与解析 ---

    private fun fetchConfig(): SdkConfig? {
        // A malformed URL or an error opening the connection returns null before any network I/O.
        val conn = try {
            (URL(configUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
            }
        } catch (_: Exception) {
            return null
        }
        return try {
            try {
                parseAndVerify(conn.inputStream.bufferedReader().readText())
            } finally {
                // Runs whether reading or parsing throws; the outer catch then turns the error
                // into null.
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 解析 JSON → 签名校验 → 合并配置。*/
    internal fun parseAndVerify(json: String): SdkConfig? {
        // The signature is read from the whole document, and the payload is the first
        // brace-balanced object after the "payload" key.
        val signatureHex = extractJsonString(json, "signature")
        val payloadStr = extractJsonObject(json, "payload") ?: return null

        // Without a key, any signature in the document is ignored entirely.
        if (signingKey != null) {
            if (signatureHex == null) return null
            // The HMAC covers payloadStr exactly as it appears in the document, so any change in
            // whitespace or key order on the server side breaks the match.
            if (!ConfigManager.verifySignature(payloadStr, signatureHex, signingKey)) return null
        }

        // Only these four fields are forwarded, so merge keeps current values for all others, such
        // as cdnDomains.
        val updates = mutableMapOf<String, Any>()
        extractJsonString(payloadStr, "configVersion")?.let { updates["configVersion"] = it }
        extractJsonFloat(payloadStr, "abrSafetyFactor")?.let { updates["abrSafetyFactor"] = it }
        extractJsonStringList(payloadStr, "deviceBlacklist")?.let { updates["deviceBlacklist"] = it }
        extractJsonBooleanMap(payloadStr, "featureFlags")?.let { updates["featureFlags"] = it }

        // Merging over the current config means fields this payload omits keep values from earlier
        // updates.
        return ConfigManager.merge(ConfigManager.getConfig(), updates)
    }

    // --- JSON 提取 ---

    internal fun extractJsonString(json: String, key: String): String? =
        Regex("""\"$key\"\s*:\s*\"([^\"]*)\"""").find(json)?.groupValues?.get(1)

    internal fun extractJsonObject(json: String, key: String): String? {
        // Matches the first occurrence of the quoted key anywhere, including inside nested objects
        // or string values.
        val keyIdx = json.indexOf("\"$key\"")
        if (keyIdx < 0) return null
        // The search starts at the key, not at its value, so for {"payload": 5, "x": {"k": 1}} it
        // returns {"k": 1}.
        val braceStart = json.indexOf('{', keyIdx)
        if (braceStart < 0) return null
        var depth = 0
        // Braces inside string values are counted too; for {"a":{"b":1}} depth reaches 0 only at
        // the last brace, so the whole text is returned.
        for (i in braceStart until json.length) {
            when (json[i]) {
                '{' -> depth++
                '}' -> { depth--; if (depth == 0) return json.substring(braceStart, i + 1) }
            }
        }
        // Unbalanced braces return null.
        return null
    }

    /**
     * Only digits and dots match, so -0.5 gives null, and "1.2.3" matches but fails toFloatOrNull.
     */
    internal fun extractJsonFloat(json: String, key: String): Float? =
        Regex(""""$key"\s*:\s*([\d.]+)""").find(json)?.groupValues?.get(1)?.toFloatOrNull()

    internal fun extractJsonStringList(json: String, key: String): List<String>? {
        // The list ends at the first ']' after the key.
        val match = Regex(""""$key"\s*:\s*\[([^\]]*)\]""").find(json) ?: return null
        val inner = match.groupValues[1]
        // "[]" yields an empty list, which replaces the base list in merge, unlike null, which
        // keeps it.
        if (inner.isBlank()) return emptyList()
        // Each non-empty quoted run inside the brackets is one match, turned into an element by
        // MatchGroupExtractor.
        return Regex(""""([^"]+)"""").findAll(inner).map(MatchGroupExtractor).toList()
    }

    internal fun extractJsonBooleanMap(json: String, key: String): Map<String, Boolean>? {
        val objStr = extractJsonObject(json, key) ?: return null
        val result = mutableMapOf<String, Boolean>()
        // Keys must be word characters and values bare true or false; flags in nested objects are
        // picked up as well.
        Regex(""""(\w+)"\s*:\s*(true|false)""").findAll(objStr).forEach {
            result[it.groupValues[1]] = it.groupValues[2].toBoolean()
        }
        // An empty result becomes null, so featureFlags is left out of the updates.
        return result.ifEmpty { null }
    }

    /**
     * shutdownNow interrupts a running fetch and drops queued tasks; this instance cannot schedule
     * work afterwards.
     */
    fun shutdown() { executor.shutdownNow() }
}
