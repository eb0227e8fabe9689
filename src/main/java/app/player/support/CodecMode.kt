/*
 * Decoder choice for a player: automatic, software only or hardware.
 */
package app.player.support

enum class CodecMode {
    AUTO,
    SOFTWARE,
    HARDWARE
}
