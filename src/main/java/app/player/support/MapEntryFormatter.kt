/*
 * Destructures an entry into "key: value", e.g. "a: 1".
 */
package app.player.support

val MapEntryFormatter: (Map.Entry<*, *>) -> String = { (key, value) ->
    "$key: $value"
}
