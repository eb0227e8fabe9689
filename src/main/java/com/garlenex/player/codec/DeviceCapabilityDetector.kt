package com.garlenex.player.codec

import android.content.Context
import android.media.MediaCodecList
import android.opengl.GLES20
import android.os.Build
import app.player.support.GpuNoiseProfiles

object DeviceCapabilityDetector {
    /**
     * Volatile without a lock, so concurrent first calls may each detect; the last write wins.
     */
    @JvmField @Volatile var cachedCapability: DeviceCapability? = null

    fun detect(context: Context): DeviceCapability {
        cachedCapability?.let { return it }

        // Any hardware non-encoder codec listing the MIME type counts, matched case-insensitively.
        // Before API 29 no codec tells whether it is hardware, so every decoder counts there.
        val codecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || it.isHardwareAccelerated }
        val av1Hw = codecInfos.any {
            !it.isEncoder && it.supportedTypes.any { t -> t.equals("video/av01", true) }
        }
        val hevcHw = codecInfos.any {
            !it.isEncoder && it.supportedTypes.any { t -> t.equals("video/hevc", true) }
        }

        val gpuModel: String = try {
            // A null renderer or a thrown exception both yield "unknown".
            GLES20.glGetString(GLES20.GL_RENDERER) ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }

        // Super-resolution support is looked up by a substring of the GPU renderer name
        val hasSuperRes = gpuModel.isNotBlank() &&
                GpuNoiseProfiles.gpuProfiles.keys.any { gpuModel.contains(it, true) }

        // When several keys match, the map's iteration order picks the model.
        val superResModel = if (hasSuperRes && gpuModel.isNotBlank()) {
            GpuNoiseProfiles.gpuProfiles.entries.firstOrNull { gpuModel.contains(it.key, true) }?.value
        } else null

        // maxResolution is always "1080p" here.
        return DeviceCapability(
            superResolution = hasSuperRes,
            superResModel = superResModel,
            av1HwDecode = av1Hw,
            hevcHwDecode = hevcHw,
            maxResolution = "1080p",
            gpuModel = gpuModel
        ).also { cachedCapability = it }
    }

    fun clearCache() { cachedCapability = null }
}
