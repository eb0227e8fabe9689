/*
 * Returns a regex match's first capture group, throwing if the pattern has none.
 */
package app.player.support

import kotlin.text.MatchResult

object MatchGroupExtractor : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String {
        return result.groupValues[1]
    }
}
