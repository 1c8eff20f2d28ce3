/*
 * Four constants, each holding a one-element package list; because packageNames is a List, an
 * entry could carry more names.
 */
package no.obvaza.radiojunkie.model

/**
 * Streaming services with their display label and Android package names.
 */
enum class StreamingService(val label: String, val packageNames: List<String>) {
    SPOTIFY("Spotify", listOf("com.spotify.music")),
    APPLE_MUSIC("Apple Music", listOf("com.apple.android.music")),
    TIDAL("TIDAL", listOf("com.aspiro.tidal")),
    YOUTUBE_MUSIC("YouTube Music", listOf("com.google.android.apps.youtube.music")),
}
