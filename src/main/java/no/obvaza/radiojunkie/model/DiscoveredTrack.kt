/*
 * Models a track heard on a radio station and turns it into search text and search URLs.
 * cleanedSearchQuery builds the text from artist and title, passing a lone title to
 * TrackMetadataParser when artist is blank. fallbackSearchUrl URL-encodes that text into the
 * chosen service's search address.
 */
package no.obvaza.radiojunkie.model

import java.net.URLEncoder
import java.util.UUID

import kotlinx.serialization.Serializable

/** A track picked up from radio station metadata. */
@Serializable
data class DiscoveredTrack(
    val id: String = UUID.randomUUID().toString(),
    val artist: String,
    val title: String,
    val stationName: String,
    val savedAtMillis: Long = System.currentTimeMillis(),
) {
    val displayTitle: String get() = if (artist.isNotBlank()) "$artist — $title" else title

    /** A cleaned search string suited for finding the track in a streaming service. */
    val cleanedSearchQuery: String
        get() {
            // For artist "A-ha" and title "Take On Me (Remastered)", this yields "A-ha Take On Me"
            // once the bracketed part and extra spaces are removed.
            val base = when {
                artist.isNotBlank() -> "$artist $title"
                else -> TrackMetadataParser.parse(title).let {
                    if (!it.artist.isNullOrBlank()) "${it.title} ${it.artist}" else it.title
                }
            }
            // strip anything in parentheses/brackets, then collapse whitespace
            return base.replace(Regex("\\([^)]*\\)|\\[[^]]*]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        }

    /** Search URL for this track on the given streaming service. */
    fun fallbackSearchUrl(service: StreamingService): String {
        // URLEncoder uses form encoding, so spaces become "+".
        val q = URLEncoder.encode(cleanedSearchQuery, "UTF-8")
        // There is no else branch, so every StreamingService value needs a case here.
        return when (service) {
            StreamingService.SPOTIFY -> "https://open.spotify.com/search/$q"
            StreamingService.APPLE_MUSIC -> "https://music.apple.com/search?term=$q"
            StreamingService.TIDAL -> "https://listen.tidal.com/search?q=$q"
            StreamingService.YOUTUBE_MUSIC -> "https://music.youtube.com/search?q=$q"
        }
    }
}
