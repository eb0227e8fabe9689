/*
 * Formats a byte as two lowercase hex digits, e.g. 10 → "0a".
 */
package app.player.support

val ByteHexFormatter: (Byte) -> String = { byte -> "%02x".format(byte) }
