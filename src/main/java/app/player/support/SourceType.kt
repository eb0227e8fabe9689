/*
 * Stream kinds that UrlStreamClassifier gives a URL, with UNKNOWN for anything unmatched.
 */
package app.player.support

enum class SourceType {
    THIRD_PARTY_HLS,
    THIRD_PARTY_DASH,
    THIRD_PARTY_DIRECT,
    OWN_ZQMF,
    UNKNOWN
}
