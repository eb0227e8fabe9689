/*
 * Lists codec choices in the same order preferredCodec() checks them.
 */
package com.garlenex.player.codec

enum class PreferredCodec {
    SUPER_RES,
    AV1,
    HEVC,
    H264
}
