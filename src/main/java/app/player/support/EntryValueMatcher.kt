/*
 * Predicate that matches map entries whose File value equals the given file.
 */
package app.player.support

import java.io.File

class EntryValueMatcher(private val file: File) : (Map.Entry<String, File>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, File>): Boolean = entry.value == file
}
