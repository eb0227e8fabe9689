package app.player.support

/**
 * PlayWithOptionAction dispatches by ordinal, so the order is fixed.
 */
enum class SourceType {
    THIRD_PARTY_HLS,
    THIRD_PARTY_DASH,
    THIRD_PARTY_DIRECT,
    OWN_ZQMF,
    UNKNOWN
}
