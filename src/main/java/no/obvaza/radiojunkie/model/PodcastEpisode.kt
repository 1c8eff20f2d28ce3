package no.obvaza.radiojunkie.model

import java.util.UUID
import kotlinx.serialization.Serializable

// A single podcast episode.
@Serializable
data class PodcastEpisode(
    val id: String = UUID.randomUUID().toString(),
    val showTitle: String,
    val title: String,
    val audioUrl: String,
    val pubDate: String = "",
    val duration: String = "",
)
