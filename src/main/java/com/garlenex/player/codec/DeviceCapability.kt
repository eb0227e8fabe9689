/*
 * Bundles detected decoding features and derives one PreferredCodec from them by fixed priority.
 */
package com.garlenex.player.codec

data class DeviceCapability(
    val superResolution: Boolean,
    val superResModel: String?,
    val av1HwDecode: Boolean,
    val hevcHwDecode: Boolean,
    val maxResolution: String,
    val gpuModel: String
) {
    /**
     * The first true flag wins: superResolution beats AV1 and AV1 beats HEVC, so av1 and hevc both
     * true gives AV1, and all false gives H264.
     */
    fun preferredCodec(): PreferredCodec = when {
        superResolution -> PreferredCodec.SUPER_RES
        av1HwDecode -> PreferredCodec.AV1
        hevcHwDecode -> PreferredCodec.HEVC
        else -> PreferredCodec.H264
    }
}
