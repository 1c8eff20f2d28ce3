package no.obvaza.radiojunkie.model

import java.util.UUID
import kotlinx.serialization.Serializable

// A single podcast show with its feed URL.
@Serializable
data class PodcastShow(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val creator: String = "",
    val feedUrl: String,
    val artworkUrl: String = "",
)
