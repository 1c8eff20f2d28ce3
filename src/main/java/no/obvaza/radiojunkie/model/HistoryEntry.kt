/*
 * Holds one played station as a serializable history record, with a random id and play time filled
 * in by default, which converts back into a RadioStation.
 */
package no.obvaza.radiojunkie.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val stationName: String,
    val streamUrl: String,
    val country: String = "",
    val tags: String = "",
    val codec: String = "",
    val bitrate: Int = 0,
    val playedAtMillis: Long = System.currentTimeMillis()
) {
    /**
     * Copies only the station fields, so the entry's id and play time are dropped.
     */
    fun toStation(): RadioStation = RadioStation(
        name = stationName,
        streamUrl = streamUrl,
        country = country,
        tags = tags,
        codec = codec,
        bitrateKbps = bitrate
    )
}
