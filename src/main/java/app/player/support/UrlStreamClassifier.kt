/*
 * Classifies a source URL as the zqmf scheme or as a known extension set, and anything unmatched
 * becomes UNKNOWN. Matching ignores case because the URL is lowercased first.
 */
package app.player.support

object UrlStreamClassifier {
    val HLS_EXTENSIONS = setOf("m3u8", "m3u")
    val DASH_EXTENSIONS = setOf("mpd")
    val DIRECT_EXTENSIONS = setOf("mp4", "flv", "mkv", "avi", "webm", "ts")
    val OWN_EXTENSIONS = setOf("zqmf")

    fun classify(url: String): SourceType {
        val lower = url.lowercase()
        // The scheme takes priority over any extension in the path.
        if (lower.startsWith("zqmf://")) return SourceType.OWN_ZQMF
        // Query and fragment are removed first, so "v.M3U8?t=1" still yields m3u8.
        val ext = lower.substringBefore('?').substringBefore('#')
            .let { path ->
                val lastDot = path.lastIndexOf('.')
                val lastSlash = path.lastIndexOf('/')
                if (lastDot > lastSlash && lastDot < path.length - 1) path.substring(lastDot + 1) else ""
            }
        return when {
            OWN_EXTENSIONS.contains(ext) -> SourceType.OWN_ZQMF
            HLS_EXTENSIONS.contains(ext) -> SourceType.THIRD_PARTY_HLS
            DASH_EXTENSIONS.contains(ext) -> SourceType.THIRD_PARTY_DASH
            DIRECT_EXTENSIONS.contains(ext) -> SourceType.THIRD_PARTY_DIRECT
            else -> SourceType.UNKNOWN
        }
    }
}
