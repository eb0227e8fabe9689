/*
 * Narrows a number to a byte and prints it as two lowercase hex digits, so 255 becomes ff.
 */
package app.player.support

object ByteToHexFormatter : (Number) -> String {
    override fun invoke(value: Number): String = "%02x".format(value.toByte())
}
