/*
 * Checks for a usable hardware H.264 decoder and caches the verdict in SharedPreferences.
 * isAvcHardwareDecodable takes the first non-software AVC decoder, then creates, configures,
 * starts and stops it, and any failure gives false. readCachedVerdict returns null when nothing is
 * stored or the entry is over seven days old, and cacheVerdict stores a verdict with the current
 * time.
 */
package app.player.support

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat

object HwDecoderVerifier {
    private const val AVC_MIME = "video/avc"
    /**
     * Compared against the lowercased codec name, so any name with one of these prefixes is
     * skipped.
     */
    private val SOFTWARE_PREFIXES = listOf("omx.google.", "c2.android.", "c2.google.")

    /**
     * 验证设备是否有可用的 H.264 硬件解码器。
     * 策略：找 AVC 硬件解码器 → 创建实例 → configure 低分辨率配置验证可用性。
     */
    fun isAvcHardwareDecodable(): Boolean {
        val codec = try {
            // This return leaves the whole function, so when there is no hardware decoder the
            // result is false and nothing is created.
            val avcDecoderName = findAvcDecoderName() ?: return false
            MediaCodec.createByCodecName(avcDecoderName)
        } catch (e: Exception) {
            return false
        }
        return try {
            try {
                // A minimal 176x144 baseline-profile, level-1 format tests only whether the
                // decoder accepts a configuration at all.
                val format = MediaFormat.createVideoFormat(AVC_MIME, 176, 144)
                format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel1)
                codec.configure(format, null, null, 0)
                codec.start()
                codec.stop()
                true
            } finally {
                codec.release()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 从 SharedPreferences 读取缓存的验证结果。
     * 缓存 key 基于 MIME 类型，超过 7 天自动失效。
     */
    fun readCachedVerdict(context: Context): Boolean? {
        val prefs = context.getSharedPreferences("garlenex_hw_verify", Context.MODE_PRIVATE)
        val key = buildCacheKey()
        val tsKey = "${key}_ts"
        if (!prefs.contains(key)) return null
        val ts = prefs.getLong(tsKey, 0L)
        // Seven days is 604,800,000 ms. A missing timestamp reads as 0, so that entry counts as
        // expired and is removed.
        if (System.currentTimeMillis() - ts > 7 * 24 * 3600 * 1000L) {
            prefs.edit().remove(key).remove(tsKey).apply()
            return null
        }
        return prefs.getBoolean(key, false)
    }

    /**
     * 缓存验证结果到 SharedPreferences。
     */
    fun cacheVerdict(context: Context, verdict: Boolean) {
        val prefs = context.getSharedPreferences("garlenex_hw_verify", Context.MODE_PRIVATE)
        val key = buildCacheKey()
        prefs.edit().putBoolean(key, verdict).putLong("${key}_ts", System.currentTimeMillis()).apply()
    }

    fun buildCacheKey(): String {
        // Produces hw_verify_video_avc. The timestamp is stored under the same key with _ts
        // appended.
        return "hw_verify_${AVC_MIME.replace('/', '_')}"
    }

    /**
     * 返回第一个支持 AVC 且不属于软件实现的解码器名称，没有则返回 null。
     */
    fun findAvcDecoderName(): String? {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        for (info in list.codecInfos) {
            if (info.isEncoder) continue
            for (mime in info.supportedTypes) {
                if (!mime.equals(AVC_MIME, ignoreCase = true)) continue
                val cname = info.name.lowercase()
                if (SOFTWARE_PREFIXES.any { cname.startsWith(it) }) continue
                // The name is returned in its original case, which is the form createByCodecName
                // receives.
                return info.name
            }
        }
        return null
    }
}
